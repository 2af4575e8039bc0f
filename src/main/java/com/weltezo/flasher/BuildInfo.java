package com.weltezo.flasher;

final class BuildInfo {
    /**
     * Sent as the version in the User-Agent of app update downloads.
     */
    static final String VER = "1.1.0";
}
