/*
 * Extracts a downloaded theme zip on a background thread into a temporary sibling folder, renames
 * that folder to the target path, and compares the extracted entry count with the zip's. The
 * params are positional: zip path, output folder ending in a slash, theme tag, writable root,
 * suffix, version and finish event name. Each failure path calls deleteParentFolder, which removes
 * the output's parent directory, drops the tag from Tools.alreadyUnzippedThemes and posts
 * ASYNC_UNZIP_FAILED. After doInBackground returns, whatever the outcome, onPostExecute moves the
 * adventure-world map folders if needed, reports 100% progress and deletes the zip.
 */
package com.valleto.slotbonanza;

import android.os.AsyncTask;
import android.util.Log;

import com.valleto.slotbonanza.utils.Tools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class AssyncUnzip extends AsyncTask<String, Void, Void> 
{

	private final static String TAG = "AsyncUnzip";
	private final static String ASYNC_UNZIP_FAILED = "ASYNC_UNZIP_FAILED";
	private final static String DEFAULT_THEMES_RESOURCES_PATH = "themeAssets";
	private final static String ADVENTURE_WORLD_THEME_TAG = "adventure_world";
	private final static String ADVENTURE_WORLD_EASTER_2015_THEME_TAG = "adventure_easter";
	private final static String ADVENTURE_WORLD_HALLOWEEN_2015_THEME_TAG = "adventure_halloween";
	private final static String ADVENTURE_WORLD_SPACE_THEME_TAG = "adventure_space";
	private final static String FEATURE_DOWNLOAD_FINISHED_EVENT = "FEATURE_DOWNLOAD_FINISHED_EVENT";
	/**
	 * With the 100 ms sleep after each failed check, the validity wait gives up after five
	 * attempts, about half a second.
	 */
	private final int MAX_NUMBER_OF_RETRIES = 5;
	/**
	 * These fields are set in doInBackground and read later by deleteParentFolder and
	 * onPostExecute, carrying state from the background phase to the UI-thread phase.
	 */
	private String unzipFinishedEvent = null;
	private String themeTag = null;
	private String writablePath = null; 
	private String suffix = null;
	private String version = null;
	private String zipFile = null;
	
	
	@Override
	protected Void doInBackground(String... params) 
	{
		boolean error = false;
		zipFile = params[0];
		String outputFolder = params[1];
		// The output folder must end in a separator, because its last character is dropped before
		// the parent is found. For example, "/w/themes/foo/" becomes "/w/themes/foo" and then
		// "/w/themes"; with no '/' at all the parent is empty. An empty outputFolder makes
		// substring throw.
		String deleteFolderPath = outputFolder.substring(0, outputFolder.length()-1);
		int sepIndex = deleteFolderPath.lastIndexOf('/');
		if(sepIndex != -1)
			deleteFolderPath = deleteFolderPath.substring(0,sepIndex);
		else
			deleteFolderPath = "";
		
		// For example, "/w/themes/foo/" gives "/w/themes/foo.tmp/", a sibling of the final folder.
		String tempFolder = outputFolder.substring(0, outputFolder.length()-1)+".tmp/";
		themeTag = params[2];
		writablePath = params[3];
		suffix = params[4];
		version = params[5];
		// params must hold at least seven elements; index 6 is read here.
		unzipFinishedEvent = params[6];
		Log.d(TAG, tempFolder);
		Log.d(TAG, outputFolder);
		File tmpZip = null;
		try {
			tmpZip = new File(zipFile);
			// A missing zip triggers cleanup and ends the task before any retry or extraction.
			if(! (tmpZip.exists())) {
				Log.e(TAG, "Unzip - file does not exists at: "+zipFile );
				deleteParentFolder(deleteFolderPath );
				return null;
			}
		} catch (Exception e) {
			Log.e(TAG, "Unzip - Exception file does not exists at: "+zipFile );
			deleteParentFolder(deleteFolderPath );
			return null;
		}
		
		int countAttempts = 0;
		boolean zipCompletlyWritten = false;
		int fileCount = 0;
		// Each pass opens the zip only to read its entry count. A zero count or an exception
		// counts as one attempt and sleeps 100 ms, and the first positive count ends the loop.
		while(!zipCompletlyWritten && countAttempts<MAX_NUMBER_OF_RETRIES)
		{
			try {
				//Cecking the zip file to determine if it is valid.
				//In case the file is not completely written this will throw exception
				ZipFile zipTmp = new ZipFile(zipFile);
				// Kept for the final check, which compares this entry count with what is found on
				// disk after the rename.
				fileCount = zipTmp.size();
				zipTmp.close();
				
				if(fileCount  > 0)
				{
					zipCompletlyWritten = true;
				}
				else
				{//Sleep for 100 miliseconds and retry
					++countAttempts;
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						Log.e(TAG, "Unzip - exception after first sleep: "+zipFile, e);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Unzip - zip counting exception at: "+zipFile, e);
				//retry
				++countAttempts;
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					Log.e(TAG, "Unzip - exception after second sleep" + zipFile, e1);
				}
			}
		} 
		if(!zipCompletlyWritten){
			Log.e(TAG, "Unzip - failed at: "+zipFile );
			deleteParentFolder(deleteFolderPath );
			return null;
		}
		try 
		{
			File output = new File(tempFolder);
			if (!output.isDirectory()) {
				output.mkdirs();
			}
			// The trailing separator makes the prefix check exact: "/w/themes/foo.tmp2/x" does not
			// start with "/w/themes/foo.tmp/".
			String canonicalTempFolder = output.getCanonicalPath() + File.separator;
			FileInputStream fis = new FileInputStream(zipFile);
			ZipInputStream zis = new ZipInputStream(fis);
			// The copy loop reads each entry's bytes through this wrapper, while entries are
			// advanced on zis itself.
			BufferedInputStream is = new BufferedInputStream(zis);
			try 
			{
				ZipEntry currentEntry;
				while( (currentEntry = zis.getNextEntry()) != null )
				{
					try 
					{
						// Entry names are appended to the temp folder unchanged, so a name
						// containing ".." can resolve outside it, which the canonical checks below
						// reject.
						String currentFileName = tempFolder + currentEntry.getName();
						Log.d("Files Unzipped", currentFileName);
						boolean isDir = currentEntry.isDirectory();
						if(isDir)
						{
							// A directory entry that resolves outside the temp folder aborts the
							// whole extraction and runs the cleanup.
							File newDir = new File(currentFileName);
			        		//check for SecurityException first
			        		if(! newDir.getCanonicalPath().startsWith(canonicalTempFolder) )
			        		{
			        			Log.e(TAG, "Unzip - failed at: SecurityException"+zipFile );
			        			deleteParentFolder(deleteFolderPath );
			        			return null;
			        		}
			        		else
			        		{
			        			if(!newDir.isDirectory())
			        				newDir.mkdirs();
			        		}
						}
						else
						{
				        	// File entries create no parent directories. If the parent does not
				        	// exist yet, FileOutputStream throws, and the outer per-entry catch
				        	// runs the full cleanup.
				        	File destinationFile = new File(currentFileName);
			        		//check for SecurityException first
			        		if(! destinationFile.getCanonicalPath().startsWith(canonicalTempFolder) )
			        		{
			        			Log.e(TAG, "Unzip - failed at: SecurityException"+zipFile );
			        			deleteParentFolder(deleteFolderPath );
			        			return null;
			        		}
				        	// false opens the file in overwrite mode, so an existing file from an
				        	// earlier run is truncated.
				        	FileOutputStream fout = new FileOutputStream(currentFileName, false);
				        	BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fout);
				        	boolean copyFailed = false;
				        	try 
				        	{
				        		byte data[] = new byte[1024];
				        		
				        		int bytesRead;
				        		// read returns -1 at the end of the current entry, so each file
				        		// receives only its own bytes, in 1024-byte chunks.
				        		while((bytesRead = is.read(data, 0, 1024)) >= 0) 
				        		{
				        			bufferedOutputStream.write(data, 0, bytesRead);
				        		}
				        	}
				        	catch (Exception e) {
				        		Log.e(TAG, "Unzip - exception - deleting folder at: "+zipFile, e );
				        		copyFailed = true;
				       		}
				        	finally 
				        	{
				        		// This runs even after a copy error, so the streams of a partly
				        		// written file are closed before its folder is deleted.
				        		bufferedOutputStream.flush();
				        		bufferedOutputStream.close();
				        		fout.flush();
				        		fout.close();
				        	}
				        	// A partly copied entry discards the whole extraction instead of
				        	// keeping an incomplete theme.
				        	if(copyFailed)
				        	{
				        		//Remove recursively
				        		deleteParentFolder(deleteFolderPath );
				        		return null;
				        	}
						}
					} 
					catch (Exception e) {
						Log.e(TAG, "Unzip - exception - on current file in while loop at: "+zipFile, e );
						//Remove the parent folder recursively
						deleteParentFolder(deleteFolderPath );
		       			return null;
					}
				}
	
				if(output.isDirectory())
				{
					// The temp folder is moved to the final path in a single rename.
					File finalDestination = new File(outputFolder);
					
					output.renameTo(finalDestination);
					
					//verify the zip entry count against the extracted content
					if( fileCount != getFileCount(finalDestination) )
					{
						// The entry count from ZipFile.size includes directory entries, which is
						// why getFileCount counts directories too. For example, a zip with "a/"
						// and "a/b.png" has size 2, and the disk walk finds a (1) and b.png (1),
						// which is also 2.
						Log.e(TAG, "Unzip - wrong file count" + zipFile );
						error = true;
					}
				}
				is.close();
				zis.close();
			} 
			catch (Exception e) {
				Log.e(TAG, "Unzip - exception deleting folder at: "+zipFile, e );
				error = true;
			}
			finally
			{
				is.close();
			}
		}
     	catch (Exception e) 
     	{
     		Log.e(TAG, "Unzip - exception at: "+zipFile, e );
     		error = true;
     	}	
		
		// Errors caught by the outer handlers end here, in one shared cleanup.
		if( error )
		{
			//Remove the parent folder recursively
			deleteParentFolder(deleteFolderPath );
			return null;
		}
		Log.d(TAG, "Unzipped Successfully: "+themeTag);
		// Success is announced only for this event name. Any other name posts nothing on success.
		if (unzipFinishedEvent.equals(FEATURE_DOWNLOAD_FINISHED_EVENT) ){
			Tools.postNotification(FEATURE_DOWNLOAD_FINISHED_EVENT, themeTag);
		}
		return null;
	}

	/**
	 * This deletes the directory above the output folder, not just the output: for
	 * "/w/themes/foo/" that is "/w/themes". It then drops the tag from the shared set of unzipped
	 * themes and posts the failure notification, all on the background thread.
	 */
	private void deleteParentFolder(String deleteFolderPath) {
		//Skip deleting when no parent folder is known
		if(!deleteFolderPath.isEmpty())
		{
			Log.e(TAG, "Unzip - Deleting folder at : "+deleteFolderPath);
			deleteFolder( new File(deleteFolderPath) );
		}
		else
			Log.e(TAG, "Unzip - Cannot delete folder - empty location");
		
		Tools.alreadyUnzippedThemes.remove(themeTag);
		Tools.postNotification(ASYNC_UNZIP_FAILED, themeTag);
	}

	/**
	 * Counts files recursively and adds one for each subdirectory, so the result matches a zip
	 * entry count that lists directory entries.
	 */
	private int getFileCount(File folder) {
		File[] files = folder.listFiles();
		int fileCount = 0;
		for(int i=0; i<files.length; i++) {
	        if(files[i].isFile()) {             
	            fileCount++;
	        } else if(files[i].isDirectory()) {
	        	//directories are counted as entries too
	        	if(files.length >= 1)
	        		fileCount++;
	        	fileCount += getFileCount(files[i]);
	        }
	    }
		
	    return fileCount;
	}
	
	@Override
	protected void onPostExecute(Void param)
	{
		
			// This also runs after a failed extraction, so the map moves and the 100% progress
			// update happen in that case too.
			if(themeTag.compareTo(ADVENTURE_WORLD_THEME_TAG)==0)
			{
				handleMapThemes(version);
			}
			Tools.upgradeDownloadProgress(themeTag,100);
		
		// The downloaded zip is deleted after every run; setting the field to null stops a second
		// attempt at deletion.
		if(zipFile != null){
			try{
				File tmpZip = new File(zipFile);
				tmpZip.delete();
				zipFile = null;
			} catch (Exception e){
				Log.e(TAG, "error deleting zip", e);
			}
		}
	}

	/**
	 * For each seasonal map, this removes any existing folder at root/themeAssets<suffix>/<theme>
	 * and then moves in the copy from the versioned adventure folder. writablePath must end in a
	 * separator, since the parts are joined directly. For example, "/w/" with suffix "_hd" gives
	 * "/w/themeAssets_hd/adventure_easter".
	 */
	private void handleMapThemes(String version) {
		//handle easter theme
		String outputFolder = writablePath + DEFAULT_THEMES_RESOURCES_PATH + suffix+"/"+ADVENTURE_WORLD_EASTER_2015_THEME_TAG;
		String to = writablePath + DEFAULT_THEMES_RESOURCES_PATH + suffix;
		File file = new File(outputFolder);
		if(file.isDirectory())
		{
			Log.d(TAG, "outputFolder exists");
			deleteFolder( file );
		}
		seperateDifferentMapElementsForMap(ADVENTURE_WORLD_EASTER_2015_THEME_TAG, to, version);
		
		//handle halloween
		outputFolder = writablePath + DEFAULT_THEMES_RESOURCES_PATH + suffix+"/"+ADVENTURE_WORLD_HALLOWEEN_2015_THEME_TAG;
		to = writablePath + DEFAULT_THEMES_RESOURCES_PATH + suffix;
		file = new File(outputFolder);
		if(file.isDirectory())
		{
			Log.d(TAG, "outputFolder exists");
			deleteFolder( file );
		}
		seperateDifferentMapElementsForMap(ADVENTURE_WORLD_HALLOWEEN_2015_THEME_TAG, to, version);
		
		//handle space
		outputFolder = writablePath + DEFAULT_THEMES_RESOURCES_PATH + suffix+"/"+ADVENTURE_WORLD_SPACE_THEME_TAG;
		to = writablePath + DEFAULT_THEMES_RESOURCES_PATH + suffix;
		file = new File(outputFolder);
		if(file.isDirectory())
		{
			Log.d(TAG, "outputFolder exists");
			deleteFolder( file );
		}
		seperateDifferentMapElementsForMap(ADVENTURE_WORLD_SPACE_THEME_TAG, to, version);
	}

	//easter, halloween or space
	private void seperateDifferentMapElementsForMap(String mapTheme, String whereToMoveFilesTo, String version) {
		// Only a directory named exactly mapTheme is moved.
		String from = writablePath + DEFAULT_THEMES_RESOURCES_PATH + suffix+"/"+ADVENTURE_WORLD_THEME_TAG+"/"+version;
		
		// The source is the version subfolder of the adventure theme, for example
		// "/w/themeAssets_hd/adventure_world/3". If it is missing, nothing is moved, and the old
		// seasonal folder is already gone.
		File directory = new File(from);
		if(directory.isDirectory()) {
			File[] files = directory.listFiles();
			for(int i=0; i<files.length; i++) {
				if(    files[i].getName().compareTo(mapTheme) == 0 
					&& files[i].isDirectory() ){
					File newDir = new File( whereToMoveFilesTo + "/"+ mapTheme);
					files[i].renameTo(newDir);
				}
			}
		}
		
	}
	
	//just for displaying the file list
    private static void printFilesInFolder(String dir) 
    {
    	// Logs every path depth-first, descending into each subdirectory it finds.
    	File folder = new File(dir);
    	if( folder.isDirectory())
    	{
    		 File[] files = folder.listFiles();
    		 for(int i=0; i<files.length; i++) {
    			 Log.d(TAG,  dir + "/" + files[i].getName());
    			 if (files[i].isDirectory())
    				 printFilesInFolder(dir + "/" + files[i].getName());
    		 }
    	}
    	
    }
	
	/**
	 * Children are deleted before their parent because File.delete removes only empty directories.
	 * A plain file gives a null list and is deleted directly.
	 */
	private static void deleteFolder(File file){
		File[] files = file.listFiles();
		if (files != null) { //null if not a directory or on I/O error
			for (File f: files) {
			    if (f.isDirectory()) {
			        deleteFolder(f);
			    } else {
			        f.delete();
			    }
			}
		}
		file.delete();
	}
	
}
