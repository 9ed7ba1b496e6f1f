/*
 * Serves a folder listing as a scripted data set. beforeOpen resolves the "folder" input parameter
 * to an absolute path, lists the files of the requested type and rewrites each entry as
 * /application/folder/name. fetch splits each such path into filename, extension and version
 * columns, adding a running row number and a localised display name. The iterator, counter and
 * saved report context are shared between the two calls, so beforeOpen must run first.
 */
package com.obvivio.ps.mybirt.eventhandlers;

import com.obvivio.ps.mybirt.util.LogHelper;
import com.obvivio.ps.mybirt.util.RuntimeInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

import org.eclipse.birt.report.engine.api.script.IReportContext;
import org.eclipse.birt.report.engine.api.script.IUpdatableDataSetRow;
import org.eclipse.birt.report.engine.api.script.ScriptException;
import org.eclipse.birt.report.engine.api.script.eventadapter.ScriptedDataSetEventAdapter;
import org.eclipse.birt.report.engine.api.script.instance.IDataSetInstance;

public class FilelistDataSetAdapter extends ScriptedDataSetEventAdapter 
{
	
	private Iterator<String> iterator;
	
	/** Running row number written to the "counter" column */
	private int counter;
	
	private IReportContext reportContext;
	
	@Override
	public boolean fetch(IDataSetInstance dataSet, IUpdatableDataSetRow row) throws ScriptException 
	{
		Logger logger = LogHelper.getLogger();
		
		if (iterator.hasNext()) 
		{
			// Incremented before use, so the first row's counter is 1.
			counter++;
			row.setColumnValue("counter", counter);
			
			String filepath = iterator.next();
			row.setColumnValue("filepath", filepath);
			logger.finer("Filepath=" + filepath);
			
			//Set filename part				
			int ix1 = filepath.lastIndexOf("/");
			if (ix1 > -1) filepath = filepath.substring(ix1 + 1);
			
			//Set version part (if present)
			int ix2 = filepath.lastIndexOf(";");
			// The version after the last semicolon is split off before the extension, so the
			// extension comes from what remains; without one the version defaults to "1". For
			// "/app/reports/sales.rptdesign;3" this gives version "3", extension "rptdesign" and
			// filename "sales".
			if (ix2 > -1)
			{
				String version = filepath.substring(ix2 + 1);
				row.setColumnValue("version", version);
				filepath = filepath.substring(0, ix2);
			}
			else row.setColumnValue("version", "1");
			
			//Set extension part (if present)
			ix2 = filepath.lastIndexOf(".");
			if (ix2 > -1)
			{
				String extension = filepath.substring(ix2 + 1);
				row.setColumnValue("extension", extension);
				filepath = filepath.substring(0, ix2);
			}

			row.setColumnValue("filename", filepath);
			
			//Set local language filename
			String localname = reportContext.getMessage(filepath);
			// The base name, without extension or version, is the message key; when getMessage
			// finds nothing for it the base name itself is shown.
			if (localname == null) localname = filepath;
			row.setColumnValue("localname", localname);
			
			return true;
		}
		LogHelper.closeLogger();
		return false;
	}

	@Override
	public void beforeOpen(IDataSetInstance dataSet, IReportContext reportContext) throws ScriptException 
	{
		//Set context
		super.beforeOpen(dataSet, reportContext);
		this.reportContext = reportContext;
		
		//Set logging
		Logger logger = LogHelper.initLogging(reportContext);

		//Create runtime information
		RuntimeInfo rti = new RuntimeInfo(reportContext, logger);
		
		//Get directory listing
		String subfolder = (String) dataSet.getInputParameterValue("folder");
		String filetype = (String) dataSet.getInputParameterValue("filetype");
		// A folder containing a ".." segment produces an empty listing instead of being resolved.
		if (hasParentSegment(subfolder))
		{
			logger.warning("Folder not allowed: " + subfolder);
			iterator = new ArrayList<String>().iterator();
			counter = 0;
			return;
		}
		String absolutefolder = rti.getAbsoluteSubfolderPath(subfolder);
		logger.finer("Absolute folder = " + absolutefolder);		
		ArrayList<String> files = rti.getFolderListing(absolutefolder, filetype);
		
		//Mung filename to be used as key value and as file path
		for (int i=0; i<files.size(); i++)
		{
			// Each insert goes at position 0, so the pieces are added in reverse: name
			// "a.rptdesign", folder "reports" and application "app" give
			// "/app/reports/a.rptdesign".
			StringBuilder file = new StringBuilder(files.get(i));
			file.insert(0, '/');
			file.insert(0, subfolder);
			file.insert(0, '/');
			file.insert(0, rti.getApplicationName());
			file.insert(0, '/');
			files.set(i, file.toString());
			logger.finer(file.toString());
		}
		
		//Set list
		iterator = files.iterator();
		
		//Reset count
		counter = 0;
	}
	
	/** Tests if a relative folder name contains a ".." segment */
	private static boolean hasParentSegment(String folder)
	{
		if (folder == null) return false;
		// Splits on both forward and back slashes and trims each part, so " .. " also counts; a
		// null folder has no segments.
		for (String part : folder.split("[/\\\\]"))
			if (part.trim().equals("..")) return true;
		return false;
	}
}
