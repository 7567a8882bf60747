/*
 * Narrows a set of permission names to those the activity does not hold, keeping the input order;
 * an empty list means all are granted.
 */
package com.quavidex.ccgame.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    /**
     * The given permissions that are not granted yet. Callers run it from Android M on.
     */
    public static List<String> findDeniedPermissions(Activity activity, String... permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            // Duplicates in the input are kept, so a repeated denied permission appears twice.
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }
}
