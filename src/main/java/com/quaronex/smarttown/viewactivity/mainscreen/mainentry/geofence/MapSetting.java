/*
 * Serializable holder for four string settings about map and geofence pages, with two checks that
 * compare fields against fixed strings.
 */
package com.quaronex.smarttown.viewactivity.mainscreen.mainentry.geofence;

import java.io.Serializable;

public class MapSetting implements Serializable {

    private String mapType;
    private String geoType;
    private String geoPageType;
    private String mainPageType;


    public String getMapType() {
        return mapType;
    }

    public void setMapType(String currentPage) {
        this.mapType = currentPage;
    }

    public String getGeoType() {
        return geoType;
    }

    public void setGeoType(String geoType) {
        this.geoType = geoType;
    }

    public String getGeoPageType() {
        return geoPageType;
    }

    public void setGeoPageType(String geoPageType) {
        this.geoPageType = geoPageType;
    }

    public String getMainPageType() {
        return mainPageType;
    }

    public void setMainPageType(String mainPageType) {
        this.mainPageType = mainPageType;
    }

    /**
     * Calls equals on the field, so geoPageType must be set first or this throws; the comparison
     * is case-sensitive.
     */
    public boolean isAddGeoPage() {
        return geoPageType.equals("ADD_GEO");
    }

    /**
     * The same rule holds for geoType: it must be non-null, and only the exact text STATIC_GEO
     * returns true.
     */
    public boolean isStaticType() {
        return geoType.equals("STATIC_GEO");
    }

}
