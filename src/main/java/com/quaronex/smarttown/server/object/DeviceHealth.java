/*
 * Carries one device's id, health value and last result time, all as strings, which Gson reads
 * from or writes to JSON.
 */
package com.quaronex.smarttown.server.object;

import com.google.gson.annotations.SerializedName;

public class DeviceHealth 
{
	/**
	 * SerializedName ties each field to its snake_case JSON key, so renaming a Java field leaves
	 * the JSON unchanged.
	 */
	@SerializedName("device_id")
	private String deviceId;

	@SerializedName("health")
	private String health;
	
	@SerializedName("last_result_time")
	private String lastResultTime;

	public String getDeviceId() 
	{
		return deviceId;
	}

	public void setDeviceId(String deviceId) 
	{
		this.deviceId = deviceId;
	}

	public String getHealth() 
	{
		return health;
	}

	public void setHealth(String health) 
	{
		this.health = health;
	}

	public String getLastResultTime() 
	{
		return lastResultTime;
	}

	public void setLastResultTime(String lastResultTime) 
	{
		this.lastResultTime = lastResultTime;
	}

	
}
