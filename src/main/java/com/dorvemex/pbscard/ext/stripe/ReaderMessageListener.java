/*
 * Callback that is handed one ReaderMessage at a time.
 */
package com.dorvemex.pbscard.ext.stripe;

public interface ReaderMessageListener {
    public void onMessageReceived(final ReaderMessage readerMessage);
}
