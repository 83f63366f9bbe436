/*
 * Empty event that the messaging service posts on EventBus after showing a bulletin notification.
 */
package com.valtano.eventbus;

public class BulletinNewMsgEvent {
}
