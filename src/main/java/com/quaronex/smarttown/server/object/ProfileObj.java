/*
 * Holds MQTT connection settings (server, two port strings, client id) and topic names as a
 * Serializable value with plain accessors. Unlike AccountObj, its getters return null for anything
 * never set.
 */
package com.quaronex.smarttown.server.object;

import java.io.Serializable;

public class ProfileObj implements Serializable
{
	/**
	 * getDm_topic returns this array itself, and setDm_topic stores the caller's array, so
	 * changing its elements elsewhere also changes this profile.
	 */
	private String dm_topic[];
	private String system_notification_topic;
	private String topic;
	private String mqtt_server;
	/**
	 * The ports are kept as strings, so whoever opens a connection must convert them to numbers.
	 */
	private String mqtt_server_port;
	private String mqtt_server_sport;
	private String client_id;

	public ProfileObj()
	{
		
	}

	public String[] getDm_topic()
	{
		return dm_topic;
	}

	public void setDm_topic(String[] dm_topic)
	{
		this.dm_topic = dm_topic;
	}

	public String getSystem_notification_topic()
	{
		return system_notification_topic;
	}



	public void setSystem_notification_topic(String system_notification_topic)
	{
		this.system_notification_topic = system_notification_topic;
	}



	public String getTopic()
	{
		return topic;
	}



	public void setTopic(String topic)
	{
		this.topic = topic;
	}



	public String getMqtt_server()
	{
		return mqtt_server;
	}



	public void setMqtt_server(String mqtt_server)
	{
		this.mqtt_server = mqtt_server;
	}



	public String getMqtt_server_port()
	{
		return mqtt_server_port;
	}



	public void setMqtt_server_port(String mqtt_server_port)
	{
		this.mqtt_server_port = mqtt_server_port;
	}



	public String getClient_id()
	{
	    return client_id;
	}



	public void setClient_id(String client_id)
	{
	    this.client_id = client_id;
	}



	public String getMqtt_server_sport() 
	{
		return mqtt_server_sport;
	}



	public void setMqtt_server_sport(String mqtt_server_sport) 
	{
		this.mqtt_server_sport = mqtt_server_sport;
	}
}
