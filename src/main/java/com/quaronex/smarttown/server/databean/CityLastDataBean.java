package com.quaronex.smarttown.server.databean;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Reply of the latest-in-city request: {"status":{...},"device_list":[CityLastValueBean]}. The
 * list is null when "device_list" is absent.
 */
public class CityLastDataBean {
    private StatusBean status;
    @SerializedName("device_list")
    private ArrayList<CityLastValueBean> cityLastValueBeanArrayList;

    public StatusBean getStatus() {
        return status;
    }

    public ArrayList<CityLastValueBean> getCityLastValueBeanArrayList() {
        return cityLastValueBeanArrayList;
    }
}
