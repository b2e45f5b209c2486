/*
 * Carries two nullable strings through an Android Parcel so they can travel inside an Intent or
 * Bundle.
 */
package fr.obderia.sinimo.managers.data

import android.os.Parcel
import android.os.Parcelable

data class IntentNotifData(
        val pathName: String? = null,
        val content: String? = null
) : Parcelable {
    /**
     * Reads in the same order writeToParcel writes; swapping either order would put content into
     * pathName.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(pathName)
        parcel.writeString(content)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<IntentNotifData> {
            override fun createFromParcel(parcel: Parcel): IntentNotifData {
                return IntentNotifData(parcel)
            }

            override fun newArray(size: Int): Array<IntentNotifData?> {
                return arrayOfNulls(size)
            }
        }
    }
}
