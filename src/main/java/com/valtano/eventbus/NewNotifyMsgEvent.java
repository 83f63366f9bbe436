/*
 * Empty event that the messaging service posts on EventBus after showing a tracker notification.
 */
package com.valtano.eventbus;

public class NewNotifyMsgEvent {
}
