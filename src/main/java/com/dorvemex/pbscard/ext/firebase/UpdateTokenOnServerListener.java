/*
 * Callback for the server registration outcome: success, non-200 response message, or failure
 * text.
 */
package com.dorvemex.pbscard.ext.firebase;

public interface UpdateTokenOnServerListener {

    public void onResponseSuccess();

    public void onResponseError(String errorMessage);

    public void onFailure(String errorMessage);
}
