/*
 * Entry activity that, below Android 11 (API 30), asks for external storage write and read access
 * when write access is missing, then opens SlotBonanzaActivity and finishes itself. onCreate runs
 * the check. The main activity starts either at once or from a result callback carrying the
 * request code. That callback does not inspect the grant results, so a denial still proceeds to
 * the main activity.
 */
package com.valleto.slotbonanza;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;

public class SlotBonanzaGoogleActivity extends Activity {
    /**
     * Request code shared by the permission request and both result callbacks; only results
     * carrying this code start the main activity.
     */
    final static int APP_STORAGE_ACCESS_REQUEST_CODE = 501;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode)
        {
            // Runs for grant and denial alike; grantResults is never read.
            case APP_STORAGE_ACCESS_REQUEST_CODE:
                startMainActivity(); // Proceed to main activity
                break;
        }
    }

    private void checkPermissions() {

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // storage permissions are only requested below API level 30 (Android 11)
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                android.Manifest.permission.READ_EXTERNAL_STORAGE
                        }, APP_STORAGE_ACCESS_REQUEST_CODE);
            }else{
                // already has permission, start actual program
                startMainActivity();
            }
        }else{
            // no request on Android 11 API 30 and above - moving on..
            startMainActivity();
        }
    }

    private void startMainActivity() {
        Intent i = new Intent(this, SlotBonanzaActivity.class);
        startActivity(i);
        // finish() removes this gate activity, so pressing back in the main activity does not
        // return here.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkPermissions();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d("onActivityResult", "onActivityResult - onActivityMethod Begin");

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            // Same code as the permission request, so a result delivered here with it also moves
            // on to the main activity.
            case APP_STORAGE_ACCESS_REQUEST_CODE:
                startMainActivity(); // Proceed to main activity
                break;
        }
    }
}
