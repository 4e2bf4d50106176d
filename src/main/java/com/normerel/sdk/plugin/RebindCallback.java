package com.normerel.sdk.plugin;

/**
 * Single no-argument notification, onRebind.
 */
interface RebindCallback {
    void onRebind();
}
