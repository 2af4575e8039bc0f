package com.weltezo.flasher;

final class BuildInfo {
    /**
     * The app's version: sent in the User-Agents, shown in the footer and the update dialog, and
     * compared with the manifest's app build.
     */
    static final String VER = "1.1.0";
}
