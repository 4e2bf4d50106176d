/*
 * Receives installed-package details one at a time with a float progress figure, then a single
 * completion signal with no data.
 */
package com.normerel.sdk.domain.callback.deviceinfo;

import com.normerel.sdk.domain.entity.deviceinfo.PackageInformation;

public interface PackageProgressInfoCallback {
   void onNewPackageInfo(PackageInformation packageInformation, float progress);

   void onComplete();
}
