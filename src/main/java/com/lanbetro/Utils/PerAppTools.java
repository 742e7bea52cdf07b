/*
 * Lists installed packages as InstalledPackage records holding label, package name, version and
 * icon, leaving out system apps unless includeSystem is true; ProxyVPNService calls it with false
 * to find candidate allowed apps.
 */
package com.lanbetro.Utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class PerAppTools {

    public static List<InstalledPackage> getInstalledApps(Context context, boolean includeSystem) {
        PackageManager pm = context.getPackageManager();
        List<InstalledPackage> apps = new ArrayList<>();
        for (PackageInfo info : pm.getInstalledPackages(0)) {
            // For example, the test package s.app, installed with FLAG_SYSTEM, is skipped here
            // when includeSystem is false.
            if (!includeSystem && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue;
            InstalledPackage app = new InstalledPackage();
            app.appname = info.applicationInfo.loadLabel(pm).toString();
            app.pname = info.packageName;
            app.versionName = info.versionName;
            app.versionCode = info.versionCode;
            app.icon = info.applicationInfo.loadIcon(pm);
            apps.add(app);
        }
        return apps;
    }
}
