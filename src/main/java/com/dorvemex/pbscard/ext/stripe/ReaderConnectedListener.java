package com.dorvemex.pbscard.ext.stripe;

/**
 * Implementers are told when a reader connection has been established.
 */
public interface ReaderConnectedListener {
    /**
     * Called when the reader is connected
     */
    void onReaderConnected();
}
