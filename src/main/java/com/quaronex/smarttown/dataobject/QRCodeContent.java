/*
 * Holds the fields of one scanned device QR code. They are filled one setter at a time and read
 * back through getters. Nothing is validated or converted. Each value is stored exactly as it is
 * passed in, and any field that is never set stays null.
 */
package com.quaronex.smarttown.dataobject;

/**
 * Fields of a scanned device QR code ("type://mac=...&model=..."). Unset fields are null.
 */
public class QRCodeContent {
    private String type;
    private String mac;
    private String model;
    private String date;
    private String sn;
    private String url;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
