/*
 * Carries one read flag, fixed by the constructor and exposed only through isRead().
 */
package com.valtano.eventbus;

public class NewNotifyReadChangeEvent {

    private boolean isRead = false;

    public NewNotifyReadChangeEvent(boolean isRead) {
        this.isRead = isRead;
    }

    public boolean isRead(){
        return isRead;
    }

}
