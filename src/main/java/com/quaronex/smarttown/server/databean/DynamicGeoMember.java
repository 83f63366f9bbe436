/*
 * One device in a dynamic fence list, read by Gson under keys equal to the field names: device_id,
 * the flags is_master and is_slave, option, a distance kept as text, and notity_status. The
 * getters return the fields unchanged, so absent strings are null and absent flags are false.
 */
package com.quaronex.smarttown.server.databean;

public class DynamicGeoMember  {

    private String device_id;
    private boolean is_master;
    private boolean is_slave;
    private String option;
    private String distance;
    private boolean notity_status;

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public boolean getIs_master() {
        return is_master;
    }

    public void setIs_master(boolean is_master) {
        this.is_master = is_master;
    }

    public boolean getIs_slave() {
        return is_slave;
    }

    public void setIs_slave(boolean is_slave) {
        this.is_slave = is_slave;
    }

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public boolean isNotity_status() {
        return notity_status;
    }

    public void setNotity_status(boolean notity_status) {
        this.notity_status = notity_status;
    }
}
