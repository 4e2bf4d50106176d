package com.normerel.sdk.context;

import android.content.Context;

import com.normerel.sdk.presentation.ui.presenter.overlay.mainoverlay.callback.BackToAppCallback;

import org.jetbrains.annotations.NotNull;

public class SupportHelperInternal {
    private static SupportHelperInternal sHelperInternal;

    private ContextManager contextManager;

    private SupportHelperInternal() {
    }

    /**
     * Returns null until init has run.
     */
    @NotNull
    public static SupportHelperInternal getInstance() {
        return sHelperInternal;
    }

    /**
     * Creates the singleton once. Later calls only replace its ContextManager.
     */
    public static void init(ContextManager contextManager) {
        if (sHelperInternal == null) {
            sHelperInternal = new SupportHelperInternal();
        }
        sHelperInternal.contextManager = contextManager;
    }

    /**
     * The returned callback does nothing.
     */
    public BackToAppCallback getBackToAppCallback() {
        return () -> {

        };
    }

    public Context getContext() {
        // Delegates to the last resumed activity held by the ContextManager set in init.
        return contextManager.getContext();
    }
}
