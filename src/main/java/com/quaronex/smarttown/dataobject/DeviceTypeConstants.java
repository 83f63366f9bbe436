/*
 * Supplies fixed lists of selectable device types for each ClassType. createDeviceTypes maps a
 * class to one of three lists; each list is built on its first request and cached in a static
 * field, and pairs a type id string with an Android string resource for its label. DeviceTypeItem
 * is Parcelable, so an item and its nested child items can travel in a Parcel; writeToParcel and
 * the private Parcel constructor must handle the same fields in the same order. The cached lists
 * are returned as they are, so a caller that modifies one changes it for every later caller.
 */
package com.quaronex.smarttown.dataobject;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.StringRes;

import com.quaronex.smarttown.R;

import java.util.ArrayList;
import java.util.Arrays;

public class DeviceTypeConstants {
    public final static String MODE_IS_ALL_KEY = "all";
    /**
     * Each cache stays null until its getter first runs, then holds that same list object from
     * then on.
     */
    private static ArrayList<DeviceTypeItem> trackTypeList = null;
    private static ArrayList<DeviceTypeItem> environmentTypeList = null;
    private static ArrayList<DeviceTypeItem> safeHomeTypeList = null;

    public enum ClassType {
        TRACKER,
        HOME,
        PM25
    }

    /**
     * A null classType yields a fresh empty list, while each enum constant returns its shared
     * cached list. For example, HOME returns the 14-item list that starts with "home". The default
     * branch keeps deviceTypeItems definitely assigned for the compiler and covers any constant
     * that is not matched above.
     */
    public static ArrayList<DeviceTypeItem> createDeviceTypes(ClassType classType) {
        ArrayList<DeviceTypeItem> deviceTypeItems;
        if(classType == null) deviceTypeItems = new ArrayList<>();
        else {
            switch (classType) {
                case TRACKER:
                    deviceTypeItems = getTrackerTypes();
                    break;
                case HOME:
                    deviceTypeItems = getSafetyTrackerType();
                    break;
                case PM25:
                    deviceTypeItems = getEnvironmentTrackerType();
                    break;
                default:
                    deviceTypeItems = new ArrayList<>();
            }
        }
        return deviceTypeItems;
    }

    //ID, StringRes
    public static class DeviceTypeItem implements Parcelable {
        /**
         * typeId is the id string, for example "pet". NameStrId is a string resource id for the
         * label, which the caller resolves against resources.
         */
        private String typeId;
        @StringRes
        private int NameStrId;
        /**
         * listItems starts as an empty list, so items built with the two-argument constructor
         * write an empty child array. The three-argument constructor stores the given list as is;
         * a null list there would make writeToParcel fail on listItems.toArray.
         */
        private ArrayList<DeviceTypeItem> listItems =new ArrayList<>();

        public String getTypeId() {
            return typeId;
        }
        @StringRes
        public int getNameStrId() {
            return NameStrId;
        }
        /**
         * Returns the item's own list, not a copy.
         */
        public ArrayList<DeviceTypeItem> getListItems() {
            return listItems;
        }


        /**
         * Reads in the order writeToParcel wrote: the string, then the int, then the child array.
         * readParcelableArray gives a Parcelable[], which is copied into a DeviceTypeItem[] and
         * wrapped in a new ArrayList so the list can be changed. An item with no children writes a
         * zero-length array and reads back an empty list.
         */
        private DeviceTypeItem(Parcel in) {
            typeId= in.readString();
            NameStrId =in.readInt();
            Parcelable[] pars = in.readParcelableArray(DeviceTypeItem.class.getClassLoader());
            listItems = new ArrayList<>(Arrays.asList(Arrays.asList(pars).toArray(new DeviceTypeItem[pars.length])));
        }
        public DeviceTypeItem(String typeId, @StringRes int name){
            this.typeId =typeId;
            this.NameStrId =name;
        }

