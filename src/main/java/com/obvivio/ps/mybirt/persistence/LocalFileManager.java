package com.obvivio.ps.mybirt.persistence;

import com.obvivio.ps.mybirt.util.RuntimeInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.report.model.api.ReportDesignHandle;

/**
 * Handles file operations on the local file system, based on the
 * local repository root.
 *
 */
public class LocalFileManager extends FileManager {

	public LocalFileManager(RuntimeInfo runtimeinfo, Logger logger) {
		super(runtimeinfo, logger);
	}
	
	/**
	 * Set the target folder to be under the application folder of the
	 * local repository root, e.g. root/appname/folder
	 * 
	 * @param targetfoldername e.g. "testing/reports" , "tmp"
	 * @return absolute filesystem path to target folder
	 */
	@Override
	public String getAbsoluteSubfolderPath(String targetfoldername) {
		StringBuilder path = new StringBuilder(rti.getLocalRepositoryRoot());
		// The root is concatenated as-is. For example, "C:\repo" plus "/Sales/tmp" gives
		// "C:\repo/Sales/tmp".
		path.append(getRelativeSubfolderPath(targetfoldername));
		return path.toString();
	}

	@Override
	public ArrayList<String> getFolderListing(String absolutepath, String filetype) {

		ArrayList<String> filelistarr = new ArrayList<String>();
		
		// An empty filter matches every name, because endsWith("") is true. So null, "" and "*"
		// list all files. The match is case-sensitive and needs the dot.
		String filter="";
		if (filetype !=null) {
			if (!filetype.equals("*") && filetype.length() != 0) {
				filter = "." + filetype;
			}
		}
		File folder = new File(absolutepath);
		// A folder that can't be listed gives an empty listing.
		File[] files = folder.listFiles();
		for (int i=0; files != null && i<files.length; i++) {
			// Subfolders are never listed, only files.
			if (files[i].isFile()) {
				String filename = files[i].getName();
				if (filename.endsWith(filter)) {
					logger.finer(filename);
					filelistarr.add(filename);
				}
			}
		}
		return filelistarr;
	}
	
	@Override
	public boolean downloadFileFromServer(String localfilepath, String remotefilepath) {
		throw new RuntimeException("Cannot download from server when running locally.");
	}
	
	
	@Override
	public boolean deleteAbsoluteFilePath(String filepath) {
		logger.finer("Delete file from local file system: " + filepath);		
		
		boolean res = false;
		File f = new File(filepath);
		// A missing file returns false, the same as a failed delete.
		if (f.exists()) {
			res = f.delete();
		}
		return res;
	}
	
	/**
	 * @param rdh design representation
	 * @param targetfilename absolute target file path, or just the filename - including extension (will write file to repository root + filename)
	 * @return success or failure
	 */
	@Override
	public boolean saveDesignFile(ReportDesignHandle rdh, String targetfilename, boolean ignore) {
		logger.finer("Save local copy of file: " + targetfilename);
		String repositorypath = rti.getLocalRepositoryRoot();
		// This is a plain prefix test. A bare name is appended with no separator added, so it
		// needs its own leading one, e.g. "\x.rptdesign".
		if (!targetfilename.startsWith(repositorypath)) {
			// If path is missing, then add to repository folder
			logger.finer("Inserting repository path");
			targetfilename = repositorypath + targetfilename;
			logger.finer("New path: " + targetfilename);
		}
		try {
			rdh.saveAs(targetfilename);
			logger.finer("Save ok");			
		} catch (IOException ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);
			return false;
		}
		return true;
	}
	
	@Override
	public StringBuilder getApplicationName() {		
		// Local report paths use this system's separator; see
		// FileManager.getApplicationName(String).
		return super.getApplicationName(File.separator);
	}
	
}
