/*
 * Carries one public name string given at construction, unchecked for null.
 */
package com.valtano.eventbus;

public class SettingNameEvent {

    public String name;

    public SettingNameEvent(String name) {
        this.name = name;
    }
}
