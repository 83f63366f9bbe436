package com.quaronex.smarttown.dataobject;

import java.io.Serializable;

/**
 * The township the user picked: city, area and town. Getters return null for unset fields.
 */
public class TownInfoObj implements Serializable {
    private String city;
    private String area;
    private String town;

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getTown() {
        return town;
    }

    public void setTown(String town) {
        this.town = town;
    }
}
