package com.obvivio.ps.mybirt.eventhandlers;

import com.obvivio.ps.mybirt.idapi.FilesFoldersWrapper;
import com.obvivio.ps.mybirt.persistence.FrameworkLinker;
import com.obvivio.ps.mybirt.util.LogHelper;
import com.obvivio.ps.mybirt.util.RuntimeInfo;

import java.io.File;
import java.util.UUID;
import java.util.logging.Logger;

import org.eclipse.birt.report.engine.api.script.IReportContext;
import org.eclipse.birt.report.engine.api.script.element.IReportDesign;
import org.eclipse.birt.report.engine.api.script.eventadapter.ReportEventAdapter;

/**
 * Copies a design into the "draft" subfolder with the framework library reference added. The
 * global variable "OPENFILE" receives the resulting draft path, or "FAILED".
 */
public class OpenDesignReportAdapter extends ReportEventAdapter
{
	protected Logger logger;
	protected RuntimeInfo rti;
	protected IReportContext reportContext;
	protected IReportDesign report;
	
	private final String GLOBAL_VARIABLE = "OPENFILE";
	private final String FAILED = "FAILED";

	public void beforeFactory(IReportDesign report, IReportContext reportContext) 
	{
		this.reportContext = reportContext;
		this.report = report;
		
		logger = LogHelper.initLogging(reportContext);
		rti = new RuntimeInfo(reportContext, logger);
		
		//Initialise value of global variable used to pass the filepath of the opened file back to the invoking report
		reportContext.setGlobalVariable(GLOBAL_VARIABLE, "");
		
		//Get path passed by invoker
		String openfilepath = (String) reportContext.getParameterValue("pDesignFile");
		logger.finer("pDesignFile=" + openfilepath);

		//Check if editing file that is already in the draft folder
		if (isSourceFileTargetFile(openfilepath))
		{
			logger.warning("Report of same name already in draft folder - assume no design changes needed");
			reportContext.setGlobalVariable(GLOBAL_VARIABLE, openfilepath);
			LogHelper.closeLogger();
			return;
		}
		
		//Set other names
		String filename = rti.removePathFromFilename(openfilepath);
		
		//Create framework linker
		FrameworkLinker linker = new FrameworkLinker(rti, logger);
		
		// When isOniHub is true, the source and library are downloaded to a new folder in the JVM
		// temp folder and combined there, and the result is uploaded. Otherwise the local home and
		// draft subfolders are used directly.
		if (rti.isOniHub())
		{
			//Set other paths
			String libpath = linker.getFrameworkLibraryPath();						
			String tempfolder = System.getProperty("java.io.tmpdir") + '/' + UUID.randomUUID() + '/';
			// The library keeps its relative path below the temp folder, so any subfolders in
			// libpath must exist before the download.
			String templibrarypath = tempfolder + libpath;
			String tempsourcedesignpath = tempfolder + "sourcereport.rptdesign";
			
			//Make sure a sub-folder exists
			File file = new File(templibrarypath);
			file = file.getParentFile();
			if (!file.exists())
			{
				logger.finer("Subfolder for library does not exist: " + file);
				// The mkdirs result is only logged.
				boolean r = file.mkdirs();
				logger.finer("Created subfolder: " + r);
			}
			
			//Download framework library and source rptdesign from server
			downloadFilesFromServer(openfilepath, tempsourcedesignpath, libpath, templibrarypath);
			
			//Create the target file
			final String temptargetdesignpath = tempfolder + "targetreport.rptdesign";
			// The temp folder takes the place the resource folder has in the local branch, since
			// the library was downloaded below it.
			boolean res = linker.copyDesignAndAddFramework(tempsourcedesignpath, temptargetdesignpath, tempfolder);
			
			//Upload target report to server if created
			if (res)
			{
				sendFileToServerDraftFolder(temptargetdesignpath, filename);
				String remotefilename = rti.getAbsoluteSubfolderPath("draft") + '/' + filename;
				// Same value sendFileToServerDraftFolder has already set.
				reportContext.setGlobalVariable(GLOBAL_VARIABLE, remotefilename);
			}
			else reportContext.setGlobalVariable(GLOBAL_VARIABLE, FAILED);
					
			//Delete all temporary files
			logger.fine("Deleting temporary files");
			// Temporary files and their folders are removed whether or not the copy succeeded.
			deleteTemporaryFile(tempsourcedesignpath);
			deleteTemporaryFile(temptargetdesignpath);
			deleteTemporaryFile(templibrarypath);
			deleteTemporaryFile(file.getPath());
			deleteTemporaryFile(tempfolder);
		}
		else
		{
			//Set paths for operating on the local file system
			final String sourcepath = rti.getAbsoluteSubfolderPath("home") + '/' + filename;
			final String targetpath = rti.getAbsoluteSubfolderPath("draft") + '/' + filename;
			// Resource folder comes from the app context key "birt.viewer.resource.path".
			final String resourcefolder = (String) rti.getReportContext().getAppContext().get("birt.viewer.resource.path");
			
			//Copy contents of source file, and add framework library reference
			boolean res = linker.copyDesignAndAddFramework(sourcepath, targetpath, resourcefolder);
			
			//Set global variable for return value to originating report
			if (res) reportContext.setGlobalVariable(GLOBAL_VARIABLE, targetpath);
			else reportContext.setGlobalVariable(GLOBAL_VARIABLE, FAILED);
		}
		LogHelper.closeLogger();
	}
	
