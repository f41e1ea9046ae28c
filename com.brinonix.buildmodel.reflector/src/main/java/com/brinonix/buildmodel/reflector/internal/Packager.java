/*
 * Builds a zip archive from file names resolved against a base directory. createZip first resolves
 * every name and flags any missing file. It then writes one entry for each file that exists and is
 * not a directory, named with a leading "." and stamped with the file's modification time, copying
 * the contents through a fixed buffer. Missing paths are skipped, so the archive can hold fewer
 * entries than names. I/O failures are logged, not thrown, and zipFiles builds a packager and runs
 * createZip in one call.
 */
package com.brinonix.buildmodel.reflector.internal;

import com.brinonix.buildmodel.core.util.Log;
import com.brinonix.buildmodel.reflector.Messages;
import com.brinonix.buildmodel.reflector.ReflectorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IStatus;

/**
 * Utility class to build the zip file.
 */
public class Packager {
	/**
	 * 1024 * 10 = 10240 bytes are read per chunk when copying a file into the archive.
	 */
	private static final int MAX_BUFFER = 1024 * 10;
	private String zipFile;
	private String[] fileNames;
	private String baseDir;
	/**
	 * Set by getFileFromPath when any path is missing; nothing in this class sets it back to
	 * false.
	 */
	private boolean fileNotFound = false;
	
	/**
	 * Leaves every field null, so fileNames and zipFile must be set through the setters before
	 * createZip, which reads fileNames.length first.
	 */
	public Packager(){
		
	}
	public Packager(String[] filenames, String zipFile, String baseDir){
		this.zipFile = zipFile;
		this.fileNames = filenames;
		this.baseDir = baseDir;
	}
	public static void zipFiles(String[] filesToArchive, String archiveName, String baseDir, String configName){
		Packager pack = new Packager(filesToArchive, archiveName, baseDir);
		pack.createZip();
	
	}
	public void createZip(){
		ZipEntry zipEntry;
		File[] files = new File[fileNames.length];
		String[] entryNames = new String[fileNames.length];
		byte data[] = new byte[MAX_BUFFER];
				
		for(int i=0;i<fileNames.length;i++){
			// The path is plain string concatenation, so baseDir needs its own trailing separator:
			// "/tmp/b" plus "x.txt" gives "/tmp/bx.txt".
			files[i] = this.getFileFromPath(baseDir + fileNames[i]);
			Log.trace(fileNames[i]+" processed.", this.getClass().getName());
			// entry name is the file name prefixed with "."
			entryNames[i] = "." + fileNames[i];
		}
		// Missing files are only reported, at INFO level; the archive is still written from the
		// files that were found.
		if(fileNotFound){
			Log.trace("Not all files in the list to archive exist!", this.getClass().getName());
			Log.errorLogMessage(Messages.getString("Packager.MISSING_FILES_TO_ARCHIVE_ERROR_CONS"), IStatus.INFO, this.getClass().getName(), ReflectorPlugin.getDefault().getBundle().getSymbolicName());
		}		
		
		File curZip = new File(zipFile);
		FileOutputStream fileOut = null;
		try {
			fileOut = new FileOutputStream(curZip);
			ZipOutputStream zout = new ZipOutputStream(fileOut);
			for(int j=0;j<files.length;j++){
				// A null here marks a name that getFileFromPath could not resolve; existence is
				// checked again, and directories are skipped.
				if((files[j]!= null) && files[j].exists() && !files[j].isDirectory()){
					Log.trace("Adding "+entryNames[j]+" to Archive "+zipFile, this.getClass().getName());
					zipEntry = new ZipEntry(entryNames[j]);
					zipEntry.setTime(files[j].lastModified());
					zout.putNextEntry(zipEntry);				
					FileInputStream fr = new FileInputStream(files[j]);
					int bytesRead = 0;
					try {
						while((bytesRead = fr.read(data, 0, data.length)) > 0){
							zout.write(data,0,bytesRead);
						}
					} finally {
						fr.close();
					}
				} 
			}
			// Closing the zip stream writes the archive's closing records; without this step the
			// output would not be a readable zip.
			zout.close();
			fileOut.close();
			Log.trace("Created Archive "+zipFile, this.getClass().getName());
		} catch (FileNotFoundException e) {
			Log.errorLogMessage(Messages.getString("Packager.FILE_NOT_FOUND_ERROR_CONS")+e.getMessage(), IStatus.ERROR, this.getClass().getName(), ReflectorPlugin.getDefault().getBundle().getSymbolicName());	
			
		} catch (IOException e) {
			Log.errorLogMessage(Messages.getString("Packager.ADD_FILE_ERROR_CONS") + e.getMessage(), IStatus.ERROR, this.getClass().getName(), ReflectorPlugin.getDefault().getBundle().getSymbolicName());	
			
		} finally {
			// after an error the file is released here; once closed, closing again does nothing
			if (fileOut != null) {
				try {
					fileOut.close();
				} catch (IOException e) {
				}
			}
		}
		
		
	}
	/**
	 * Returns the File only when it exists and otherwise returns null, which is the value
	 * createZip tests before adding an entry.
	 */
	private File getFileFromPath(String filePath){
		File f = new File(filePath);
		if(f.exists()){
			return f;
		} else {
			// Missing file: log it and flag that not all files were found.
			Log.trace("File ["+filePath+"] does not exist!", this.getClass().getName());
			Log.errorLogMessage(Messages.getString("Packager.PRE_FILE_PATH_NO_EXIST_ERROR_CONS")+filePath+Messages.getString("Packager.POST_FILE_PATH_NO_EXIST_ERROR_CONS"), IStatus.ERROR, this.getClass().getName(), ReflectorPlugin.getDefault().getBundle().getSymbolicName());
			fileNotFound = true;
		}
		return null;
	}
	
	public String getBaseDir() {
		return baseDir;
	}
	public void setBaseDir(String baseDir) {
		this.baseDir = baseDir;
	}
	public String[] getFileNames() {
		return fileNames;
	}
	public void setFileNames(String[] fileNames) {
		this.fileNames = fileNames;
	}
	public String getZipFile() {
		return zipFile;
	}
	public void setZipFile(String zipFile) {
		this.zipFile = zipFile;
	}
}
