package com.quaronex.smarttown.server.databean;

import com.google.gson.annotations.SerializedName;

/**
 * One hit of "message_list": the message id under "_id" and the message under "_source".
 */
public class MessageList {
    @SerializedName("_id")
    private String id;
    @SerializedName("_source")
    private MessageInfo messageInfo;

    public String getId() {
        return id;
    }

    public MessageInfo getMessageInfo() {
        return messageInfo;
    }
}
