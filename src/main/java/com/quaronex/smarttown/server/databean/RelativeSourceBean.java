/*
 * Holds the _source body of one record: @timestamp, device_type, ALRT, the data object read as a
 * DevEventBean and the account object read as an AccountObj. Some field declarations sit after the
 * accessors, which changes nothing for Java or Gson. The getters never return null. Object fields
 * fall back to a new unstored instance, and strings fall back to an empty string.
 */
package com.quaronex.smarttown.server.databean;

import com.quaronex.smarttown.server.object.AccountObj;
import com.google.gson.annotations.SerializedName;

public class RelativeSourceBean {

    @SerializedName("@timestamp")
    private String timestamp;
    private String DEFAULT_STRING = "";

    public DevEventBean getDevEventBean() {
        // Returns a fresh DevEventBean on each call when data is absent, so values set on it are
        // not kept.
        return devEventBean == null ? new DevEventBean() : devEventBean;
    }

    public void setDevEventBean(DevEventBean devEventBean) {
        this.devEventBean = devEventBean;
    }

    public String getDeviceType() {
        return deviceType == null ? DEFAULT_STRING : deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    @SerializedName("device_type")
    private String deviceType;

    public AccountObj getAccountObj() {
        return accountObj == null ? new AccountObj() : accountObj;
    }

    public void setAccountObj(AccountObj accountObj) {
        this.accountObj = accountObj;
    }

    @SerializedName("data")
    private DevEventBean devEventBean;
    @SerializedName("ALRT")
    private String alert;

    @SerializedName("account")
    private AccountObj accountObj;

    public String getTimestamp() {
        return timestamp == null ? DEFAULT_STRING : timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getAlert() {
        return alert == null ? DEFAULT_STRING : alert;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }

}
