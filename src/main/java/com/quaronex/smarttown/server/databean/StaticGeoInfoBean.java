/*
 * Describes one fixed geofence read by Gson under keys equal to the field names: id, name,
 * coordinates geo_gps_n and geo_gps_e, an integer distance, an enable flag, a mode, a colour and a
 * member list. Only the colour getter substitutes a default. The others return the fields
 * unchanged, so missing strings are null and missing numbers are 0. clone is shallow, so a copy
 * shares geo_list with the original, and edits to its members show in both.
 */
package com.quaronex.smarttown.server.databean;

import java.io.Serializable;
import java.util.ArrayList;

public class StaticGeoInfoBean implements Cloneable, Serializable{

    private String geo_id;
    private String geo_name;
    private String
            DEFAULT_STRING = "";
    private double geo_gps_n;
    private double geo_gps_e;
    private int geo_distance;
    private boolean geo_enable;
    private String geo_mode;
    private String geo_color;
    private ArrayList<StaticGeoMember> geo_list;

    public String getGeo_id() {
        return geo_id;
    }

    public void setGeo_id(String geo_id) {
        this.geo_id = geo_id;
    }

    public String getGeo_name() {
        return geo_name;
    }

    public void setGeo_name(String geo_name) {
        this.geo_name = geo_name;
    }

    public double getGeo_gps_n() {
        return geo_gps_n;
    }

    public void setGeo_gps_n(double geo_gps_n) {
        this.geo_gps_n = geo_gps_n;
    }

    public double getGeo_gps_e() {
        return geo_gps_e;
    }

    public void setGeo_gps_e(double geo_gps_e) {
        this.geo_gps_e = geo_gps_e;
    }

    public int getGeo_distance() {
        return geo_distance;
    }

    public void setGeo_distance(int geo_distance) {
        this.geo_distance = geo_distance;
    }

    public boolean getGeo_enable() {
        return geo_enable;
    }

    public void setGeo_enable(boolean geo_enable) {
        this.geo_enable = geo_enable;
    }

    public String getGeo_mode() {
        return geo_mode;
    }

    public void setGeo_mode(String geo_mode) {
        this.geo_mode = geo_mode;
    }

    public ArrayList<StaticGeoMember> getGeo_list() {
        return geo_list;
    }

    public void setGeo_list(ArrayList<StaticGeoMember> geo_list) {
        this.geo_list = geo_list;
    }

    public String getGoe_color() {
        // Stores "" into geo_color on the first read when it is null, so later serialization
        // writes the key. The accessor names do not affect Gson, which reads and writes the key
        // geo_color.
        if(geo_color == null) geo_color = DEFAULT_STRING;
        return geo_color;
    }

    public void setGoe_color(String geo_color) {
        this.geo_color = geo_color;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
