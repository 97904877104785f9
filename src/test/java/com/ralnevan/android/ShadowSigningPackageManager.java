package com.ralnevan.android;

import android.app.ApplicationPackageManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Global shadow (robolectric.properties). Robolectric's checkSignatures(uid, uid) answers MATCH for any two uids;
 * here, as on a device, two uids are compared by the signatures of their packages (setPackagesForUid,
 * PackageInfo.signatures). One uid is one app and matches itself. A test may make every package count as installed,
 * as on a tampered device whose rooting tools are installed (everyPackageInstalled).
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowSigningPackageManager extends ShadowApplicationPackageManager {
  @Implementation
  @Override
  protected int checkSignatures(int uid1, int uid2) {
    if (uid1 == uid2) {
      return PackageManager.SIGNATURE_MATCH;
    }
    String[] first = getPackagesForUid(uid1);
    String[] second = getPackagesForUid(uid2);
    return first == null || second == null ? PackageManager.SIGNATURE_UNKNOWN_PACKAGE
        : checkSignatures(first[0], second[0]);
  }

  public static boolean everyPackageInstalled;

  @Implementation
  @Override
  protected ApplicationInfo getApplicationInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
    if (!everyPackageInstalled) {
      return super.getApplicationInfo(packageName, flags);
    }
    ApplicationInfo info = new ApplicationInfo();
    info.packageName = packageName;
    return info;
  }
}
