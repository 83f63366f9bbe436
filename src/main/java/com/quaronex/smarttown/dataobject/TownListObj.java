/*
 * Wraps a list of town entries in a Serializable holder; the list starts null and the getter
 * returns the stored list itself.
 */
package com.quaronex.smarttown.dataobject;

import java.io.Serializable;
import java.util.ArrayList;

public class TownListObj implements Serializable {
    private ArrayList<TownInfoObj> townList;

    public ArrayList<TownInfoObj> getTownList() {
        return townList;
    }

    public void setTownList(ArrayList<TownInfoObj> townList) {
        this.townList = townList;
    }
}
