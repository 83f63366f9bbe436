/*
 * Caches a UserBean per device model in the Reservoir key-value store and publishes beans to the
 * shared GlobalVariables instance. getCache reads the entry for a model asynchronously, and
 * doUpdateUserBean takes a bean from the cloud; both paths meet in updateWifiBean, which sets the
 * global bean and posts a CloudApiFinishEvent on the default EventBus. Writing, deleting and
 * clearing entries are asynchronous too, and their results are only logged.
 */
package com.quaronex.smarttown.dataobject.cache;

import android.content.Context;
import android.util.Log;

import com.anupcowkur.reservoir.Reservoir;
import com.anupcowkur.reservoir.ReservoirClearCallback;
import com.anupcowkur.reservoir.ReservoirDeleteCallback;
import com.anupcowkur.reservoir.ReservoirGetCallback;
import com.anupcowkur.reservoir.ReservoirPutCallback;
import com.quaronex.smarttown.GlobalVariables;
import com.quaronex.smarttown.dataobject.UserBean;
import com.valtano.eventbus.CloudApiFinishEvent;

import de.greenrobot.event.EventBus;

public class CacheImpl implements CacheListener {

	private final String TAG = this.getClass().getSimpleName();
	private Context mContext;

    /**
     * Tells updateWifiBean where the bean came from; only FromCache applies the non-empty device
     * list check.
     */
    private enum UpdateType {
        FromCache,
        FromCloud
    }

	public CacheImpl(Context context) {
		mContext = context;
	}


	@Override
	public void doUpdateUserBean(UserBean userBean) {
		// Cloud data skips the emptiness check, so even a bean with no devices is passed to
		// setUserBean and the finish event is still posted.
		updateWifiBean(UpdateType.FromCloud, userBean);
	}

	@Override
	public void getCache(final Context mContext, final String devModel) {
		// On success the cached bean goes through updateWifiBean; on failure only the stack trace
		// is printed and no event is posted, so subscribers hear nothing.
		Reservoir.getAsync(devModel, UserBean.class,
						new ReservoirGetCallback<UserBean>() {
							@Override
							public void onSuccess(UserBean wifiObj) {
                                updateWifiBean(UpdateType.FromCache, wifiObj);
							}
							@Override
							public void onFailure(Exception e) {
								e.printStackTrace();
							}
						});

	}

	@Override
	public void doUpdateCache(final String devModel, UserBean wifiObj) {
			// The outcome is only logged, so a caller cannot tell from this method whether the
			// write succeeded.
			Reservoir.putAsync(devModel, wifiObj, new ReservoirPutCallback() {
				@Override
				public void onSuccess() {
					Log.d(TAG, "update cache onSuccess = " + devModel);
				}
				@Override
				public void onFailure(Exception e) {
					Log.d(TAG , "update cache onFailure = " + devModel);
				}
			});
	}

	@Override
	public void doClearCache() {
        // The try only catches exceptions thrown while starting the clear; failures during the
        // clear arrive in onFailure instead.
        try {
            Reservoir.clearAsync(new ReservoirClearCallback() {
                @Override
                public void onSuccess() {
                    Log.d(TAG , "clear all cache onSuccess = ");
                }

                @Override
                public void onFailure(Exception e) {
                    Log.d(TAG , "clear all cache onFailure");
                }
            });
        } catch (Exception e) {
            Log.d(TAG, "doClearALLDropAPInfoCache exception = " + e.toString());
        }
	}

    @Override
    public void doClearSingleCache(final String devModel) {
        // Removes only the entry keyed by devModel, leaving the cached beans of other device
        // models in place.
        Reservoir.deleteAsync(devModel, new ReservoirDeleteCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG , "delete cache onSuccess = " + devModel);
            }

            @Override
            public void onFailure(Exception e) {
                Log.d(TAG , "delete cache onFailure = " + devModel);
            }
        });
    }

    /**
     * synchronized so a cache callback and a cloud update cannot interleave their setUserBean and
     * event post on this instance.
     */
    private synchronized void updateWifiBean(UpdateType t, UserBean wifiObj){
        switch (t) {
            case FromCache:
                Log.d(TAG, "cache Type : FromCache " + " ,  devModel : " + GlobalVariables.getInstance().getCurrentDeviceType());
                // A cached bean with no devices is ignored and no event is posted; a null bean or
                // null device list here would throw.
                if(wifiObj.getDeviceInfoArrayList().size() > 0) {
                    GlobalVariables.getInstance().setUserBean(wifiObj);
                    // Posts the same event, with false and empty strings, as the cloud path, so
                    // subscribers cannot tell which source filled the bean.
                    EventBus.getDefault().post(new CloudApiFinishEvent(false, "", ""));
                }
                break;
            case FromCloud:
                Log.d(TAG, "Catch Type : FromCloud " + " ,  devModel : " + GlobalVariables.getInstance().getCurrentDeviceType());
                GlobalVariables.getInstance().setUserBean(wifiObj);
                EventBus.getDefault().post(new CloudApiFinishEvent(false, "", ""));
                break;
        }

    }
}
