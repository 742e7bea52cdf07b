/*
 * Mutable record of one installed app's label, package name, version and icon; the text fields
 * start empty and versionCode starts at zero, and prettyPrint logs all but the icon,
 * tab-separated.
 */
package com.lanbetro.Utils;

import android.graphics.drawable.Drawable;
import android.util.Log;

public class InstalledPackage {
    public String appname = "";
    public String pname = "";
    public String versionName = "";
    public int versionCode = 0;
    public Drawable icon;

    public void prettyPrint() {
        Log.d("TunnelCore", appname + "\t" + pname + "\t" + versionName + "\t" + versionCode);
    }
}
