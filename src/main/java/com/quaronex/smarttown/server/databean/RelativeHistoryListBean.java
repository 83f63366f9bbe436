/*
 * One record of the hits array: _source maps to a RelativeSourceBean and _type to a String.
 */
package com.quaronex.smarttown.server.databean;

import com.google.gson.annotations.SerializedName;

public class RelativeHistoryListBean {
    @SerializedName("_source")
    private RelativeSourceBean relativeSourceBean;
    @SerializedName("_type")
    private String type;

    public RelativeSourceBean getRelativeSourceBean() {
        // A record lacking _source yields a new, unstored RelativeSourceBean on each call, whose
        // own getters then return their defaults.
        return relativeSourceBean == null ? new RelativeSourceBean() : relativeSourceBean;
    }

    public void setRelativeSourceBean(RelativeSourceBean relativeSourceBean) {
        this.relativeSourceBean = relativeSourceBean;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
