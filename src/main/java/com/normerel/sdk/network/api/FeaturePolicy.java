/*
 * Holds a session's feature flags: chat and remote control as nullable Booleans, a file-transfer
 * policy string, and a remote-control compatibility state. The setters are package-private, so
 * only code in this package fills them. File-transfer checks accept "full", "push" and "pull";
 * compatibility is recomputed by checkRemoteControlCompatibility and read back by
 * isRemoteControlCompatible.
 */
package com.normerel.sdk.network.api;

public class FeaturePolicy {

    private Boolean mFeatureChat;

    private Boolean mFeatureRc;

    private String mFileTransfer;

    private String mRemoteControlCompatibility = "incompatible";

    void setFeatureChat(Boolean featureChat) {
        mFeatureChat = featureChat;
    }

    void setFeatureRc(Boolean featureRc) {
        mFeatureRc = featureRc;
    }

    /**
     * Resets to "incompatible", then picks "installed" or "compatible" by isPackageInstalled when
     * the version is non-null and not "incompatible". Example: (false, "2") gives "compatible" and
     * returns true.
     */
    public boolean checkRemoteControlCompatibility(boolean isPackageInstalled, String accessibilityServiceVersion) {
        mRemoteControlCompatibility = "incompatible";
        if (accessibilityServiceVersion != null && !accessibilityServiceVersion.equals("incompatible")) {
            if (isPackageInstalled) {
                mRemoteControlCompatibility = "installed";
            } else {
                mRemoteControlCompatibility = "compatible";
            }
        }
        return isRemoteControlCompatible();
    }

    /**
     * Returns null, not false, until setFeatureChat has run; the same holds for
     * featureRemoteControlEnabled.
     */
    public Boolean featureChatEnabled() {
        return mFeatureChat;
    }

    public boolean featureFilePullEnabled() {
        return (mFileTransfer != null) && (mFileTransfer.equals("full") || mFileTransfer.equals("pull"));
    }

    public boolean featureFilePushEnabled() {
        return (mFileTransfer != null) && (mFileTransfer.equals("full") || mFileTransfer.equals("push"));
    }

    public boolean featureFileTransferEnabled() {
        return (mFileTransfer != null) && (mFileTransfer.equals("full") || mFileTransfer.equals("push") || mFileTransfer.equals("pull"));
    }

    public Boolean featureRemoteControlEnabled() {
        return mFeatureRc;
    }

    public String getFileTransferPolicy() {
        return mFileTransfer;
    }

    public String getRemoteControlCompatibility() {
        return mRemoteControlCompatibility;
    }

    public boolean isRemoteControlCompatible() {
        if (mRemoteControlCompatibility == null) return false;
        return mRemoteControlCompatibility.equals("compatible") || mRemoteControlCompatibility.equals("installed");
    }

    void setFileTransfer(String fileTransfer) {
        mFileTransfer = fileTransfer;
    }
}
