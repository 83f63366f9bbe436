package com.quaronex.smarttown.server.object;

import com.google.gson.annotations.SerializedName;

/**
 * Owner name of one device, as returned by the owner lookup. Gson element; the name is null when
 * owner_name is absent.
 */
public class DeviceOwner
{
	@SerializedName("owner_name")
	private String ownerName;

	public DeviceOwner()
	{

	}

	public String getOwnerName() 
	{
		return ownerName;
	}
}
