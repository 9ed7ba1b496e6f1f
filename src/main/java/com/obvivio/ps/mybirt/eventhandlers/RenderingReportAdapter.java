/*
 * Applies a mode-specific design transformation during report generation. onPrepare stores the
 * design's library list in a global variable and reads the mode parameter. It then builds the
 * matching ReportRenderer, which is given the logger, initialised and rendered. beforeFactory
 * later closes the design handle and calls the renderer's afterClose. The design handle, renderer
 * and logger are kept in fields between the two events, so both must reach the same adapter
 * instance.
 */
package com.obvivio.ps.mybirt.eventhandlers;

import com.obvivio.ps.mybirt.renderers.ComponentListReportRenderer;
import com.obvivio.ps.mybirt.renderers.EditModeReportRenderer;
import com.obvivio.ps.mybirt.renderers.LockModeReportRenderer;
import com.obvivio.ps.mybirt.renderers.ReportRenderer;
import com.obvivio.ps.mybirt.renderers.SaveModeReportAdapter;
import com.obvivio.ps.mybirt.renderers.UnlockModeReportRenderer;
import com.obvivio.ps.mybirt.renderers.ViewModeReportRenderer;
import com.obvivio.ps.mybirt.util.DesignConstants;
import com.obvivio.ps.mybirt.util.LogHelper;
import com.obvivio.ps.mybirt.util.RuntimeInfo;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.report.engine.api.script.IReportContext;
import org.eclipse.birt.report.engine.api.script.ScriptException;
import org.eclipse.birt.report.engine.api.script.element.IReportDesign;
import org.eclipse.birt.report.engine.api.script.eventadapter.ReportEventAdapter;
import org.eclipse.birt.report.model.api.LibraryHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;

public class RenderingReportAdapter extends ReportEventAdapter 
{
	private ReportDesignHandle _rdh;
	private ReportRenderer renderer;
	private Logger logger;
		
	@Override
	public void onPrepare (IReportContext reportContext)
	{
		logger = null;
		try
		{
			//Activate logging
			logger = LogHelper.initLogging(reportContext);
			
			//Set up runtime variable
			RuntimeInfo rti = new RuntimeInfo(reportContext, logger);
			
			//Save list of used libraries for picking up remote datasets at runtime
			List<LibraryHandle> liblist = reportContext.getDesignHandle().getLibraries();
			// DataSetFieldListDataAdapter falls back to this list when the design handle it sees
			// has no libraries.
			reportContext.setGlobalVariable(DesignConstants.LIBLIST_GLOBAL, liblist);		
			
			//Gets report handle
			_rdh = reportContext.getDesignHandle();
			
			//Get parameters
			logger.finer("******************** onPrepare ********************");
			logger.fine("Report=" + rti.getFilename());
			String mode = (String) reportContext.getParameterValue(DesignConstants.PARAMETER_MODE);
			// Without a mode the design is left as it is and no renderer is chosen.
			if (mode == null)
			{
				logger.fine("No __Mode parameter => do nothing to design");
				return;
			}
			logger.fine("Mode=" + mode);
			logger.finer("Locale=" + reportContext.getLocale().toString());
			
			//Dynamically switch on processing - this is a factory that instantiates different renderers depending on the mode
			renderer = null;
			// Modes are matched ignoring case; components1 and components2 both use
			// ComponentListReportRenderer, differing only in the boolean passed to it.
			if (mode.equalsIgnoreCase("view"))
				renderer = new ViewModeReportRenderer(rti);
			else if (mode.equalsIgnoreCase("edit"))
				renderer = new EditModeReportRenderer(rti);
			else if (mode.equalsIgnoreCase("components1"))
				renderer = new ComponentListReportRenderer(rti, false);
			else if (mode.equalsIgnoreCase("components2"))
				renderer = new ComponentListReportRenderer(rti, true);
			else if (mode.equalsIgnoreCase("unlock"))
				renderer = new UnlockModeReportRenderer(rti);
			else if (mode.equalsIgnoreCase("lock"))
				renderer = new LockModeReportRenderer(rti);
			else if (mode.equalsIgnoreCase("detach"))
				renderer = new SaveModeReportAdapter(rti);
			else
			{
				// An unrecognised mode is logged and the design left untouched.
				logger.severe("Unrecognised mode: " + mode);
				return;
			}
			
			//Initiate and run the report renderer for this mode
			renderer.setLogger(logger);
			renderer.initialise();
			renderer.render();
			
			logger.finer("Exit onPrepare event handler");
		}
		catch (Throwable t)
		{
			// Any Throwable, errors included, is logged here and not passed on to the report
			// engine.
			logger.log(Level.SEVERE, "Caught exception in report event handler", t);
		}
	}

	@Override
	public void beforeFactory(IReportDesign report, IReportContext reportContext) throws ScriptException 
	{
		try
		{
			//Activate logging
			if (logger == null)
			{
				// A null logger here means onPrepare ran on another instance of this adapter, so
				// this instance's design handle and renderer were not set by it.
				logger = LogHelper.initLogging(reportContext);
				logger.severe("Had to initialise logging again => new event handler on each event - bad config");
			}
			
			logger.finer("******************** beforeFactory ********************");
	
			//Close report and notify renderer so it can commit resources
			_rdh.close();
			// Without a renderer (no or an unrecognised __Mode) there is nothing to commit.
			if (renderer != null)
				renderer.afterClose();
			
			logger.finer("Exit beforeFactory event handler");
		}
		catch (Throwable t)
		{
			logger.log(Level.SEVERE, "Caught exception in report event handler", t);
		}
		finally
		{
			// The logger is closed on every path, including after a caught error, ending the
			// logging begun in onPrepare.
			LogHelper.closeLogger();
		}
	}
	
}
