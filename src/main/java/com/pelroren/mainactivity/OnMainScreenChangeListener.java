/*
 * Callbacks letting a main screen set device position, paging and avatars.
 */
package com.pelroren.mainactivity;

public interface OnMainScreenChangeListener {

    void setDeviceIdPos(int deviceIdPos);
    void setPagingEnabled(boolean paging);
    void setAvatar(int ret);
    void setDefaultAvatar(int userId);
}
