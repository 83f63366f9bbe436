package com.quaronex.smarttown.dataobject;

import com.google.gson.annotations.SerializedName;

/**
 * One element of "user_list": a user sharing the device. The name is null when absent.
 */
public class MemberInfo {
    @SerializedName("name")
    private String name;

    public String getName() {
        return name;
    }
}
