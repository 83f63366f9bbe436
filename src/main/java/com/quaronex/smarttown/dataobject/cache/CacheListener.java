/*
 * Package-private contract for the cache operations that UserBeanManager forwards to; CacheImpl
 * implements it by keying stored beans by device model.
 */
package com.quaronex.smarttown.dataobject.cache;

import android.content.Context;

import com.quaronex.smarttown.dataobject.UserBean;

interface CacheListener {
	void doUpdateUserBean(UserBean userBean);
	void getCache(Context context, String devModel);
	void doUpdateCache(String devModel, UserBean wifiObj);
	void doClearCache();
    void doClearSingleCache(String devModel);
}
