/*
 * Enum of two constants with no fields or behaviour.
 */
package com.privanix;

public enum AppFlavor {
   KITTY_GARDEN, STICKER
}
