/*
 * Holds a response's list array of TownShipInfoBean, its StatusBean and a cityList of strings. The
 * getters hand out the stored arrays themselves, so writing into an element changes this bean.
 */
package com.quaronex.smarttown.server.databean;

public class TownShipListBean {
    private TownShipInfoBean[] list;
    private StatusBean status;
    private String[] cityList;

    public TownShipInfoBean[] getList() {
        return list;
    }

    public void setList(TownShipInfoBean[] list) {
        this.list = list;
    }

    public StatusBean getStatus() {
        return status;
    }

    public void setStatus(StatusBean status) {
        this.status = status;
    }

    public String[] getCityList() {
        return cityList;
    }

    public void setCityList(String[] cityList) {
        this.cityList = cityList;
    }
}
