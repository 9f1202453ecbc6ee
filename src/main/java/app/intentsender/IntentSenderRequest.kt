/*
 * Carries an IntentSender, an optional fill-in Intent and two flag ints across Android Parcels.
 */
package app.intentsender

import android.content.Intent
import android.content.IntentSender
import android.os.Parcel
import android.os.Parcelable
import app.parcel.ParcelableCreator

public class IntentSenderRequest(
    public val sender: IntentSender,
    public val fillInIntent: Intent?,
    public val flagsMask: Int,
    public val flagsValues: Int
) : Parcelable {
    /**
     * Reads the fields in the order writeToParcel writes them. A missing sender throws, while the
     * fill-in Intent may be null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable<IntentSender>(IntentSender::class.java.classLoader)!!,
        parcel.readParcelable<Intent>(Intent::class.java.classLoader), parcel.readInt(), parcel.readInt()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(sender, flags)
        dest.writeParcelable(fillInIntent, flags)
        dest.writeInt(flagsMask)
        dest.writeInt(flagsValues)
    }

    override fun describeContents(): Int = 0

    public companion object {
        @JvmField
        public val CREATOR: Parcelable.Creator<IntentSenderRequest> = ParcelableCreator(21)
    }
}
