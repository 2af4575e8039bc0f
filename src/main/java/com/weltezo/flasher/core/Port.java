package com.weltezo.flasher.core;

/** Serial link to a board, as the loaders use it. */
public interface Port {
    void write(byte[] data) throws Exception;
    /** Count of bytes read into buf, 0 on timeout. */
    int read(byte[] buf, int timeoutMs) throws Exception;
    void setDtr(boolean on) throws Exception;
    void setRts(boolean on) throws Exception;
    void setLines(boolean dtr, boolean rts) throws Exception;
    void setBaud(int baud) throws Exception;
    void purgeInput() throws Exception;
    String debugRx();
}
