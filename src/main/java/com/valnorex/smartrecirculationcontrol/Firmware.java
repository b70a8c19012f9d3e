package com.valnorex.smartrecirculationcontrol;

/**
 * One entry of the firmware server's firmwares.json, as Gson reads it. installed is set by the
 * app for the version the controller runs.
 */
public class Firmware {
    private String name;
    private String version;
    private String type;
    private String filename;
    private String urlString;
    private String eraseNVM;
    private boolean installed;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public String getType() {
        return type;
    }

    public String getFilename() {
        return filename;
    }

    public String getUrlString() {
        return urlString;
    }

    public String getEraseNVM() {
        return eraseNVM;
    }

    public boolean getInstalled() {
        return installed;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }
}
