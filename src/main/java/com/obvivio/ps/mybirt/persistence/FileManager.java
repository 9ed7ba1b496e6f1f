package com.obvivio.ps.mybirt.persistence;

import com.obvivio.ps.mybirt.util.RuntimeInfo;
import com.ibm.icu.impl.locale.StringTokenIterator;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.eclipse.birt.report.model.api.ReportDesignHandle;

/**
 * Defines classes to handle reading and saving files from iServer volumes and the local file system.
 * Implementation is split between local file IO classes and classes to interact with iServer using
 * iServer Java Webservice APIs.
 *
 */
public abstract class FileManager {
	protected RuntimeInfo rti;
	protected Logger logger;

	public FileManager(RuntimeInfo runtimeinfo, Logger logger) {
		rti = runtimeinfo;
		this.logger = logger;
	}

	/**
	 * Get listing of files in the absolute path. Implementation varies, depending on whether you are working locally or against
	 * iServer.
	 * @param absolutepath - path to folder on local or iServer file system
	 * @param filetype - return just this file extension (e.g. 'rptdesign')
	 * @return List of filenames
	 */
	public abstract ArrayList<String> getFolderListing(String absolutepath, String filetype);

	/**
	 * Set the target file path to match local or iServer file system.
	 * @param foldername Target filename
	 * @return Qualified file name, based on implementation type
	 */
	public abstract String getAbsoluteSubfolderPath(String foldername);

	/**
	 * Download file from iServer to local file system. 
	 * When working locally, you will just get an error. 
	 * @param localfilepath Local path/filename to save file
	 * @param remotefilepath iServer volume path/filename to download from
	 * @return Success or not 
	 */
	public abstract boolean downloadFileFromServer(String localfilepath, String remotefilepath);

	/**
	 * Delete the file at this path.
	 * @param filepath path of the file to delete
	 * @return Success or not
	 */
	public abstract boolean deleteAbsoluteFilePath(String filepath);

	/** 
	 * Save design file in memory to local storage or iServer.
	 * @param rdh model representation of the design file
	 * @param targetfilename target file name or path of the design file
	 * @param asSameFile whether to replace the latest version (iServer only)
	 * @return Success or not
	 */
	public abstract boolean saveDesignFile(ReportDesignHandle rdh, String targetfilename, boolean asSameFile);

	/**
	 * The applicationName is taken as the path element just before the first
	 * home, draft, templates or uireports element of the report path.
	 * e.g. /ApplicationName/templates/folder
	 * @return applicationname
	 */
	public abstract StringBuilder getApplicationName();
	
	/**
	 * Return path to resource file defined by filename, relative to the application name. 
	 * 
	 * @param filename name of required resource file
	 * @return path to file, not verified if the resource file exists in this location.
	 */
	public String getResourceFilePath(String filename) {
		// No leading slash here, unlike getRelativeSubfolderPath, and only the filename is
		// lowercased. For example, app "Sales" and "Lib.RptLibrary" give "Sales/lib.rptlibrary".
		StringBuffer path = new StringBuffer(rti.getApplicationName());
		path.append("/");
		path.append(filename.toLowerCase());
		logger.finer(path.toString());
		return path.toString();
	}
	
	/**
	 * Set target filename to match application name
	 * Prepend default code element (e.g. for iServer use "/myapp/folder/filename")
	 * 
	 * @param foldername - args that follow the common path element (filename, folder etc)
	 * @return iServer formatted path
	 */
	public String getRelativeSubfolderPath(String foldername) {
		// Ensure there aren't two preceding or trailing slashes
		if (foldername.startsWith("/") || foldername.startsWith("\\")) {
			// Only one separator is stripped at each end, so "//x" keeps one leading slash. A null
			// foldername throws.
			foldername = foldername.substring(1);
		}
		if (foldername.endsWith("/") || foldername.endsWith("\\")) {
			foldername = foldername.substring(0, foldername.length()-1);
		}				
		// For example, "/reports/" with app "Sales" gives "/Sales/reports".
		StringBuilder path = new StringBuilder("/");
		path.append(rti.getApplicationName());
		path.append('/');
		path.append(foldername);
		return path.toString();
	}
	
	/**
	 * Return just the filename plus extension (chop off any path element)
	 * @param filepath absolute path including path and filename
	 * @return just the filename
	 */
	public String removePathFromFilename(String filepath) {
		StringBuilder filename = new StringBuilder(filepath);
		// A forward slash takes priority, and backslashes are only checked when no '/' exists. So
		// "a\b/c" gives "c", but "a/b\c" gives "b\c".
		int ix = filename.lastIndexOf("/");
		if (ix > -1) {
			filename.delete(0, ix+1);
		} else {
			ix = filename.lastIndexOf("\\");
			if (ix > -1) {
				filename.delete(0, ix+1);
			} 
		}
		return filename.toString();
	}
	
	/**
	 * The applicationName is taken as the path element just before the first
	 * home, draft, templates or uireports element of the report path.
	 * e.g. /ApplicationName/templates/folder
	 * @param pathdelim - / or \
	 * @return applicationname
	 */
	protected StringBuilder getApplicationName(String pathdelim) {
		StringBuilder sb = new StringBuilder();
		
		String path = rti.getFilename();
		
		// Tokens are split on pathdelim only, so the wrong delimiter leaves the whole path as one
		// token and no marker is found.
		StringTokenIterator st  = new StringTokenIterator(path, pathdelim);
		ArrayList<String> patharray = new ArrayList<String>();
		int foundix = -1;
		int counter = 0;
		while (st.hasNext()) {
			String el = st.next();
			// Marker names match case-insensitively, and only the first marker counts.
			if (el.equalsIgnoreCase("home") || el.equalsIgnoreCase("draft") || el.equalsIgnoreCase("templates") || el.equalsIgnoreCase("uireports")) {
				// Application folder is the element just before this one, e.g. <app>/home/folder
				foundix = counter - 1;
				break;
			}
			patharray.add(el);
			counter++;
		}
		// When no name is found, this logs and returns an empty builder; it never throws.
		if (foundix < 0) {
			logger.severe("Can't find application folder name in " + path);
		} else {
			sb = new StringBuilder(patharray.get(foundix));
			logger.finer("Got application name: " + sb.toString());
		}
		
		return sb;
	}
}
