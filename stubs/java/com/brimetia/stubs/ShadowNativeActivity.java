// Robolectric shadow of android.app.NativeActivity, the platform's loader for activities whose code
// lives in a native library. Robolectric has no shadow for it, and the real onCreate fails under
// Robolectric: it casts the class loader to dalvik.system.BaseDexClassLoader to find the library.
// This shadow loads the library named by the activity's android.app.lib_name meta-data with
// System.loadLibrary and runs Activity's own onCreate. NativeActivity's other native calls, which
// Robolectric has no shadow for, do nothing under Robolectric.
package com.brimetia.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {

  // ShadowActivity's own real-object field (realActivity) is typed Activity; this one is not
  // named the same so as not to hide it.
  @RealObject private NativeActivity realNativeActivity;

  @Implementation
  protected void onCreate(Bundle savedInstanceState) {
    // As on the platform, a missing meta-data entry means the library "main".
    String libName = "main";
    try {
      ActivityInfo info =
          realNativeActivity
              .getPackageManager()
              .getActivityInfo(
                  realNativeActivity.getComponentName(), PackageManager.GET_META_DATA);
      if (info.metaData != null) {
        String name = info.metaData.getString(NativeActivity.META_DATA_LIB_NAME);
        if (name != null) {
          libName = name;
        }
      }
    } catch (PackageManager.NameNotFoundException e) {
      throw new RuntimeException("Error getting activity info", e);
    }
    System.loadLibrary(libName);
    activity().onCreate(savedInstanceState);
  }

  private ActivityReflector activity() {
    return reflector(ActivityReflector.class, realNativeActivity);
  }

  /** Activity's own onCreate, called directly (not through any shadow). */
  @ForType(Activity.class)
  interface ActivityReflector {
    @Direct
    void onCreate(Bundle savedInstanceState);
  }
}
