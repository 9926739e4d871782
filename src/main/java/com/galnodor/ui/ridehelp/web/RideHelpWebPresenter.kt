package com.galnodor.ui.ridehelp.web

import android.os.Parcel
import android.os.Parcelable
import com.galnodor.data.AppConfigCloud
import com.parse.ParseUser

/**
 * Opens the help form for a ride with the signed-in user's session; without a ride, its
 * information or a signed-in user nothing is shown.
 */
class RideHelpWebPresenter(private val view: RideHelpWebView, private val appConfigCloud: AppConfigCloud) {

    fun start(rideId: String?, questionTitle: String, rideInfo: RideInfo?, questionType: String?) {
        val sessionToken = ParseUser.getCurrentUser()?.sessionToken ?: return
        if (rideId == null || rideInfo == null) return
        view.showWebView(
            sessionToken,
            rideId,
            rideInfo.copy(problemTitle = questionTitle, type = questionType ?: rideInfo.type)
        )
    }

    /** What the help form is told about the ride and who asks. */
    data class RideInfo(
        val email: String,
        val name: String,
        val phone: String,
        val type: String,
        val ownerEmail: String,
        val problemTitle: String,
        val rideDate: String,
        val origin: String,
        val destination: String
    ) : Parcelable {

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(email)
            dest.writeString(name)
            dest.writeString(phone)
            dest.writeString(type)
            dest.writeString(ownerEmail)
            dest.writeString(problemTitle)
            dest.writeString(rideDate)
            dest.writeString(origin)
            dest.writeString(destination)
        }

        override fun describeContents() = 0

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<RideInfo> {
                override fun createFromParcel(source: Parcel) = RideInfo(
                    source.readString() ?: "", source.readString() ?: "", source.readString() ?: "",
                    source.readString() ?: "", source.readString() ?: "", source.readString() ?: "",
                    source.readString() ?: "", source.readString() ?: "", source.readString() ?: ""
                )

                override fun newArray(size: Int) = arrayOfNulls<RideInfo>(size)
            }
        }
    }
}
