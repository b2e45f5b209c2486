// Stand-in for ScalableVideoView (com.yqritc.scalablevideoview), the login screen's
// backgroundVideoView: not served. A plain view that owns a MediaPlayer for the raw video; it is
// released when the view leaves the window.
package com.yqritc.scalablevideoview

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.util.AttributeSet
import android.view.View

class ScalableVideoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var player: MediaPlayer? = null

    private fun player() = player ?: MediaPlayer().also { player = it }

    fun setRawData(id: Int) {
        player().setDataSource(context, Uri.parse("android.resource://${context.packageName}/$id"))
    }

    fun prepareAsync(listener: MediaPlayer.OnPreparedListener) {
        player().setOnPreparedListener(listener)
        player().prepareAsync()
    }

    override fun onDetachedFromWindow() {
        player?.release()
        player = null
        super.onDetachedFromWindow()
    }
}
