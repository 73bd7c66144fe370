/*
 * Finds the app's display name. It uses a string resource when one is given; otherwise it uses the
 * label the package manager loads, which also covers a label written as plain text.
 */
package com.teldeto.momolandbaam;

import android.content.Context;

/**
 * The app's name, for texts that need one when nothing else fits.
 */
public class AppNames {

    // The string resource of the app's label (0 when the label is not a resource).
    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int nameId) {
        // 0 means no resource, which is what getAppNameId returns for a label not given as a
        // resource.
        if (nameId != 0) {
            return context.getString(nameId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
