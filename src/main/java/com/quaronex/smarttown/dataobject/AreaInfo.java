package com.quaronex.smarttown.dataobject;

import com.google.gson.annotations.SerializedName;

/**
 * Radio settings of one service area: the channel info and country code of CountryCode plus the
 * A1, A2, B1, B2, offset1 and offset2 values written to the device. JSON keys match the names the
 * device command uses.
 */
public class AreaInfo extends CountryCode {
    @SerializedName("A1")
    private String A1;
    @SerializedName("A2")
    private String A2;
    @SerializedName("B1")
    private String B1;
    @SerializedName("B2")
    private String B2;
    @SerializedName("offset1")
    private String offset1;
    @SerializedName("offset2")
    private String offset2;

    public AreaInfo(String channelInfo, String countryCode, String A1, String A2, String B1,
                    String B2, String offset1, String offset2) {
        super(channelInfo, countryCode);
        this.A1 = A1;
        this.A2 = A2;
        this.B1 = B1;
        this.B2 = B2;
        this.offset1 = offset1;
        this.offset2 = offset2;
    }

    public String getA1() {
        return A1;
    }

    public String getA2() {
        return A2;
    }

    public String getB1() {
        return B1;
    }

    public String getB2() {
        return B2;
    }

    public String getOffset1() {
        return offset1;
    }

    public String getOffset2() {
        return offset2;
    }
}
