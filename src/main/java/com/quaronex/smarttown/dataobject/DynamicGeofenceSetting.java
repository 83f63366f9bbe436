/*
 * Groups the settings of one named geofence: a coordinate array, an integer radius, a list of
 * DeviceInfo records and one further DeviceInfo. Every value is stored and returned by reference,
 * with no checks.
 */
package com.quaronex.smarttown.dataobject;

import java.util.ArrayList;

public class DynamicGeofenceSetting {
	private String dynamicGeoName;
	/**
	 * The array starts as {0.0, 0.0}. getGpsLocation returns this same array, so writing into it
	 * changes the setting, and setGpsLocation accepts an array of any length, or null.
	 */
	private double[] gpsLocation = new double[2];
	private int gpsRadius;
	/**
	 * The device list and the slave device are both null until their setters are called.
	 */
	private ArrayList<DeviceInfo> clusterDeviceList;
	private DeviceInfo slaveDevInfo;

	public DynamicGeofenceSetting() {
		super();
	}


	public String getDynamicGeoName() {
		return dynamicGeoName;
	}


	public void setDynamicGeoName(String dynamicGeoName) {
		this.dynamicGeoName = dynamicGeoName;
	}


	public double[] getGpsLocation() {
		return gpsLocation;
	}


	public void setGpsLocation(double[] gpsLocation) {
		this.gpsLocation = gpsLocation;
	}


	public int getGpsRadius() {
		return gpsRadius;
	}


	public void setGpsRadius(int gpsRadius) {
		this.gpsRadius = gpsRadius;
	}


	public ArrayList<DeviceInfo> getClusterDeviceList() {
		return clusterDeviceList;
	}


	public void setClusterDeviceList(ArrayList<DeviceInfo> clusterDeviceList) {
		this.clusterDeviceList = clusterDeviceList;
	}


	public DeviceInfo getSlaveDevInfo() {
		return slaveDevInfo;
	}


	public void setSlaveDevInfo(DeviceInfo slaveDevInfo) {
		this.slaveDevInfo = slaveDevInfo;
	}

}
