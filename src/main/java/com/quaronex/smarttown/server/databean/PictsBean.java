package com.quaronex.smarttown.server.databean;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Multi-device version of PictBean: {"status":{...},"pict_urls":[PictUrls]}. The list is null
 * when "pict_urls" is absent.
 */
public class PictsBean {
    private StatusBean status;
    @SerializedName("pict_urls")
    private ArrayList<PictUrls> pictUrls;

    public StatusBean getStatus() {
        return status;
    }

    public ArrayList<PictUrls> getPictUrls() {
        return pictUrls;
    }
}
