/*
 * Stand-in for the libxposed API's XposedModuleInterface, which no registry serves here: only the
 * members that the module calls.
 */
package io.github.libxposed.api;

import android.content.pm.ApplicationInfo;

public interface XposedModuleInterface {
    /** What the framework tells a module about a package loaded into the hooked process. */
    interface PackageReadyParam {
        boolean isFirstPackage();

        String getPackageName();

        ApplicationInfo getApplicationInfo();

        ClassLoader getClassLoader();
    }

    default void onPackageReady(PackageReadyParam param) {}
}
