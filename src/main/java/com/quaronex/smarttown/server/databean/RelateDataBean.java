package com.quaronex.smarttown.server.databean;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the related-data request: {"status":{...},"value":{"hits":{...}}}. The value bean is
 * null when "value" is absent.
 */
public class RelateDataBean {
    private StatusBean status;
    @SerializedName("value")
    private RelateValueBean relateValueBean;

    public StatusBean getStatus() {
        return status;
    }

    public RelateValueBean getRelateValueBean() {
        return relateValueBean;
    }
}
