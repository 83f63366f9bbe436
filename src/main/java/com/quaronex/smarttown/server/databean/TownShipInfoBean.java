/*
 * Holds one parsed township record as plain strings. Gson fills the private fields by reflection,
 * and because there are no setters the values stay as parsed and are read only through the
 * getters. Gson's String handling also takes a JSON number or boolean as its text, so a numeric
 * phone value still arrives as a String.
 */
package com.quaronex.smarttown.server.databean;

import com.google.gson.annotations.SerializedName;

/**
 * One element of TownShipListBean.list: a town and its chief. Gson keys are the field names,
 * except photoUrl, which is read from "photo_url". Every getter returns null when its key is
 * absent.
 */
public class TownShipInfoBean {
    private String city;
    private String area;
    private String town;
    private String uid;
    private String name;
    private String sex;
    private String party;
    private String education;
    private String experience;
    /**
     * Kept as raw text; nothing here parses it to a boolean or a date.
     */
    private String incumbent;
    private String politics;
    private String office;
    private String phone;
    private String email;
    private String fb;
    /**
     * The annotation fixes this key, so this field can be renamed freely; renaming any other field
     * changes the JSON key it reads.
     */
    @SerializedName("photo_url")
    private String photoUrl;

    public String getCity() {
        return city;
    }

    public String getArea() {
        return area;
    }

    public String getTown() {
        return town;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getSex() {
        return sex;
    }

    public String getParty() {
        return party;
    }

    public String getEducation() {
        return education;
    }

    public String getExperience() {
        return experience;
    }

    public String getIncumbent() {
        return incumbent;
    }

    public String getPolitics() {
        return politics;
    }

    public String getOffice() {
        return office;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getFb() {
        return fb;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }
}
