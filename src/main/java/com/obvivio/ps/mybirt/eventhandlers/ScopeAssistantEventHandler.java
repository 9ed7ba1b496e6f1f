package com.obvivio.ps.mybirt.eventhandlers;

import com.obvivio.ps.mybirt.util.DesignConstants;

import java.util.List;

import org.eclipse.birt.report.engine.api.script.IReportContext;
import org.eclipse.birt.report.engine.api.script.ScriptException;
import org.eclipse.birt.report.engine.api.script.element.IReportDesign;
import org.eclipse.birt.report.engine.api.script.eventadapter.ReportEventAdapter;
import org.eclipse.birt.report.model.api.LibraryHandle;

/**
 * Saves the design's library list under "__liblist" so data sets rendered later without libraries
 * on the design handle can still find library data sets.
 */
public class ScopeAssistantEventHandler extends ReportEventAdapter {

	@Override
	public void beforeFactory(IReportDesign report, IReportContext reportContext) throws ScriptException 
	{
		//Save list of used libraries for picking up remote datasets, during later render without a design handle
		List<LibraryHandle> liblist = reportContext.getDesignHandle().getLibraries();
		reportContext.setGlobalVariable(DesignConstants.LIBLIST_GLOBAL, liblist);		
	}
}
