package com.normerel.sdk.draw.callback;

/**
 * Notifies the outside world about any back press.
 *  */

public interface BackCallback {

    /**
     * Implementations react to a back press; no details of the press are passed.
     */
    void backPress();

}
