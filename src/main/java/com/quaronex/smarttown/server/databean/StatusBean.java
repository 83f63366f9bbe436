package com.quaronex.smarttown.server.databean;

import java.io.Serializable;

/**
 * The "status" object of a cloud reply, {"code": 1200}. Gson accepts the code as a number or as a
 * numeric string. An absent code reads as "0".
 */
public class StatusBean implements Serializable {
    private int code;

    /**
     * The code as text, for comparing with values such as "1200".
     */
    public String getCode_toString() {
        return String.valueOf(code);
    }
}
