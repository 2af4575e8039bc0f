/*
 * Checked exception for flashing failures, flagged when the bootloader never answered.
 */
package com.weltezo.flasher.core;

public class FlashException extends Exception {
  public final boolean noAnswer; // no answer from the bootloader
  public FlashException(String m) { this(m, false); }
  public FlashException(String m, boolean noAnswer) { super(m); this.noAnswer = noAnswer; }
}
