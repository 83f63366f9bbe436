/*
 * Process-wide singleton holding user, device-type and static geographic data, persisted by Java
 * serialization to a private app file. GlobalValue.onCreate calls LoadFromFile, which replaces the
 * singleton with the deserialized object, and GlobalValue saves it with SaveToFile whenever an
 * activity saves instance state. Loading swaps mInstance rather than filling in the current
 * object, so callers should fetch getInstance() again after a load instead of keeping an earlier
 * reference.
 */
package com.quaronex.smarttown;

import android.app.Application;
import android.util.Log;

import com.quaronex.smarttown.dataobject.UserBean;
import com.quaronex.smarttown.server.databean.StaticGeoInfoBean;
import com.quaronex.smarttown.server.databean.StaticGeoInfoListBean;
import com.quaronex.smarttown.server.databean.UserInfoBean;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * No serialVersionUID is declared, so one is computed from the class shape. Changing the fields
 * makes older saved files fail to read with an IOException, which GlobalValue handles by
 * restarting at WelcomeActivity.
 */
public class GlobalVariables implements Serializable{
    private String mCurrentDeviceType;
    /**
     * Static, so it is not serialized; the stored file holds only the instance fields.
     */
    private static GlobalVariables mInstance = null;
    /**
     * The same name is used for both load and save, so after a change, loads no longer find files
     * written under the old name.
     */
    private final String fileName="SmartTownSetting1";
    private boolean mTownshipModified;

    private UserBean userBean;
    private UserInfoBean userInfoBean;
    private StaticGeoInfoBean staticGeoInfoBean;
    private StaticGeoInfoListBean staticGeoInfoListBean;

    public GlobalVariables(){}

    public static GlobalVariables getInstance(){
        // Creates an empty instance on first call; LoadFromFile may later replace it.
        if(mInstance == null){
            mInstance = new GlobalVariables();
        }
        return mInstance;
    }

    public void LoadFromFile(Application context) throws IOException, ClassNotFoundException {
        ObjectInputStream is = null;
        FileInputStream fin = null;
        long start = System.currentTimeMillis();
        try {
            // A missing file, as on first launch, returns normally and keeps the current instance.
            fin = context.openFileInput(fileName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        try {
            is = new ObjectInputStream(fin);
            // Assigns the static singleton, not this, so the object this method was called on
            // keeps its old values.
            mInstance = (GlobalVariables) is.readObject();
        } finally {
            if (is != null) is.close();
            fin.close();
        }
        long end = System.currentTimeMillis();
        Log.d(this.getClass().getName(),"Performance Load Time:" + String.valueOf(end - start));
    }

    public void SaveToFile(Application context) throws IOException {
        long start = System.currentTimeMillis();
        FileOutputStream fout = context.openFileOutput(fileName, context.MODE_PRIVATE);
        ObjectOutputStream os = new ObjectOutputStream(fout);
        // Writes this object, so it should be called on the current singleton. Every non-null
        // field's type must be Serializable, or writeObject throws.
        os.writeObject(this);
        os.close();
        fout.close();
        long end = System.currentTimeMillis();
        Log.d(this.getClass().getName(),"Performance Save Time:" + String.valueOf(end - start));
    }

    public String getCurrentDeviceType() {
        return mCurrentDeviceType;
    }

    public void setCurrentDeviceType(String deviceType) {
        mCurrentDeviceType = deviceType;
    }

    public UserBean getUserBean() {
        return userBean;
    }

    public void setUserBean(UserBean userBean) {
        this.userBean = userBean;
    }

    public UserInfoBean getUserInfoBean() {
        return userInfoBean;
    }

    public void setUserInfoBean(UserInfoBean userInfoBean) {
        this.userInfoBean = userInfoBean;
    }

    public void setTownshipModified(boolean modified){
        mTownshipModified=modified;
    }

    public boolean getTownshipModified(){
        return mTownshipModified;
    }

    public StaticGeoInfoBean getStaticGeoInfoBean() {
        return staticGeoInfoBean;
    }

    public void setStaticGeoInfoBean(StaticGeoInfoBean staticGeoInfoBean) {
        this.staticGeoInfoBean = staticGeoInfoBean;
    }

    public StaticGeoInfoListBean getStaticGeoInfoListBean() {
        return staticGeoInfoListBean;
    }

    public void setStaticGeoInfoListBean(StaticGeoInfoListBean staticGeoInfoListBean) {
        this.staticGeoInfoListBean = staticGeoInfoListBean;
    }
}
