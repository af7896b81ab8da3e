package com.valleto.slotbonanza.utils;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Backs up the player's level and the json/plist data files to external storage and restores them;
 * every file it writes or copies is passed to the native encryptDecryptAndCleanup.
 */
public class BackupManager {

	// Constants
	private static final String TAG = "BACKUP_MANAGER";
	private static final String LEVEL_BACKUP_FILE_NAME = "SlotBackupL.txt";

	private static final String WRITE_EXTERNAL_STORAGE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";
	private static final String READ_EXTERNAL_STORAGE_PERMISSION = "android.permission.READ_EXTERNAL_STORAGE";
	private static final String PATH_TO_LEVEL_BACKUP_FILE = Tools.getExtStorageDefaultsBackupFolderPath() + "/"
			+ LEVEL_BACKUP_FILE_NAME;
	private static final String PATH_TO_FOLDER = Environment.getExternalStoragePublicDirectory(
			Environment.DIRECTORY_PICTURES).toString();
	private static final String FOLDERNAME = ".SlotBonanza";

	private static final String[] filerByTypesArr = { "json", "plist" };
	private static final String[] filterByNamesArr = {};

	/**
	 * This function will check if the external storage is ready to be used.
	 * 
	 * @return TRUE in case the external storage is accessible for reading.
	 *         FALSE otherwise.
	 */
	private static boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * this function will check if the external storage is ready to be used.
	 * 
	 * @return TRUE in case the external storage is accessible for writing.
	 *         FALSE otherwise.
	 */
	private static boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * This function will check if the external storage is ready to be used.
	 * 
	 * @return true in case the external storage is ready to be used.
	 *         FALSE otherwise.
	 */
	public static boolean isExternalStorageAccessible() {
		// Before API 23 there are no runtime permissions, so the check starts true; API 23 to 29
		// needs both read and write grants, and API 30 and up needs all-files access.
		boolean readAndWritePermission = true;

		// check to see if we have the permissions needed
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {

			int readPermission = Tools.getActivityInstance().checkSelfPermission(
					READ_EXTERNAL_STORAGE_PERMISSION);
			int writePermission = Tools.getActivityInstance().checkSelfPermission(
					WRITE_EXTERNAL_STORAGE_PERMISSION);

			readAndWritePermission = ((readPermission == PackageManager.PERMISSION_GRANTED) && (writePermission == PackageManager.PERMISSION_GRANTED));

		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			readAndWritePermission = Environment.isExternalStorageManager();
		}
		// Granted permissions are not enough on their own; the storage must also be mounted
		// read-write.
		return (readAndWritePermission && isExternalStorageReadable() && isExternalStorageWritable());
	}

	/**
	 * mkdirs also returns false when the folder already exists, so this error is logged on every
	 * save after the first.
	 */
	private static void createInviFolder(String folderName) {
		File createFolder = new File(PATH_TO_FOLDER, folderName);
		if (!createFolder.mkdirs()) {
			Log.e(TAG, "Directory not created");
		}
	}

