/*
 * Bundles a failure flag with an error code string and an exception string, all public fields set
 * together by the one constructor.
 */
package com.valtano.eventbus;

public class CloudApiFinishEvent {

    public boolean isFail;

    public String errorCode;

    public String exception;

    public CloudApiFinishEvent(boolean isFail, String errorCode, String exception) {
        this.isFail = isFail;
        this.errorCode = errorCode;
        this.exception = exception;
    }

}
