package com.quaronex.smarttown.server.databean;

import java.io.Serializable;

/**
 * A device inside a static geofence. Gson keys are the field names; device_id and device_name
 * are null when absent. Serializable because StaticGeoInfoBean holds a list of these.
 */
public class StaticGeoMember implements Serializable {

    private String device_id;
    private String device_name;
    private boolean device_enable;

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getDevice_name() {
        return device_name;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public boolean getDevice_enable() {
        return device_enable;
    }

    public void setDevice_enable(boolean device_enable) {
        this.device_enable = device_enable;
    }
}
