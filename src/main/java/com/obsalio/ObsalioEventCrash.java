/*
 * Holds the device, app and crash details of one crash event for Gson, with each value set through
 * a plain setter and written under the short JSON key in its annotation, not under the field name.
 * It extends ObsalioEvent and gives its event code through eventCode(). No setter checks or
 * converts its value, so callers fill in whichever fields they have.
 */
package com.obsalio;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

class ObsalioEventCrash extends ObsalioEvent {

    private static final String EVENT_CODE = "n:cr";

    /**
     * Gives this subclass's code from the constant above, so every crash event returns the same
     * value.
     */
    @Override
    protected String eventCode() {
        return EVENT_CODE;
    }

    /**
     * Gson uses these key strings exactly. Renaming a Java field leaves the JSON unchanged, but
     * editing a key changes the output. Each key must also stay unique across the class hierarchy,
     * or Gson rejects the class.
     */
    @SerializedName("ff")
    private Integer batteryLevel;

    @SerializedName("fg")
    private Boolean isRooted;

    @SerializedName("fh")
    private Boolean isOnline;

    @SerializedName("fi")
    private Date time;

    @SerializedName("fk")
    private String appBuild;

    @SerializedName("fo")
    private String resolution;

    @SerializedName("fp")
    private String architecture;

    @SerializedName("fs")
    private String openGlVersion;

    @SerializedName("fx")
    private String name;

    @SerializedName("ea")
    private String appVersion;

    @SerializedName("eb")
    private String model;

    /**
     * Unlike the boxed fields, the double fields can't hold null. Any of them never set stays 0.0,
     * so an unset value looks the same as a real zero.
     */
    @SerializedName("ec")
    private double currentRam;

    @SerializedName("ed")
    private double totalRam;

    @SerializedName("ef")
    private String osVersion;

    @SerializedName("eg")
    private String orientation;

    @SerializedName("eh")
    private String manufacturer;

    @SerializedName("eo")
    private double currentDisk;

    @SerializedName("et")
    private String stackTrace;

    @SerializedName("fe")
    private double totalDisk;

    /**
     * The parameter is boxed, so null is accepted and stored as it is.
     */
    public void setBatteryLevel(Integer batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setRooted(Boolean rooted) {
        isRooted = rooted;
    }

    public void setOnline(Boolean online) {
        isOnline = online;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public void setAppBuild(String appBuild) {
        this.appBuild = appBuild;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public void setArchitecture(String architecture) {
        this.architecture = architecture;
    }

    public void setOpenGlVersion(String openGlVersion) {
        this.openGlVersion = openGlVersion;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setCurrentRam(double currentRam) {
        this.currentRam = currentRam;
    }

    public void setTotalRam(double totalRam) {
        this.totalRam = totalRam;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setCurrentDisk(double currentDisk) {
        this.currentDisk = currentDisk;
    }

    /**
     * The whole trace is kept as one string, with no trimming or length limit here.
     */
    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    public void setTotalDisk(double totalDisk) {
        this.totalDisk = totalDisk;
    }
}
