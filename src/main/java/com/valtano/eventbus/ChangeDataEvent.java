/*
 * Carries one public, mutable int position given at construction.
 */
package com.valtano.eventbus;

public class ChangeDataEvent {

    public int pos;


    public ChangeDataEvent(int pos) {
        this.pos = pos;


    }


}
