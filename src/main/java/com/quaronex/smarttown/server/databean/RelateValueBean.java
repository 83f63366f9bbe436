/*
 * Wraps the hits object. When it is missing, the getter builds a fresh empty RelativeHistoryBean
 * on each call without storing it, so callers never see null.
 */
package com.quaronex.smarttown.server.databean;

import com.google.gson.annotations.SerializedName;

public class RelateValueBean {
    @SerializedName("hits")
    private RelativeHistoryBean relativeHistoryBean;

    public RelativeHistoryBean getRelativeHistoryBean() {
        return relativeHistoryBean == null ? new RelativeHistoryBean() : relativeHistoryBean;
    }

    public void setRelativeHistoryBean(RelativeHistoryBean relativeHistoryBean) {
        this.relativeHistoryBean = relativeHistoryBean;
    }
}
