/*
 * Checks on a background thread whether the cloud device list holds a device whose id matches a
 * given gid. The constructor starts a HandlerThread and posts one message, whose handler gets a
 * token and the list through ApiManager, parses it with ParseResult and calls report. report and
 * setTrackerExistCallback share the callback and pending fields under the object's lock, so the
 * result arrives whichever of the two happens first.
 */
package com.quaronex.smarttown.util;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.quaronex.smarttown.dataobject.DeviceInfo;
import com.quaronex.smarttown.server.ApiManager;
import com.quaronex.smarttown.server.ParseResult;
import com.quaronex.smarttown.server.object.CloudServerJson;

import java.util.ArrayList;

import org.json.JSONObject;

public class CheckTrackerManager
{
    /**
     * These are the status codes passed to onTrackerExist; only EXIST carries a meaningful
     * position, because ERROR and NO_EXIST always pass 0.
     */
    public class Status
    {
        public static final int ERROR = 0;
        public static final int EXIST = 1;
        public static final int NO_EXIST = 2;
    }
    
    private Context mContext;
    private ArrayList<DeviceInfo> deviceInfoArray;
    private int devicePos;
    private ApiManager apiManager;
    private String deviceGid;
    private TrackerExistCallback callback;
    
    /**
     * These fields hold a result that arrived while no callback was set, until
     * setTrackerExistCallback delivers it.
     */
    private boolean hasPendingResult;
    private int pendingStatus;
    private int pendingPos;

    /**
     * Starts the lookup right away, so results arrive on apiThread, not on the thread that built
     * this object; a result found before the callback is set arrives when it is set.
     */
    public CheckTrackerManager(Context context, String gid)
    {
        this.mContext = context;
        this.deviceGid = gid;
        this.apiManager = new ApiManager(context);
        
        final HandlerThread apiThread = new HandlerThread("apiThread");
        apiThread.start();
        Handler apiHandler = new Handler(apiThread.getLooper(), new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                switch (msg.what)
                {
                // This is the only message code handled, and the constructor posts it once.
                case 8:
                    boolean hasTrackerExist = false;
                    String smarttownToken = apiManager.getToken();
                    CloudServerJson cJson = apiManager.getDeviceList(smarttownToken);

                    if (null != cJson)
                    {
                    	deviceInfoArray = ParseResult.parseDeviceInfoReturn(mContext, (JSONObject) cJson.getJsonObj());
                        // The loop has no break, so when several devices match, the last one wins:
                        // ids A, B, b checked against gid B give position 2.
                        for (int i = 0; i < deviceInfoArray.size(); i++)
                        {
                            if (deviceInfoArray.get(i).getDeviceId().equalsIgnoreCase(deviceGid))
                            {
                                hasTrackerExist = true;
                                devicePos = i;
                            }
                        }

                        if (hasTrackerExist)
                        {
                            report(Status.EXIST, devicePos);
                        }
                        else
                        {
                            report(Status.NO_EXIST, 0);
                        }
                    }
                    else
                    {
                        report(Status.ERROR, 0);
                    }
                    // Stops the thread after the single lookup, so each instance checks only once;
                    // create a new instance to check again.
                    apiThread.quit();
                    break;
                }
                return false;
            }
        });

        // fetch the device list on the worker thread
        apiHandler.sendEmptyMessage(8);
    }
    
    public synchronized void setTrackerExistCallback(TrackerExistCallback callback)
    {
        this.callback = callback;
        if (hasPendingResult && callback != null)
        {
            hasPendingResult = false;
            // A stored result delivered here runs on the caller's thread, whereas report runs the
            // callback on apiThread.
            callback.onTrackerExist(pendingStatus, pendingPos);
        }
    }

    private synchronized void report(int status, int position)
    {
        if (callback != null)
        {
            callback.onTrackerExist(status, position);
        }
        else
        {
            hasPendingResult = true;
            pendingStatus = status;
            pendingPos = position;
        }
    }

    public interface TrackerExistCallback
    {
        void onTrackerExist(int status, int devicePosition);
    }
}
