/*
 * Copies an image file into the shared Pictures folder as a full-quality JPEG: saveImage decodes
 * the file, savePhoto writes it under a name built from the device identifier and a timestamp, and
 * scanPhoto broadcasts the new path to the media scanner before a toast confirms.
 */
package com.valleto.slotbonanza.utils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

public class ImageSaver {

    private static final String TAG = "ImageSaver";

    public static void saveImage(String filePath){
        Log.d(TAG, "saveImage");
        // decodeFile returns null for a missing or undecodable file, and the check below turns
        // that into an early return.
        Bitmap image = BitmapFactory.decodeFile(filePath);
        if (image == null) {
            Log.e(TAG, "saveImage - could not decode " + filePath);
            return;
        }

        savePhoto(image);
    }

    private static String savePhoto(Bitmap bmp) {
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Getting the device identifier may itself read or write the identifier backup file.
        String nameScreenshot = "screenshot_" + UUIDManager.getDeviceIdentifier() + "_" + Tools.currentTimeStamp() + ".jpg";
        Log.d(TAG, nameScreenshot);
        File photoFile = new File(storageDir, nameScreenshot);
        try {
            try (FileOutputStream out = new FileOutputStream(photoFile)) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            }

            //make the file available in Media Provider's database
            scanPhoto(photoFile.toString());
            Tools.showToast("Image saved to 'Pictures' folder");

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception skips the scan and toast, but the path is still returned.
        return photoFile.toString();
    }

    private static void scanPhoto(final String imageFileName) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            File file = new File(imageFileName);
            Uri contentUri = Uri.fromFile(file);
            mediaScanIntent.setData(contentUri);
            Tools.getActivityInstance().sendBroadcast(mediaScanIntent);
    }
}