	/** Tests if the file we're trying to edit is an edited copy already in draft folder */
	private boolean isSourceFileTargetFile(String sourcefilepath)
	{
		String sourcefilename = rti.removePathFromFilename(sourcefilepath);
		// Compared by plain string equality, so a differently written path to the same draft file
		// does not match.
		String targetFilename = rti.getRelativeSubfolderPath("draft") + '/' + sourcefilename;
		logger.finer("Target filename for edited file:" + targetFilename);

		return sourcefilepath.equals(targetFilename);
	}

	/** Downloads framework library and source rptdesign from the server.
	 * @param libpath Relative library path - may include subfolder
	 * @param templibrarypath full path on local disk including subfolders, for copying the library to   
	 */
	private void downloadFilesFromServer(String remotedesignpath, String localdesignpath, String libpath, String templibrarypath)
	{
		//Download copy of design file from server to temporary local filesystem
		logger.finer("Downloading copy of design file from: " + remotedesignpath + " to " + localdesignpath);
		rti.downloadFileFromServer(localdesignpath, remotedesignpath);		
		
		//Download local copy of framework library
		{
			logger.finer("Downloading local copy of " + libpath + " to " + templibrarypath);
			
			//Get library from server
			rti.downloadFileFromServer(templibrarypath, "/Resources/" + libpath);
		}		
	}
	
	/** Sends file to draft folder on the server
	 *  
	 * @param localpath Full path including subfolders of full source path
	 * @param filename File name of file on server, excluding folders
	 */
	private void sendFileToServerDraftFolder(String localpath, String filename)
	{
		//Create wrapper
		final FilesFoldersWrapper ffw = new FilesFoldersWrapper(rti.getServerURL(), logger);
		ffw.connect(rti.getVolume(), rti.getAuthId());
		
		//Upload file
		final String remotefilename = rti.getAbsoluteSubfolderPath("draft") + '/' + filename;
		logger.finer("Uploading attached design as:" + remotefilename);
		String fileid = ffw.uploadFile(localpath, remotefilename, true);
		logger.finer("Upload complete. New fileid = " + fileid);
		
		//Set global variable for return value to originating report
		reportContext.setGlobalVariable(GLOBAL_VARIABLE, remotefilename);
	}
	
	/**
	 * Null paths and missing files are skipped. The delete result is not checked.
	 */
	private void deleteTemporaryFile(String filepath)
	{
		if (filepath != null)
		{
			logger.finer("Deleting " + filepath);
			File f = new File(filepath);
			if (f.exists()) f.delete();
		}
	}
}
