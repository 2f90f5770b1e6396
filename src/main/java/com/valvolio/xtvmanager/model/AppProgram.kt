/*
 * Carries one program's image URLs, text fields, id and view count as a Parcelable. writeToParcel
 * and the Parcel constructor must keep the same field order, or the fields would be read back
 * shifted.
 */
package com.valvolio.xtvmanager.model

import android.os.Parcel
import android.os.Parcelable

data class AppProgram(
    val mBgImageUrl: String? = null,
    val mCardImageUrl: String? = null,
    val mCategory: String? = null,
    val mClipId: String? = null,
    val mContentId: String? = null,
    val mDescription: String? = null,
    val mProgramId: Long? = null,
    val mTitle: String? = null,
    val mViewCount: Int? = null
) : Parcelable {

    /**
     * Reads fields in writeToParcel's order, so a null id or view count comes back as -1 rather
     * than null.
     */
    constructor(source: Parcel): this (source.readString(), source.readString(), source.readString(),source.readString(),
    source.readString(),source.readString(), source.readLong(),source.readString(),source.readInt() )
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(mBgImageUrl)
        writeString(mCardImageUrl)
        writeString(mCategory)
        writeString(mClipId)
        writeString(mContentId)
        writeString(mDescription)
        // writeLong needs a non-null value, so a missing id is stored as -1L.
        writeLong(mProgramId ?: -1L)
        writeString(mTitle)
        writeInt(mViewCount ?: -1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AppProgram> = object : Parcelable.Creator<AppProgram> {
            override fun createFromParcel(source: Parcel): AppProgram = AppProgram(source)
            override fun newArray(size: Int): Array<AppProgram?> = arrayOfNulls(size)
        }
    }
}
