/*
 * Shows a list of strings as gallery cards and passes each card click to the listener as its
 * current adapter position. removeItem and moveItem edit items and ScanManager.imagesPath at the
 * same indices, so the two lists must start aligned and stay that way. Rows are refreshed through
 * the RecyclerView notify calls.
 */
package fr.obderia.sinimo.views.adapters

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import fr.obderia.sinimo.R
import fr.obderia.sinimo.managers.ScanManager

import java.util.ArrayList

class GalleryAdapter(
    var items: ArrayList<String>,
    var listener: OnItemClickLister
) :
    RecyclerView.Adapter<GalleryAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.view_row_gallery,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val uriStr= items[position]
        // "add" and "remove" are placeholder entries drawn as icons, and any other string is
        // parsed as an image URI.
        if(uriStr == "add")
            holder.ivItem.setImageResource(R.drawable.ic_add_green_48dp)
        else if(uriStr == "remove")
            holder.ivItem.setImageResource(R.drawable.ic_delete_black_48dp)
        else{
            val imageUri = Uri.parse(uriStr)
            holder.ivItem.setImageURI(imageUri)
        }
        // The holder's current position, as moves don't rebind the row.
        holder.card.setOnClickListener{ listener.onItemClicked(holder.adapterPosition) }
    }

    fun removeItem(position: Int){
        items.removeAt(position)
        // imagesPath is changed at the same index as items, so an index that is valid in only one
        // of the two lists would throw here.
        ScanManager.imagesPath.removeAt(position)
        notifyItemRemoved(position)
        // Rebinds rows from position on so they show their shifted items.
        notifyItemRangeChanged(position, items.size)
    }

    fun moveItem(oldPos: Int, newPos: Int){
        val item = items[oldPos]
        // Removing and then inserting shifts the items in between: moving 0 to 2 in [a, b, c]
        // gives [b, c, a].
        items.removeAt(oldPos)
        items.add(newPos, item)
        notifyItemMoved(oldPos, newPos)
        // imagesPath gets the same remove and insert, so it keeps the same order as items.
        ScanManager.imagesPath.removeAt(oldPos)
        ScanManager.imagesPath.add(newPos, item)
    }

    /**
     * The row layout must hold the pdfImage and pdfCard views, because both lookups run when each
     * holder is created.
     */
    inner class ViewHolder(view: View): RecyclerView.ViewHolder(view){
        var ivItem: ImageView = view.findViewById(R.id.pdfImage)
        var card: CardView = view.findViewById(R.id.pdfCard)
    }

    interface OnItemClickLister{
        fun onItemClicked(position: Int)
    }
}
