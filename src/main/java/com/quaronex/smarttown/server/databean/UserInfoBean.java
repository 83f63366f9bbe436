/*
 * Holds a user's location fields, SOS contact details, dynamic fence display settings and a list
 * of integers named Read, as Gson fills them by field name. Every String getter turns null into a
 * fallback. The fallback is an empty string, except for dynamic_notification_status, which reads
 * as "false". Three getters store the fallback back into the field, while the rest leave it null.
 */
package com.quaronex.smarttown.server.databean;

import java.io.Serializable;
import java.util.ArrayList;

public class UserInfoBean implements Serializable {

    private String city;
    private String area;
    private String town;
    private String sos;
    /**
     * Kept as text, unlike the boolean of the same name in DynamicGeoInfoBean; a missing value
     * reads as the string "false".
     */
    private String dynamic_notification_status;
    private String dynamic_geo_name;
    private String dynamic_geo_color;
    private String sos_name;
    private String sos_tel;
    private String sos_address;
    private String DEFAULT_STRING = "";

    public String getCity() {
        return city == null ? DEFAULT_STRING : city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getArea() {
        return area == null ? DEFAULT_STRING : area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getTown() {
        return town == null ? DEFAULT_STRING : town;
    }

    public void setTown(String town) {
        this.town = town;
    }

    public String getSos() {
        return sos == null ? DEFAULT_STRING : sos;
    }

    public void setSos(String sos) {
        this.sos = sos;
    }

    public String getDynamic_notification_status() {
        // Writes "false" into the field, so once it has been read, Gson output includes the key
        // instead of leaving out a null.
        if(dynamic_notification_status == null) dynamic_notification_status = "false";
        return dynamic_notification_status;
    }

    public void setDynamic_notification_status(String dynamic_notification_status) {
        this.dynamic_notification_status = dynamic_notification_status;
    }

    public String getDynamic_geo_name() {
        if(dynamic_geo_name == null) dynamic_geo_name = DEFAULT_STRING;
        return dynamic_geo_name;
    }

    public void setDynamic_geo_name(String dynamic_geo_name) {
        this.dynamic_geo_name = dynamic_geo_name;
    }

    public String getDynamic_geo_color() {
        if(dynamic_geo_color == null) dynamic_geo_color = DEFAULT_STRING;
        return dynamic_geo_color;
    }

    public void setDynamic_geo_color(String dynamic_geo_color) {
        this.dynamic_geo_color = dynamic_geo_color;
    }


    public String getSos_name() {return sos_name == null ? DEFAULT_STRING : sos_name;}

    public void setSos_name(String sos_name) {this.sos_name = sos_name;}

    public String getSos_tel() {return sos_tel == null ? DEFAULT_STRING : sos_tel;}

    public void setSos_tel(String sos_tel) {this.sos_tel = sos_tel;}

    public String getSos_address() {return sos_address == null ? DEFAULT_STRING : sos_address;}

    public void setSos_address(String sos_address) {this.sos_address = sos_address;}

    /**
     * Starts as an empty list, so getRead does not return null for a new object; the setter
     * replaces the list. Gson uses the key Read, with its capital R.
     */
    private ArrayList<Integer> Read = new ArrayList<>();

    public ArrayList<Integer> getRead() { return Read;}

    public void setRead(ArrayList<Integer> read) {Read = read;}
}
