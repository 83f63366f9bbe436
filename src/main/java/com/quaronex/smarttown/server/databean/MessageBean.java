/*
 * Wraps a StatusBean and the message_list array. Gson uses field names as keys, so the JSON key
 * stays message_list even though the accessors are named getMessageList and setMessageList.
 */
package com.quaronex.smarttown.server.databean;

import java.util.ArrayList;

public class MessageBean implements Cloneable{
    private StatusBean status;
    private ArrayList<MessageList> message_list;

    public StatusBean getStatus() {
        return status;
    }

    public void setStatus(StatusBean status) {
        this.status = status;
    }

    public ArrayList<MessageList> getMessageList() {
        return message_list;
    }

    public void setMessageList(ArrayList<MessageList> message_list) {
        this.message_list = message_list;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
