/*
 * Carries one public device name string given at construction, unchecked for null.
 */
package com.valtano.eventbus;

public class ChangeDevNameEvent {

    public String devName;

    public ChangeDevNameEvent(String devName) {
        this.devName = devName;
    }
}