	/**
	 * @return the level stored in the backup file on the external storage.
	 *         -1 if it could not be read.
	 */
	public static int getLevelFromBackup() {
		Log.d(TAG, "restore level from backup");
		FileInputStream fis = null;
		// -1 is returned on every failure path, so callers treat -1 as "no backup".
		int backupLevel = -1;
		if (!isExternalStorageReadable()) {
			Tools.reportSBEvent("ERROR",
					"parameters={\"errorMessage\":\"Getting Level backup file - external storage is not readable\"}");
			Log.e(TAG, "External storage not readable!");
			return backupLevel;
		}

		File fl = new File(PATH_TO_LEVEL_BACKUP_FILE);

		if (!fl.exists()) {
			Tools.reportSBEvent("ERROR",
					"parameters={\"errorMessage\":\"Getting Level backup file - file doesn't exist!\"}");
			Log.e(TAG, "External storage not readable!");
			return backupLevel;
		}

		try {
			// Open the fileInputStream
			encryptDecryptAndCleanup(PATH_TO_LEVEL_BACKUP_FILE);
			fis = new FileInputStream(fl);

			StringBuffer fileContents = new StringBuffer("");
			byte[] buffer = new byte[1024];

			// Read the contents of the buffer in partitions until there's no
			// more left and append it to fileContents
			try {
				int read;
				while ((read = fis.read(buffer)) != -1) {
					fileContents.append(new String(buffer, 0, read));
				}
			} catch (IOException e) {
				Tools.reportSBEvent("ERROR",
						"parameters={\"errorMessage\":\"Level backup file - failed to read file\"}");
				Log.e(TAG, "Error trying to read from file");
			}
			// This runs even after a read error, using whatever was read; empty or partial text
			// makes parseInt throw, which is caught below and leaves -1.
			backupLevel = Integer.parseInt(fileContents.toString());
		} catch (Exception e) {
			Tools.reportSBEvent("ERROR",
					"parameters={\"errorMessage\":\"Level backup file - failed to read from external storage\"}");
			Log.e(TAG, "Error trying to read from file");
		} finally {
			// Close the stream and exit
			try {
				if (fis != null)
					fis.close();
			} catch (Exception e) {
				Tools.reportSBEvent("ERROR",
						"parameters={\"errorMessage\":\"Level backup file - failed to close the level backup file\"}");
				Log.e(TAG, "Error trying to close from file");
			} finally
			{
				encryptDecryptAndCleanup(PATH_TO_LEVEL_BACKUP_FILE);
			}
		}

		return backupLevel;
	}

	/**
	 * @param levelID
	 * @return true if the level was saved successfully to the external storage.
	 *         false otherwise.
	 */
	public static boolean saveLevelToBackup(int levelID) {
		Log.d(TAG, "backup level");
		String stringToWrite = String.valueOf(levelID);
		if (!isExternalStorageWritable()) {
			Tools.reportSBEvent("ERROR",
					"parameters={\"errorMessage\":\"Saving Level backup file - external storage is not readable\"}");
			Log.e(TAG, "External storage is not writable!");
			return false;
		}
		try {
			createInviFolder(FOLDERNAME);
			// append=false truncates the file, so it only ever holds the latest level.
			try (FileWriter mWriter = new FileWriter(PATH_TO_LEVEL_BACKUP_FILE, false)) {
				// overwrites the old data if any
				mWriter.write(stringToWrite);
			}
			// Runs only after close, so the native call sees the fully written file; if the write
			// throws, this is skipped and false is returned.
			encryptDecryptAndCleanup(PATH_TO_LEVEL_BACKUP_FILE);
			Log.d(TAG, "Level backup saved " + stringToWrite);
			return true;
		} catch (Exception e) {
			Tools.reportSBEvent("ERROR",
					"parameters={\"errorMessage\":\"Level backup file - failed to write to external storage\"}");
			Log.e(TAG, "Error trying to write the file");
			return false;
		}
	}

	public static void backupCollectionsAndChallenges() {
		Log.d(TAG, "Backup collections and challenges");
		ArrayList<String> returnedPaths = Tools.copyAllFilesAtFolder(Tools.getDataFolderPath(),
				Tools.getExtStorageDefaultsBackupFolderPath(), filerByTypesArr, filterByNamesArr);
		// Each path returned by the copy is passed to the native call; restore below does the same
		// with source and destination swapped.
		for (String path : returnedPaths) {
			encryptDecryptAndCleanup(path);
		}
	}

	public static void restoreCollectionsAndChallenges() {
		Log.d(TAG, "Restore collections and challenges");
		ArrayList<String> returnedPaths = Tools.copyAllFilesAtFolder(
				Tools.getExtStorageDefaultsBackupFolderPath(), Tools.getDataFolderPath(),
				filerByTypesArr, filterByNamesArr);
		for (String path : returnedPaths) {
			encryptDecryptAndCleanup(path);
		}
	}

	public static native void encryptDecryptAndCleanup(String path);
}
