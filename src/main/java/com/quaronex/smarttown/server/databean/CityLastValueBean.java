/*
 * Top of a nested response: latest_info maps to a CityLastInfoBean, whose hits object leads on to
 * the list of records. A missing key leaves the getter returning null.
 */
package com.quaronex.smarttown.server.databean;

import com.google.gson.annotations.SerializedName;

public class CityLastValueBean {
    @SerializedName("latest_info")
    private CityLastInfoBean cityLastInfoBean;

    public CityLastInfoBean getCityLastInfoBean() {
        return cityLastInfoBean;
    }

    public void setCityLastInfoBean(CityLastInfoBean cityLastInfoBean) {
        this.cityLastInfoBean = cityLastInfoBean;
    }
}
