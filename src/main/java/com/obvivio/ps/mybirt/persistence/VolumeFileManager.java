package com.obvivio.ps.mybirt.persistence;

import com.obvivio.ps.mybirt.idapi.AdministrateWrapper;
import com.obvivio.ps.mybirt.idapi.FilesFoldersWrapper;
import com.obvivio.ps.mybirt.idapi.UserRoleWrapper;
import com.obvivio.ps.mybirt.util.RuntimeInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.report.model.api.ReportDesignHandle;

/** 
 * Provides access to files on an iServer volume through web services. The RuntimeInfo
 * provides the iServer session info for accessing iServer and finding application files.
 * Saving files to iServer is done by saving a local temp copy and uploading it.
 *
 */
public class VolumeFileManager extends FileManager {

	public VolumeFileManager(RuntimeInfo runtimeinfo, Logger logger) {
		super(runtimeinfo, logger);
	}

	@Override
	public ArrayList<String> getFolderListing( String absolutepath, String filetype ) {
		
		String serverurl = rti.getServerURL();
		String volume = rti.getVolume();
		String authid = rti.getAuthId();
		String username = rti.getUsername();
		logger.finer("Read environment from app context; ServerURL=" + serverurl + ", Volume=" + volume + ", User=" + username);

		// Connect with the user's credentials
		UserRoleWrapper user = new UserRoleWrapper(serverurl, logger);
		user.connect(volume, authid);
		
		// Null or empty means "*", i.e. every file type.
		if (filetype == null || "".equalsIgnoreCase(filetype)) {
			filetype="*";
		}
		FilesFoldersWrapper filesfolders = new FilesFoldersWrapper(serverurl, logger);
		filesfolders.connect(volume, authid);
		ArrayList<String> files = filesfolders.getFilesAndFolders(absolutepath, false, filetype, false);
		
		// Strip prefix from filename
		for (int i=0; i<files.size(); i++) {
			String file = files.get(i);
			int ix = file.lastIndexOf('/');
			file = file.substring(ix+1);
			files.set(i, file);
		}
		return files;
	}
	

	@Override
	public String getAbsoluteSubfolderPath(String foldername) {
		// Volume paths start at the volume root, so the relative form is already absolute.
		return getRelativeSubfolderPath(foldername);
	}
	
	/**
	 * Download file from volume and save to absolute localfilepath.
	 * 
	 * @param localfilepath local path to save the file to
	 * @param remotefilepath volume path of the file to download
	 * @return success or failure
	 */
	@Override
	public boolean downloadFileFromServer(String localfilepath, String remotefilepath) {
		FilesFoldersWrapper ffw = new FilesFoldersWrapper(rti.getServerURL(), logger);
		ffw.connect(rti.getVolume(), rti.getAuthId());
		boolean res  = ffw.downloadFile(localfilepath, remotefilepath);
		if (!res) {
			logger.severe(ffw.getLastErrorMsg());
		} else {
			logger.fine("Downloaded file to : " + localfilepath);
		}
		return res;
	}
	
	@Override
	public boolean deleteAbsoluteFilePath(String filepath) {
		logger.finer("Delete file from volume: " + filepath);
		AdministrateWrapper aw = new AdministrateWrapper(rti.getServerURL(), logger);
		aw.connect(rti.getVolume(), rti.getAuthId());
		// The wrapper takes an array; only this one path is passed.
		return aw.deleteFiles(new String[]{filepath});
	}
	
	/**
	 * Copy the file to a local temp folder and then upload it to iServer.
	 * You must provide a valid iServer path.
	 * @param rdh design representation
	 * @param targetfilename iServer path of the target file
	 * @param replacelatest whether to replace the latest version
	 * @return success or failure
	 */
	@Override
	public boolean saveDesignFile(ReportDesignHandle rdh, String targetfilename, boolean replacelatest) {

		logger.finer("Targetfilename: " + targetfilename);
		// Each save has a temp file name of its own, so saves in one JVM may overlap.
		String tempfilepath = System.getProperty("java.io.tmpdir") + "/newreport" + UUID.randomUUID() + ".rptdesign";
		
		logger.finer("Save temp local copy to: " + tempfilepath);
		try {
			rdh.saveAs(tempfilepath);
		} catch (IOException ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);
			return false;
		}
		logger.finer("Local save ok.");
		
		// Upload server file
		logger.finer("Uploading file to iServer as:" + targetfilename);
		logger.finer("ReplaceLatest=" + replacelatest);
		FilesFoldersWrapper ffw = new FilesFoldersWrapper(rti.getServerURL(), logger);
		ffw.connect(rti.getVolume(), rti.getAuthId());
		
		String fileid = ffw.uploadFile(tempfilepath, targetfilename, replacelatest);
		
		logger.finer("Uploaded file returned id:" + fileid);
		
		logger.finer("Deleting " + tempfilepath);
		// The temp copy is removed after the upload. A failed delete is only logged and does not
		// change the result, which is whether the upload returned a file id.
		File f = new File(tempfilepath);
		if (f.exists()) {
			logger.finer("Delete temp file: " + f.delete());
		}
		return fileid != null;
	}
	
	@Override
	public StringBuilder getApplicationName() {		
		// Volume paths always use forward slashes.
		return super.getApplicationName("/");
	}

}
