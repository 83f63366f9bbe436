/*
 * Holds one message record read by Gson. time comes from the @timestamp key, and the other fields
 * come from keys equal to their names, such as message_owner or ALRT. Every getter turns null into
 * a fallback, so callers always get a String: an empty one for text fields and "unread" for
 * status.
 */
package com.quaronex.smarttown.server.databean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MessageInfo implements Serializable {
    private String DEFAULT_STRING = "";
    /**
     * Fallback for getStatus, so a record lacking the status key reads as "unread" rather than
     * null.
     */
    private String DEFAULT_STATUS = "unread";

    @SerializedName("@timestamp")
    private String time;

    /**
     * The annotation names the same key as the field, so it does not change the mapping.
     */
    @SerializedName("message_content")
    private String message_content;
    private String message_owner;
    private String message_source;
    private String device_type;
    private String device_name;
    private String status;
    private String ALRT;

    public String getMessage_owner() {
        return message_owner == null ? DEFAULT_STRING : message_owner;
    }

    public void setMessage_owner(String message_owner) {
        this.message_owner = message_owner;
    }

    public String getMessage_content() {
        return message_content == null ? DEFAULT_STRING : message_content;
    }

    public void setMessage_content(String message_content) {
        this.message_content = message_content;
    }

    public String getMessage_source() {
        return message_source == null ? DEFAULT_STRING : message_source;
    }

    public void setMessage_source(String message_source) {
        this.message_source = message_source;
    }

    public String getTime() {
        return time == null ? DEFAULT_STRING : time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDevice_type() {
        return device_type == null ? DEFAULT_STRING : device_type;
    }

    public void setDevice_type(String device_type) {
        this.device_type = device_type;
    }

    public String getDevice_name() {
        return device_name == null ? DEFAULT_STRING : device_name;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public String getStatus() {
        // Setting status to null brings back the "unread" reading on the next call.
        return status == null ? DEFAULT_STATUS : status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getALRT() {
        return ALRT == null ? DEFAULT_STRING : ALRT;
    }

    public void setALRT(String ALRT) {
        this.ALRT = ALRT;
    }
}
