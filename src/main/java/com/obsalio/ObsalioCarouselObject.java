package com.obsalio;

import android.graphics.Bitmap;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class ObsalioCarouselObject {

    @SerializedName("id")
    @Expose
    private String id;

    @SerializedName("act")
    @Expose
    private JsonObject action;

    @SerializedName("bpp")
    @Expose
    private String picturePath;

    @SerializedName("bmp")
    @Expose
    private Bitmap pictureBitmap;

    @SerializedName("ctitle")
    @Expose
    private String contentTitle;

    @SerializedName("ctext")
    @Expose
    private String contentText;

    @SerializedName("btn")
    @Expose
    private String buttonText;

    @SerializedName("btc")
    @Expose
    private String buttonBackgroundColor;

    public String getId() {

        return id;
    }

    public JsonObject getAction() {

        return action;
    }

    /**
     * Path of the remote carousel picture. User may download the remote picture using this path
     * and assign bitmap in his/her own style.
     * @return path of the carousel picture
     */
    public String getPicturePath() {

        return picturePath;
    }

    /**
     * Bitmap of the carousel picture, if one has been assigned.
     * @return bitmap of the carousel picture
     */
    public Bitmap getPictureBitmap() {

        return pictureBitmap;
    }

    /**
     * Package-private, so only com.obsalio code assigns the bitmap. getPictureBitmap returns
     * whatever was last set here.
     */
    void setPictureBitmap(Bitmap pictureBitmap) {

        this.pictureBitmap = pictureBitmap;
    }

    /**
     * Returns the ctitle value held in contentTitle.
     */
    String getContentTitle() {

        return contentTitle;
    }

    String getContentText() {

        return contentText;
    }

    String getButtonText() {

        return buttonText;
    }

    String getButtonBackgroundColor() {

        return buttonBackgroundColor;
    }

}
