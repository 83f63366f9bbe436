package com.quaronex.smarttown.server.databean;

import java.util.ArrayList;

/**
 * Reply of the latest-geo request: {"status":{...},"device_list":[DevEventBean]}. Gson keys are
 * the field names.
 */
public class DeviceLastGeoListBean {
    private StatusBean status;
    /**
     * Starts empty, so a bean built in code (or a reply without device_list) gives an empty list.
     */
    private ArrayList<DevEventBean> device_list = new ArrayList<>();

    public StatusBean getStatus() {
        return status;
    }

    public ArrayList<DevEventBean> getDevice_list() {
        return device_list;
    }

    public void setDevice_list(ArrayList<DevEventBean> device_list) {
        this.device_list = device_list;
    }
}
