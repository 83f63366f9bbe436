package com.quaronex.smarttown.server.databean;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of PictsBean: a device id and the temporary link to its picture. Either may be null.
 */
public class PictUrls {
    @SerializedName("device_id")
    private String deviceId;
    @SerializedName("link")
    private String link;

    public String getDeviceId() {
        return deviceId;
    }

    public String getLink() {
        return link;
    }
}
