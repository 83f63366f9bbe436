/*
 * Holds the inner hits array of records.
 */
package com.quaronex.smarttown.server.databean;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class RelativeHistoryBean {
    @SerializedName("hits")
    ArrayList<RelativeHistoryListBean> relativeHistoryListBeen;

    public ArrayList<RelativeHistoryListBean> getRelativeHistoryListBeen() {
        // Creates the list when it is null and adds one blank record when it is empty, storing
        // both, so get(0) does not throw. For "hits": [] the list becomes size 1, and that
        // record's source gives defaults such as value "0".
        if (relativeHistoryListBeen == null) {
            relativeHistoryListBeen = new ArrayList<>();
        }
        if (relativeHistoryListBeen.size() == 0) {
            relativeHistoryListBeen.add(new RelativeHistoryListBean());
        }
        return relativeHistoryListBeen;
    }

    public void setRelativeHistoryListBeen(ArrayList<RelativeHistoryListBean> relativeHistoryListBeen) {
        this.relativeHistoryListBeen = relativeHistoryListBeen;
    }
}
