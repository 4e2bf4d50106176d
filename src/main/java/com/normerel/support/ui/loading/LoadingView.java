package com.normerel.support.ui.loading;

/**
 * A View to present a progress indicator with cancel option
 */
public interface LoadingView {

    /**
     * Toggles the state of the 'Cancel' option view
     *
     * @param enable true to make a 'Cancel' clickable, false otherwise
     */
    void cancelEnabled(boolean enable);

    /**
     * Presents loading indicator from view layer
     */
    void showLoadingIndicator();

    /**
     * Hides loading indicator
     */
    void hideLoadingIndicator();
}
