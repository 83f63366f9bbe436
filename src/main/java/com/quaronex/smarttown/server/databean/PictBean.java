/*
 * Parses a response holding a picture link under temporary_url and a StatusBean under status. Both
 * getters return null when their key is missing.
 */
package com.quaronex.smarttown.server.databean;

import com.google.gson.annotations.SerializedName;

public class PictBean {
    @SerializedName("temporary_url")
    private String pictUrl;
    private StatusBean status;

    public String getPictUrl() {
        return pictUrl;
    }

    public void setPictUrl(String pictUrl) {
        this.pictUrl = pictUrl;
    }

    public StatusBean getStatus() {
        return status;
    }

    public void setStatus(StatusBean status) {
        this.status = status;
    }
}
