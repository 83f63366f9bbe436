/*
 * Wraps the geo_list array of StaticGeoInfoBean and a StatusBean for one response. clone is
 * shallow: the copy holds the same list object, so adding or removing entries through either
 * object affects both.
 */
package com.quaronex.smarttown.server.databean;

import java.io.Serializable;
import java.util.ArrayList;

public class StaticGeoInfoListBean implements Cloneable,Serializable{
    private ArrayList<StaticGeoInfoBean> geo_list;
    private StatusBean status;

    public void setGeo_list(ArrayList<StaticGeoInfoBean> geo_list) {
        this.geo_list = geo_list;
    }

    public ArrayList<StaticGeoInfoBean> getGeo_list() {
        return geo_list;
    }

    public StatusBean getStatus() {
        return status;
    }

    public void setStatus(StatusBean status) {
        this.status = status;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
