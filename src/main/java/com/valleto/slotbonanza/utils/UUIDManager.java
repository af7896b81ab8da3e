/*
 * Keeps two identifiers in the Cocos2d-x key-value store: a device identifier mirrored to a plain
 * text file under the public Pictures folder, and an install identifier kept only in the store.
 * getDeviceIdentifier prefers the stored value, falls back to the file through getUUID, and
 * generates a random UUID only when neither exists, writing the backup file when storage is
 * mounted. Because the file lives outside the store, clearing the store and calling again recovers
 * the same device value while the file remains.
 */
package com.valleto.slotbonanza.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxHelper;

public class UUIDManager {

    private static final String TAG = "UUID";
    private static final String FOLDERNAME = ".SlotBonanza";

    private static final String FILENAME = "SlotTest.txt";
    /**
     * Both paths are fixed once, when the class loads.
     */
    private static final String PATH_TO_FILE = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + FOLDERNAME + "/" + FILENAME;
    private static final String PATH_TO_FOLDER = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();


    public static String getDeviceIdentifier(){
        String uniqueID = Cocos2dxHelper.getStringForKey("uniqueID", "");

        // When storage is unavailable and no backup exists, getUUID returns an empty string; it is
        // stored as is, so the next call finds the key empty again and retries.
        if ( uniqueID.equals("") ){
            Log.d(TAG, "No identifier saved on User Defaults");
            uniqueID = getUUID();
            Cocos2dxHelper.setStringForKey("uniqueID", uniqueID);
        }
        else if (isExternalStorageReadable()) { // backup if storage is available
            String uuidFromBackup = readUUIDFromBackup();
            // Re-creates the backup when the stored value exists but the file is missing or empty.
            if (uuidFromBackup.equals("") && isExternalStorageWritable()){
                createBackupForUUID(uniqueID);
            }
        }

        Log.d(TAG, "UUID = " + uniqueID);
        return uniqueID;
    }

    /**
     * Will create a new ID to identify a new installation within the same device.
     *
     * @return UUID generated using {@link UUID#toString()} to identify the install
     */
    public static String getInstallIdentifier() {
        String uniqueID = Cocos2dxHelper.getStringForKey("uniqueInstallId", "");

        // There is no file backup here, so an emptied store yields a new install identifier.
        if (uniqueID.equals("")) {
            uniqueID = generateUUID();
            Cocos2dxHelper.setStringForKey("uniqueInstallId", uniqueID);
        }

        return uniqueID;
    }

    private static String getUUID() {
        String uuidFromBackup = "";

        // check backup if storage is available
        if (isExternalStorageReadable()) {
            uuidFromBackup = readUUIDFromBackup();
        }

        // generate UUID if there's no backup saved and storage is available
        if (uuidFromBackup.equals("") && isExternalStorageWritable()){
            uuidFromBackup = generateUUID();
            createBackupForUUID(uuidFromBackup);
        }

        return uuidFromBackup;
    }

    private static void createBackupForUUID( String uniqueID ){
        // Creates an invisible folder
        createInviFolder(FOLDERNAME);

        // Creates a txt file into the folder
        try {
            // append is false, so an existing backup is overwritten with exactly the identifier
            // text.
            try (FileWriter saveFile = new FileWriter(PATH_TO_FILE, false)) {
                saveFile.write(uniqueID);
            }
            Log.d(TAG, "UUID backup saved " + uniqueID);
        }
        catch (FileNotFoundException e) {
            Log.e(TAG, "Cannot open file for write");
        }
        catch (IOException e) {
            Log.e(TAG, "Error trying to write the file");
        }
    }

    private static String readUUIDFromBackup(){
        String uuidFromBackup = "";

        try {
            FileInputStream fis = new FileInputStream(PATH_TO_FILE);
            StringBuffer fileContent = new StringBuffer("");

            byte[] buffer = new byte[1024];

            try {
                int read;
                while ((read = fis.read(buffer)) != -1) {
                    // Bytes are decoded with the platform default charset and no trimming, so
                    // surrounding whitespace in the file becomes part of the identifier.
                    fileContent.append(new String(buffer, 0, read));
                }
            } catch (IOException e) {
                Log.e(TAG, "Error reading file");
            }

            uuidFromBackup = fileContent.toString();

            fis.close();

        } catch (FileNotFoundException e) {
            Log.e(TAG, "File not found Exception");
        } catch (IOException e) {
            Log.e(TAG, "Exception closing file");
        }

        return uuidFromBackup;
    }

    /* Checks if external storage is available for read and write */
    private static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /* Checks if external storage is available to at least read */
    private static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    private static void createInviFolder(String folderName) {
        File fileF = new File(PATH_TO_FOLDER, folderName);
        // mkdirs also returns false when the folder already exists, so this error is logged on
        // every later backup too.
        if(!fileF.mkdirs()){
            Log.e(TAG, "Directory not created");
        }
    }

    private static String generateUUID() {
        // Returns a random UUID string of 36 characters, hyphens included.
        return UUID.randomUUID().toString();
    }
}
