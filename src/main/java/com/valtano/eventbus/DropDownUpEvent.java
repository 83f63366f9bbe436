/*
 * Carries one public boolean, isFullMap, given at construction.
 */
package com.valtano.eventbus;

public class DropDownUpEvent {

    public boolean isFullMap;

    public DropDownUpEvent(boolean isFullMap) {
        this.isFullMap = isFullMap;
    }


}
