/*
 * Carries a position set by the constructor, plus a device list and a history record that stay
 * null until a sender assigns those public fields.
 */
package com.valtano.eventbus;

import com.quaronex.smarttown.dataobject.DeviceInfo;
import com.quaronex.smarttown.dataobject.HistoryInfo;

import java.util.ArrayList;

public class SettingMarkerEvent {

    public int pos;

    public ArrayList<DeviceInfo> deviceInfoList;

    public HistoryInfo mHistoryInfo;

    public SettingMarkerEvent(int pos){
        this.pos = pos;
    }
}
