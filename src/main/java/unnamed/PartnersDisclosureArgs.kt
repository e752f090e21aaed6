/*
 * Carries the disclosure and SDK lists between Android components as a Parcelable. writeToParcel
 * writes disclosures and then sdksInfo, and the Parcel constructor reads them back in that same
 * order, so the two must change together.
 */
package unnamed

import android.os.Build
import android.os.Parcel
import android.os.Parcelable

import java.util.ArrayList

/**
 * Parcelable arguments holding the partners disclosure data
 *
 * @property disclosures list of disclosures
 * @property sdksInfo list of SDK infos
 */
internal data class PartnersDisclosureArgs(
    val disclosures: ArrayList<DisclosureData>,
    val sdksInfo: ArrayList<SdkData>
) : Parcelable {
    constructor(parcel: Parcel) : this(
        ArrayList<DisclosureData>().apply {
            // From API 33 the typed readList overload is used; older releases use the
            // class-loader-only form.
            if (Build.VERSION.SDK_INT >= 33) {
                parcel.readList(this, DisclosureData::class.java.classLoader, DisclosureData::class.java)
            } else {
                @Suppress("DEPRECATION")
                parcel.readList(this, DisclosureData::class.java.classLoader)
            }
        },
        ArrayList<SdkData>().apply {
            if (Build.VERSION.SDK_INT >= 33) {
                parcel.readList(this, SdkData::class.java.classLoader, SdkData::class.java)
            } else {
                @Suppress("DEPRECATION")
                parcel.readList(this, SdkData::class.java.classLoader)
            }
        }
    )

    override fun describeContents() = 0
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeList(disclosures)
        parcel.writeList(sdksInfo)
    }

    companion object {
        @JvmField
        val CREATOR: PartnersDisclosureArgsCreator = PartnersDisclosureArgsCreator()
    }
}
