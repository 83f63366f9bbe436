/*
 * Holds the object found under the JSON key hits as a RelativeHistoryBean, and returns it as
 * parsed, or null when the key is absent.
 */
package com.quaronex.smarttown.server.databean;

import com.google.gson.annotations.SerializedName;

public class CityLastInfoBean {
    @SerializedName("hits")
    private RelativeHistoryBean relativeHistoryBean;

    public RelativeHistoryBean getRelativeHistoryBean() {
        return relativeHistoryBean;
    }

    public void setRelativeHistoryBean(RelativeHistoryBean relativeHistoryBean) {
        this.relativeHistoryBean = relativeHistoryBean;
    }
}