        public DeviceTypeItem(String typeId, @StringRes int name, ArrayList<DeviceTypeItem> items){
            this.typeId =typeId;
            this.NameStrId =name;
            this.listItems =items;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(typeId);
            dest.writeInt(NameStrId);
            // Each child is written through its own writeToParcel, so nested children at any depth
            // are included.
            dest.writeParcelableArray(listItems.toArray(new DeviceTypeItem[listItems.size()]), flags);
        }

        @Override
        public int describeContents() {
            // Returns 0 because an item holds only strings, ints and nested items, with no file
            // descriptors.
            return 0;
        }

        /**
         * Android looks up this public static CREATOR field to rebuild items and arrays of them
         * from a Parcel.
         */
        public static final Creator<DeviceTypeItem> CREATOR = new Creator<DeviceTypeItem>() {
            @Override
            public DeviceTypeItem createFromParcel(Parcel in) {
                return new DeviceTypeItem(in);
            }

            @Override
            public DeviceTypeItem[] newArray(int size) {
                return new DeviceTypeItem[size];
            }
        };
    }


    /**
     * Builds the four tracker types once; later calls return the same list without rebuilding it.
     */
    public static ArrayList<DeviceTypeItem> getTrackerTypes(){
        if(trackTypeList==null) {
            trackTypeList = new ArrayList<>();
            trackTypeList.add(new DeviceTypeItem("mankind", R.string.person));
            trackTypeList.add(new DeviceTypeItem("pet", R.string.pet));
            trackTypeList.add(new DeviceTypeItem("property", R.string.asset));
            trackTypeList.add(new DeviceTypeItem("other", R.string.other));
        }
        return trackTypeList;
    }

    /**
     * Builds the four environment types once, ending with "other".
     */
    public static ArrayList<DeviceTypeItem> getEnvironmentTrackerType(){
        if(environmentTypeList==null) {
            environmentTypeList = new ArrayList<>();
            environmentTypeList.add(new DeviceTypeItem("pm25", R.string.pm25));
            environmentTypeList.add(new DeviceTypeItem("menhold", R.string.menholdDetector));
            environmentTypeList.add(new DeviceTypeItem("debris", R.string.debrisDetector));
            environmentTypeList.add(new DeviceTypeItem("other", R.string.other));
        }
        return environmentTypeList;
    }

    /**
     * Builds the 14 home-safety types once: three PIR variants, ten detector entries with ids
     * "fake1" to "fake10", and "other" last.
     */
    public static ArrayList<DeviceTypeItem> getSafetyTrackerType(){
        if(safeHomeTypeList==null) {
            safeHomeTypeList = new ArrayList<>();
            safeHomeTypeList.add(new DeviceTypeItem("home", R.string.PIRMotionDetectorHome));
            safeHomeTypeList.add(new DeviceTypeItem("care", R.string.PIRMotionDetectorCare));
            safeHomeTypeList.add(new DeviceTypeItem("security", R.string.PIRMotionDetectorSecurity));
            safeHomeTypeList.add(new DeviceTypeItem("fake1", R.string.videoDoorDetector));
            safeHomeTypeList.add(new DeviceTypeItem("fake2", R.string.doorSensor));
            safeHomeTypeList.add(new DeviceTypeItem("fake3", R.string.PM25Detector));
            safeHomeTypeList.add(new DeviceTypeItem("fake4", R.string.CH2ODetector));
            safeHomeTypeList.add(new DeviceTypeItem("fake5", R.string.CO2Detector));
            safeHomeTypeList.add(new DeviceTypeItem("fake6", R.string.smokeDetector));
            safeHomeTypeList.add(new DeviceTypeItem("fake7", R.string.CODetector));
            safeHomeTypeList.add(new DeviceTypeItem("fake8", R.string.gasDetector));
            safeHomeTypeList.add(new DeviceTypeItem("fake9", R.string.LPGDetector));
            safeHomeTypeList.add(new DeviceTypeItem("fake10", R.string.heaterDetector));
            safeHomeTypeList.add(new DeviceTypeItem("other", R.string.other));
        }
        return safeHomeTypeList;
    }
}
