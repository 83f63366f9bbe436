/*
 * Carries one read flag, fixed by the constructor and exposed only through isRead().
 */
package com.valtano.eventbus;

public class BulletinReadChangeEvent {

    private boolean isRead = false;

    public BulletinReadChangeEvent(boolean isRead) {
        this.isRead = isRead;
    }

    public boolean isRead(){
        return isRead;
    }
}
