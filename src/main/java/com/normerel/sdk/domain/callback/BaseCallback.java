package com.normerel.sdk.domain.callback;

/**
 * Basic callback with success and failure self explanatory methods.
 */
public interface BaseCallback {
    void onSuccess();
    /**
     * Failure is reported as a message rather than an exception.
     */
    void onFailure(String errorMessage);
}
