/*
 * Callback reporting whether fetching the messaging registration token succeeded or failed.
 */
package com.dorvemex.pbscard.ext.firebase;

public interface FetchTokenListener {
    public void onSuccess();
    public void onError(String error);
}
