/*
 * Receives the loader's log lines and percentage progress, tagged by phase.
 */
package com.weltezo.flasher.core;

public interface Listener {
    void log(String line);
    void progress(String pfx, int pct);
}
