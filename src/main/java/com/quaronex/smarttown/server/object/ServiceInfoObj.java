/*
 * Groups an update time, a document type, an AccountObj and a ProfileObj into one Serializable
 * record. Both nested types also implement Serializable, which Java serialization requires for
 * these fields.
 */
package com.quaronex.smarttown.server.object;

import java.io.Serializable;

public class ServiceInfoObj implements Serializable
{
    private String update_time;
    private AccountObj account;
    private String doc_type;
    private ProfileObj profile;
    
    
    public ServiceInfoObj()
    {
        
    }

    public String getUpdate_time()
    {
        return update_time;
    }

    public void setUpdate_time(String update_time)
    {
        this.update_time = update_time;
    }

    /**
     * Returns null until setAccount is called; the empty-string defaults belong to AccountObj's
     * own getters, not to this reference.
     */
    public AccountObj getAccount()
    {
        return account;
    }

    public void setAccount(AccountObj account)
    {
        this.account = account;
    }

    public String getDoc_type()
    {
        return doc_type;
    }

    public void setDoc_type(String doc_type)
    {
        this.doc_type = doc_type;
    }

    public ProfileObj getProfile()
    {
        return profile;
    }

    public void setProfile(ProfileObj profile)
    {
        this.profile = profile;
    }
    
          
}
