/*
 * Deletes named design files from the draft subfolder while the report is generated, and reports
 * the outcome to the calling report through the DELETEOK global variable. It is set to "1" when
 * every deletion succeeded, and to "-1" when any failed or an exception was thrown. The file names
 * come from pDesignFile, or from the multi-value pMultiDesignFile when that is absent. deleteFiles
 * uses the RuntimeInfo built in beforeFactory to resolve the draft folder, so it must be called
 * after that setup.
 */
package com.obvivio.ps.mybirt.eventhandlers;

import com.obvivio.ps.mybirt.util.LogHelper;
import com.obvivio.ps.mybirt.util.RuntimeInfo;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.report.engine.api.script.IReportContext;
import org.eclipse.birt.report.engine.api.script.element.IReportDesign;
import org.eclipse.birt.report.engine.api.script.eventadapter.ReportEventAdapter;

public class DeleteDraftFilesReportAdapter extends ReportEventAdapter {
	
	protected Logger _logger = null;
	protected RuntimeInfo _runtimeinfo;
	
	@Override
	public void beforeFactory(IReportDesign report, IReportContext reportContext) 
	{
		try
		{
			_logger = LogHelper.initLogging(reportContext);
			_runtimeinfo = new RuntimeInfo(reportContext, _logger);
			
			_logger.finer("DeleteDraftFilesReportAdapter:beforeFactory:" + new Date().toString());
			
			//Get the design file name from the single parameter, or assume an array of filenames for the multiple parameter 
			String[] filenames = null;
			String filename = (String) reportContext.getParameterValue("pDesignFile");
			Object[] multifiles = null;
			if (filename == null)
			{
				_logger.finer("No pDesignFile parameter - using pMultiDesignFile");
				multifiles = (Object[]) reportContext.getParameterValue("pMultiDesignFile");
				// With neither parameter supplied the method returns before any deletion, leaving
				// DELETEOK unset.
				if (multifiles == null)
				{
					_logger.severe("No pMultiDesignFile parameter either");
					return;
				}
				
				//Convert to a concrete array of strings
				filenames = new String[multifiles.length];
				for (int i=0; i<multifiles.length; i++)
				{
					final String fn = multifiles[i].toString();
					filenames[i] = fn;
					_logger.finer("pMultiDesignFile:" + fn);
				}
			}
			else
			{
				_logger.finer("Filename: " + filename);
				filenames = new String[] { filename };
			}
			
			//Delete files
			boolean res = deleteFiles(filenames);
			if (res)
			{
				reportContext.setGlobalVariable("DELETEOK", "1");
				_logger.finer("Success");
			}
			else
			{
				reportContext.setGlobalVariable("DELETEOK", "-1");
				_logger.finer("Failed");
			}
		}
		catch (Exception ex)
		{
			_logger.log(Level.SEVERE, "Error", ex);
			reportContext.setGlobalVariable("DELETEOK", "-1");
		}
		
		LogHelper.closeLogger();
	}
	
	protected boolean deleteFiles(String[] files)
	{
		boolean res = true;
		
		for (int i=0; i<files.length; i++)
		{
			// Only the name returned by removePathFromFilename is joined to the draft folder path,
			// so every file is looked up in that one folder.
			String filename = _runtimeinfo.removePathFromFilename(files[i]);
			String filepath = _runtimeinfo.getAbsoluteSubfolderPath("draft") + "/" + filename;
			// The non-short-circuit &= still attempts every remaining file after a failure, and
			// the result is true only if each deletion returned true; an empty array yields true.
			res &= _runtimeinfo.deleteAbsoluteFilePath(filepath);
		}
		
		return res;
	}
}
