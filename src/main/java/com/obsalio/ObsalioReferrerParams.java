/*
 * Carries install-referrer campaign data through a Parcel. Both time fields are stored in
 * milliseconds: the setters take seconds, and the getters wrap the stored value in a Date.
 * writeToParcel and the Parcel constructor must keep the same field order and encoding, or every
 * later field is read into the wrong place.
 */
package com.obsalio;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Date;

public class ObsalioReferrerParams implements Parcelable {
    String campaignId;
    Long installTime;
    Long referrrerClickTime;
    Boolean instantExpreienceLaunched;
    String installVersion;
    String deeplink_url;
    String campName;
    String source;
    String medium;

    public ObsalioReferrerParams(final String campaignId) {

        this.campaignId = campaignId;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them: campaign id, install time,
     * click time, flag int, install version, deep link url, campaign name, source, medium.
     */
    public ObsalioReferrerParams(final Parcel in) {

        this.campaignId = in.readString();

        try {
            final String installTimeStr = in.readString();
            // Times travel as strings so that null can be sent as "". An empty string reads back
            // as null, and a string that fails to parse is caught and also gives null. For
            // example, "1500000" reads back as 1500000L.
            this.installTime = TextUtils.isEmpty(installTimeStr) ? null : Long.parseLong(installTimeStr);
        } catch (NumberFormatException e) {
            this.installTime = null;
        }

        try {
            final String referrerClickTime = in.readString();
            this.referrrerClickTime = TextUtils.isEmpty(referrerClickTime) ? null : Long.parseLong(referrerClickTime);
        } catch (NumberFormatException e) {
            this.referrrerClickTime = null;
        }

        // Only 1 reads as true. A null flag was written as 0, so it comes back as false rather
        // than null.
        this.instantExpreienceLaunched = in.readInt() == 1;
        this.installVersion = in.readString();
        this.deeplink_url = in.readString();
        this.campName = in.readString();
        this.source = in.readString();
        this.medium = in.readString();
    }

    public void setInstantExpreienceLaunched(Boolean instantExperienceLaunched) {

        this.instantExpreienceLaunched = instantExperienceLaunched;
    }

    /**
     * Returns the install time as a date, or null if not set
     *
     * @return Date
     */
    public Date getInstallTime() {

        if (this.installTime == null) {
            return null;
        } else {
            return new Date(this.installTime);
        }
    }

    public void setInstallTime(Long installTime) {

        // Converts seconds to milliseconds, so 1500 is stored as 1500000L. A null argument throws
        // NullPointerException when it is unboxed for the multiplication.
        this.installTime = installTime * 1000L;
    }

    /**
     * Returns the referrer click time as a date, or null if not set
     *
     * @return Date
     */
    public Date getReferrrerClickTime() {

        return this.referrrerClickTime == null ? null : new Date(this.referrrerClickTime);
    }

    public void setReferrrerClickTime(Long referrerClickTime) {

        // Uses the same seconds-to-milliseconds conversion as setInstallTime, with the same
        // behaviour on null.
        this.referrrerClickTime = referrerClickTime * 1000L;
    }

    public Boolean isInstantExpreienceLaunched() {

        return this.instantExpreienceLaunched;
    }

    public String getInstallVersion() {

        return this.installVersion;
    }

    public void setInstallVersion(String installVersion) {

        this.installVersion = installVersion;
    }

    public String getDeeplink_url() {

        return this.deeplink_url;
    }

    public void setDeeplink_url(String deeplink_url) {

        this.deeplink_url = deeplink_url;
    }

    public String getCampaignId() {

        return this.campaignId;
    }

    public void setCampaignId(String campaignId) {

        this.campaignId = campaignId;
    }

    public String getCampName() {

        return this.campName;
    }

    public void setCampName(String campName) {

        this.campName = campName;
    }

    public String getSource() {

        return this.source;
    }

    public void setSource(String source) {

        this.source = source;
    }

    public String getMedium() {

        return this.medium;
    }

    public void setMedium(String medium) {

        this.medium = medium;
    }

    public int describeContents() {

        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this.campaignId);
        // Writes the stored millisecond value, which the Parcel constructor restores as is, so a
        // round trip does not multiply it again.
        dest.writeString(this.installTime == null ? "" : String.valueOf(this.installTime));
        dest.writeString(this.referrrerClickTime == null ? "" : String.valueOf(this.referrrerClickTime));
        dest.writeInt(this.instantExpreienceLaunched != null && this.instantExpreienceLaunched ? 1 : 0);
        dest.writeString(this.installVersion);
        dest.writeString(this.deeplink_url);
        dest.writeString(this.campName);
        dest.writeString(this.source);
        dest.writeString(this.medium);
    }

    public static final Creator CREATOR = new Creator() {
        public ObsalioReferrerParams createFromParcel(Parcel in) {

            return new ObsalioReferrerParams(in);
        }

        public ObsalioReferrerParams[] newArray(int size) {

            return new ObsalioReferrerParams[size];
        }
    };
}
