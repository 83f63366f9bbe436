/*
 * Pairs a device MAC string with a user count, which Gson maps to the device_mac and user_number
 * keys.
 */
package com.quaronex.smarttown.server.object;

import com.google.gson.annotations.SerializedName;

public class DeviceUserNumber
{
	@SerializedName("device_mac")
	private String deviceMac;
	
	/**
	 * This is a primitive, so JSON without user_number leaves it at 0, not null.
	 */
	@SerializedName("user_number")
	private int userNumber;
	
	public DeviceUserNumber()
	{

	}

	public String getDeviceMac() 
	{
		return deviceMac;
	}

	public void setDeviceMac(String deviceMac) 
	{
		this.deviceMac = deviceMac;
	}

	public int getUserNumber() 
	{
		return userNumber;
	}

	public void setUserNumber(int number) 
	{
		userNumber = number;
	}
}
