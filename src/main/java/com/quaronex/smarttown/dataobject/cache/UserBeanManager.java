/*
 * Forwards each call, one to one, to the CacheListener given at construction and adds no logic of
 * its own. CacheListener is package-private, so code outside this package cannot name the type it
 * passes in.
 */
package com.quaronex.smarttown.dataobject.cache;

import android.content.Context;

import com.quaronex.smarttown.dataobject.UserBean;

public class UserBeanManager {

	private final String TAG = this.getClass().getSimpleName();
	private CacheListener mCacheListener;
	private CacheImpl mCacheImpl;

	/**
	 * The context is not kept; a null listener makes every later call throw.
	 */
	public UserBeanManager(Context context, CacheListener mListener) {
		mCacheListener = mListener;
	}

	public void updateUserBean(UserBean obj) {
		mCacheListener.doUpdateUserBean(obj);
	}

	public void getCache(Context context, String devModel) {
		mCacheListener.getCache(context, devModel);
	}

	public void updateCache(String devModel, UserBean wifiObj) {
		mCacheListener.doUpdateCache(devModel, wifiObj);
	}

	public void clearCache() {
		mCacheListener.doClearCache();
	}

    public void clearSingleCache(String devModel){
        mCacheListener.doClearSingleCache(devModel);
    }
}
