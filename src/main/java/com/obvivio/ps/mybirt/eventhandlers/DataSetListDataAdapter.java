/*
 * Lists, as a scripted data set, the data sets a report can use. beforeOpen gathers the design's
 * own data sets first, then those of each attached library in list order, dropping any whose name
 * starts with an underscore. fetch then returns one row per gathered data set until the iterator
 * is exhausted. The iterator field is the only state the two methods share, so fetch relies on
 * beforeOpen having run first on the same instance.
 */
package com.obvivio.ps.mybirt.eventhandlers;

import com.obvivio.ps.mybirt.util.LogHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.birt.report.engine.api.script.IReportContext;
import org.eclipse.birt.report.engine.api.script.IUpdatableDataSetRow;
import org.eclipse.birt.report.engine.api.script.ScriptException;
import org.eclipse.birt.report.engine.api.script.eventadapter.ScriptedDataSetEventAdapter;
import org.eclipse.birt.report.engine.api.script.instance.IDataSetInstance;
import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.LibraryHandle;
import org.eclipse.birt.report.model.api.ModuleHandle;

public class DataSetListDataAdapter extends ScriptedDataSetEventAdapter 
{
	
	private Iterator<DataSetHandle> iterator;
	
	@Override
	public boolean fetch(IDataSetInstance dataSet, IUpdatableDataSetRow row) throws ScriptException 
	{
		Logger logger = LogHelper.getLogger();
		
		// Once every gathered data set has been returned, the logger opened in beforeOpen is
		// closed and false ends the row stream; an empty list ends it on the first call.
		if (iterator.hasNext()) 
		{
			DataSetHandle dataset = iterator.next();
			// The row carries the element name; the qualified form is only written to the log.
			row.setColumnValue("datasetname", dataset.getName());
			row.setColumnValue("localname", "TBD");
			logger.finer(dataset.getQualifiedName());		
			return true;
		}
		LogHelper.closeLogger();
		return false;
	}

	@Override
	public void beforeOpen(IDataSetInstance dataSet, IReportContext reportContext) throws ScriptException 
	{
		super.beforeOpen(dataSet, reportContext);
		Logger logger = LogHelper.initLogging(reportContext);
		logger.fine("start");
		
		//Populate the library list
		List<ModuleHandle> liblist = reportContext.getDesignHandle().getLibraries();
		logger.fine("Libs: " + liblist.size());

		//Accumulate datasets
		List<DataSetHandle> alldatasets = new ArrayList<DataSetHandle>();
		// The design's own data sets only: getAllDataSets would add its libraries' data sets,
		// which the loop below lists.
		List<DataSetHandle> list = reportContext.getDesignHandle().getDataSets().getContents();
		if (list != null)
			for (DataSetHandle dataset : list)
				if (!dataset.getName().startsWith("_"))
					alldatasets.add(dataset);
		
		int libcounter = -1;
		logger.finer("Getting data sets");
		while (true)
		{
			libcounter++;
			if (libcounter >= liblist.size()) break;
			LibraryHandle lh = (LibraryHandle) liblist.get(libcounter);
			
			// Libraries are visited in the order getLibraries returned them, so their data sets
			// follow the design's own in the output.
			list = lh.getAllDataSets();
			if (list != null)
				for (DataSetHandle dataset : list)
					if (!dataset.getName().startsWith("_"))
						alldatasets.add(dataset);
		}
		
		logger.finer("Found " + alldatasets.size() + " dataset(s)");
		iterator = alldatasets.iterator();
	}
	
}
