/*
 * Lets the user into MainActivity only once external storage read and write are granted. onCreate
 * runs requestPermissionsCamera. On API 23 and up, that method either asks the system for the
 * permissions PermissionUtils reports as denied, or, when that list is empty, checks both directly
 * and then opens MainActivity or the app's system settings page. onRequestPermissionsResult makes
 * the same choice from the grant results. Whenever settings is opened, a 200 ms delayed task sets
 * startPermission, so the next onResume runs the check again. Below API 23 the activity goes
 * straight to MainActivity.
 */
package com.quavidex.ccgame.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.quavidex.ccgame.R;
import com.quavidex.ccgame.utils.PermissionUtils;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends Activity {
    private List<String> deniedPermissions = new ArrayList<>();
    /**
     * Reset to true at the start of each check, so a denial from an earlier round cannot block a
     * later result.
     */
    private boolean allow = true;
    /**
     * Set only by the delayed task after the settings page is opened, and consumed by onResume. A
     * resume within 200 ms of opening settings therefore does not start a second check.
     */
    private boolean startPermission = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_main_splash);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The flag is set when an existing task was brought forward. In that case the splash
        // closes instead of running the permission flow again.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) == 0) {
            requestPermissionsCamera();
        } else {
            finish();
            return;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (startPermission) {
            requestPermissionsCamera();
        }
    }

    private void requestPermissionsCamera() {
        // Cleared first so each return from settings triggers exactly one re-check.
        startPermission = false;
        allow = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            deniedPermissions.clear();
            List<String> permissions = PermissionUtils.findDeniedPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permissions.size() > 0) {
                String[] arr = new String[permissions.size()];
                // Request code 101 is the only code onRequestPermissionsResult acts on.
                requestPermissions(permissions.toArray(arr), 101);
            } else {
                int writePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                int readPermission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
                Log.e("jiang", "writePermission: " + writePermission);
                Log.e("jiang", "readPermission: " + readPermission);
                // Both permissions must be granted. Otherwise the user is sent to settings, not
                // asked again in-app.
                if (writePermission == PackageManager.PERMISSION_GRANTED && readPermission == PackageManager.PERMISSION_GRANTED) {
                    Log.e("jiang", "startActivity   MainActivity");
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                    finish();
                } else {
                    Log.e("jiang", "startActivity   getPackageName");
                    Toast.makeText(SplashActivity.this, "Open Permissions", Toast.LENGTH_LONG).show();
                    Intent mIntent = new Intent();
                    // NEW_TASK opens the settings page in its own task, apart from this activity.
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    // A "package" URI holding this app's package name selects this app's details
                    // page.
                    mIntent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(mIntent);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startPermission = true;
                        }
                    }, 200);
                }
            }
        } else {
            Log.e("jiang", "startActivity   MainActivity....2");
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 101) {
            // A single non-granted result, or none at all when the request was interrupted, is
            // enough to keep the user out of MainActivity.
            if (grantResults.length == 0) {
                allow = false;
            }
            // Example: grantResults {GRANTED, DENIED} leaves allow false, so the settings branch
            // runs.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allow = false;
                }
            }
            if (allow) {
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                finish();
            } else {
                Log.e("jiang", "startActivity   getPackageName");
                Intent mIntent = new Intent();
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                mIntent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(mIntent);
                Toast.makeText(SplashActivity.this, "Open Permissions", Toast.LENGTH_LONG).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startPermission = true;
                    }
                }, 200);
            }
        }
    }
}
