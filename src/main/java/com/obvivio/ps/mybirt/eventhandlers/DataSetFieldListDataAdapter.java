package com.obvivio.ps.mybirt.eventhandlers;

import com.obvivio.ps.mybirt.util.DesignConstants;
import com.obvivio.ps.mybirt.util.LogHelper;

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
import org.eclipse.birt.report.model.api.MemberHandle;
import org.eclipse.birt.report.model.api.ModuleHandle;
import org.eclipse.birt.report.model.api.ResultSetColumnHandle;

/**
 * Scripted data set that lists the result set columns of one named data set. Rows have "fieldname"
 * and "datatype". The data set is looked up in the design first, then in each library.
 */
public class DataSetFieldListDataAdapter extends ScriptedDataSetEventAdapter
{
	
	private Iterator<ResultSetColumnHandle> iterator;
	
	@Override
	public boolean fetch(IDataSetInstance dataSet, IUpdatableDataSetRow row) throws ScriptException 
	{
		// A null iterator means beforeOpen found no matching data set or no cached columns, so this
		// data set returns no rows.
		if (iterator == null)
		{
			LogHelper.closeLogger();
			return false;
		}
		
		Logger logger = LogHelper.getLogger();
		if (iterator.hasNext()) 
		{
			ResultSetColumnHandle column = iterator.next();
			String colname = column.getColumnName();
			logger.finer(colname);
			row.setColumnValue("fieldname", colname);
			row.setColumnValue("datatype", column.getDataType());
			return true;
		}
		// The logger is closed only after the last column has been returned.
		LogHelper.closeLogger();
		return false;
	}

	@Override
	public void beforeOpen(IDataSetInstance dataSet, IReportContext reportContext) throws ScriptException 
	{
		super.beforeOpen(dataSet, reportContext);
		Logger logger = LogHelper.initLogging(reportContext);
		logger.finest("start");
		
		//Populate the library list
		List<ModuleHandle> liblist = reportContext.getDesignHandle().getLibraries();
		// When the design handle has no libraries, the list saved under "__liblist" by the report
		// event handlers is used instead.
		if (liblist.size() == 0)	//No libraries on the design handle - use the list saved in the global variable
			liblist = (List<ModuleHandle>) reportContext.getGlobalVariable(DesignConstants.LIBLIST_GLOBAL);
		
		logger.fine("Library count: " + liblist.size());
		
		//Get the requested dataset name
		String datasetname = (String) dataSet.getInputParameterValue("dataset");
		// Only the text after the first dot is kept, so "lib.Orders" becomes "Orders". A name
		// without a dot is kept whole.
		datasetname = datasetname.substring(datasetname.indexOf(".") + 1);
		logger.fine("Looking for dataset: " + datasetname);
		
		// Look in the design first
		DataSetHandle dsh = reportContext.getDesignHandle().findDataSet(datasetname);
		
		// If found locally, we're done
		int libcounter = -1;
		// Libraries are searched in list order, and the first match wins.
		while (dsh == null)
		{
			//Search by library
			libcounter++;
			if (libcounter >= liblist.size()) break;
			LibraryHandle lh = (LibraryHandle) liblist.get(libcounter);
			logger.finer("Library: " + lh.getNamespace());
			dsh = lh.findDataSet(datasetname);
		}
		
		if (dsh == null)
		{
			logger.warning("Dataset not found");
			iterator = null;
			return;
		}
		else logger.finer("Found dataset");
		
		//Get the list of result set columns; a data set without cached metadata has none
		if (dsh.getCachedMetaDataHandle() == null)
		{
			iterator = null;
			return;
		}
		MemberHandle mh = dsh.getCachedMetaDataHandle().getResultSet();
		iterator = mh.iterator();		
	}	
}
