/*
 * Carries a request code, a map of signatory keys to values and a channel across Android parcels.
 * writeToParcel writes the code, the entry count, each key then its value, and finally the
 * channel. Creator must read them back in exactly that order, so both sides have to change
 * together.
 */
package fr.obderia.sinimo.managers.data

import android.os.Parcel
import android.os.Parcelable

class SignatoriesResponse(var requestCode: Int = -1,
                          var signatories: Map<String, String>,
                          var channel: String): Parcelable {
     override fun describeContents(): Int {
         return 0
     }

     override fun writeToParcel(out: Parcel, flags: Int) {
         out.writeInt(requestCode)
         // The count goes first so the reader knows how many pairs follow.
         out.writeInt(signatories.size)
         for (signatory in signatories) {
             out.writeString(signatory.key)
             out.writeString(signatory.value)
         }
         out.writeString(channel)
     }

     class Creator: Parcelable.Creator<SignatoriesResponse> {
         override fun createFromParcel(parcel: Parcel): SignatoriesResponse {
             val requestCode = parcel.readInt()
             val signatoriesSize = parcel.readInt()
             val signatories = LinkedHashMap<String?, String?>(signatoriesSize)
             repeat(signatoriesSize) {
                 // The index is evaluated before the assigned value, so the key is read before its
                 // value, as written.
                 signatories[parcel.readString()] = parcel.readString()
             }
             val channel = parcel.readString()!!
             @Suppress("UNCHECKED_CAST")
             return SignatoriesResponse(requestCode, signatories as Map<String, String>, channel)
         }

         override fun newArray(size: Int): Array<SignatoriesResponse?> {
             return arrayOfNulls(size)
         }
     }

     companion object {
         @JvmField val CREATOR: Parcelable.Creator<SignatoriesResponse> = Creator()
     }
}
