/*
 * Holds an account's id, uid, password, MAC and gid strings plus a UserInfoBean as a Serializable
 * value whose getters never return null.
 */
package com.quaronex.smarttown.server.object;

import com.quaronex.smarttown.server.databean.UserInfoBean;

import java.io.Serializable;

public class AccountObj implements Serializable
{
	/**
	 * Every string getter returns this empty string while its field is still null, so callers can
	 * compare or concatenate without null checks.
	 */
	private String DEFAULT_STRING = "";

    private String id;
    private String uid;
    private String pwd;
    private String mac;
    private String gid;
    private UserInfoBean about;
    
    public AccountObj()
    {
        
    }
    
    
    public String getId()
    {
        return id == null ? DEFAULT_STRING : id;
    }
    
    public void setId(String id)
    {
        this.id = id;
    }
    
    public String getUid()
    {
        return uid == null ? DEFAULT_STRING : uid;
    }
    
    public void setUid(String uid)
    {
        this.uid = uid;
    }
    
    public String getPwd()
    {
        return pwd == null ? DEFAULT_STRING : pwd;
    }
    
    public void setPwd(String pwd)
    {
        this.pwd = pwd;
    }
    
    public String getMac()
    {
        return mac == null ? DEFAULT_STRING : mac;
    }
    
    public void setMac(String mac)
    {
        this.mac = mac;
    }
    
    public String getGid()
    {
        return gid == null ? DEFAULT_STRING : gid;
    }
    
    public void setGid(String gid)
    {
        this.gid = gid;
    }
    
    public UserInfoBean getAbout()
    {
        // When the field is null, each call returns a new UserInfoBean without storing it, so
        // edits made to that returned object are lost.
        return about == null ? new UserInfoBean() : about ;
    }
    
    public void setAbout(UserInfoBean about)
    {
        this.about = about;
    }
    
}
