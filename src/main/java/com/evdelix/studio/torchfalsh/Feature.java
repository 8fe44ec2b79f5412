/*
 * Names the flash triggers; CALL.name() is passed when starting the blink service.
 */
package com.evdelix.studio.torchfalsh;

public enum  Feature {

    SMS, CALL, NOTIFICATION, TEST, SMS_TEST, NON_STOP, SOS
}
