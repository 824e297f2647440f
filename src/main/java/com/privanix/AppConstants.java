/*
 * Enum of four constants with no fields or behaviour.
 */
package com.privanix;

public enum AppConstants {
    PAID,
    PLAY_FREE, AMAZON_FREE, FET_PAID
}
