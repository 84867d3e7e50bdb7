/*
 * Declares seven constants that name the flash trigger and test modes.
 */
package com.cybero.colorflashlight.alert.Utils;

public enum Feature
{
    SMS,
    CALL,
    NOTIFICATION,
    TEST,
    SMS_TEST,
    NON_STOP,
    SOS;
}
