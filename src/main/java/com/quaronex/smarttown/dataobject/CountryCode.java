/*
 * Holds a pair of strings that Gson fills from the JSON keys "channelinfo" and "CountryCode". The
 * constructor sets both, and the setters can replace either one. Nothing checks the values or
 * gives them defaults, so null passes through unchanged.
 */
package com.quaronex.smarttown.dataobject;

import com.google.gson.annotations.SerializedName;

public class CountryCode {
    @SerializedName("channelinfo")
    private String channelInfo;
    /**
     * Gson matches keys case-sensitively, so this key must arrive capitalised exactly as
     * "CountryCode", unlike the all-lowercase "channelinfo".
     */
    @SerializedName("CountryCode")
    private String countryCode;

    public CountryCode(String channelInfo, String countryCode) {
        this.channelInfo = channelInfo;
        this.countryCode = countryCode;
    }

    public String getChannelInfo() {
        return channelInfo;
    }

    public void setChannelInfo(String channelInfo) {
        this.channelInfo = channelInfo;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }
}
