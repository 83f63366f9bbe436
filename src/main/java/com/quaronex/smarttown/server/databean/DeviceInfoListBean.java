package com.quaronex.smarttown.server.databean;

import com.quaronex.smarttown.dataobject.DeviceInfo;

import java.util.ArrayList;

/**
 * Reply of the device-list request: {"status":{...},"device_list":[DeviceInfo]}. Gson keys are
 * the field names; device_list is null when absent.
 */
public class DeviceInfoListBean {
    private StatusBean status;
    private ArrayList<DeviceInfo> device_list;

    public StatusBean getStatus() {
        return status;
    }

    public ArrayList<DeviceInfo> getDevice_list() {
        return device_list;
    }
}
