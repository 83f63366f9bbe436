/*
 * Empty class with no fields, so only its type carries meaning.
 */
package com.valtano.eventbus;

public class BindingFlowNotCompletedEvent {
}
