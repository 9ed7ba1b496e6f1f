/*
 * Rewrites a table's design before it is prepared. It walks up from the table to the first
 * ancestor whose name starts with SLOT_PREFIX and reads that ancestor's pFields and pDataset user
 * properties. It then binds the matching design TableHandle to that dataset and fills one column
 * per field with a binding, a header label and a detail data item. If the design table or the
 * dataset cannot be resolved, it logs a warning and returns without changing anything.
 */
package com.obvivio.ps.mybirt.eventhandlers;

import com.obvivio.ps.mybirt.util.DesignConstants;
import com.obvivio.ps.mybirt.util.LogHelper;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.report.engine.api.script.IReportContext;
import org.eclipse.birt.report.engine.api.script.ScriptException;
import org.eclipse.birt.report.engine.api.script.element.IDesignElement;
import org.eclipse.birt.report.engine.api.script.element.IReportElement;
import org.eclipse.birt.report.engine.api.script.element.ITable;
import org.eclipse.birt.report.engine.api.script.eventadapter.TableEventAdapter;
import org.eclipse.birt.report.model.api.CellHandle;
import org.eclipse.birt.report.model.api.DataItemHandle;
import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.LabelHandle;
import org.eclipse.birt.report.model.api.LibraryHandle;
import org.eclipse.birt.report.model.api.PropertyHandle;
import org.eclipse.birt.report.model.api.RowHandle;
import org.eclipse.birt.report.model.api.StructureFactory;
import org.eclipse.birt.report.model.api.TableHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.elements.structures.ComputedColumn;

/**
 * Custom table event handler that binds the table to a dataset configured in the user
 * properties of its nearest parent element whose name starts with "Slot".
 * <p>
 * In particular it uses two user properties:<br>
 * <i>pDataset</i> - Name of the dataset that should be assigned to the table<br> 
 * <i>pFields</i> - A pipe (|) seperated string of the fields that have been selected for display
 * <p>
 * Using these parameters it dynamically generates column -> field bindings. For each field it
 * then adds a label to the header row and a data item to the detail row.
 */

public class TableBindingEventAdapter extends TableEventAdapter 
{
	private Logger logger;
	
	public TableBindingEventAdapter() 
	{
		super();
	}

	public void onPrepare(ITable table, IReportContext reportContext) throws ScriptException 
	{
		logger = LogHelper.initLogging(reportContext);
		
		logger.finer("******************** onPrepare ********************");
				
		String pDataset = null;
		String pFields = null;
		
		// The walk starts at the table itself, so a table whose own name has the prefix supplies
		// its own properties. It stops at the first match, or when getParent returns null.
		IDesignElement parent = table;
		logger.finer("Finding parent component and properties");
		try
		{
			while(parent != null) 
			{
				logger.finer(parent.toString());
				if(parent instanceof IReportElement)
				{
					String name = ((IReportElement)parent).getName();
					if(name != null && name.startsWith(DesignConstants.SLOT_PREFIX))
					{
						logger.finer("Found component grid:" + name);
						pFields = (String) parent.getUserPropertyExpression("pFields");
						pDataset = (String) parent.getUserPropertyExpression("pDataset");
						break;
					}
				}
				parent = parent.getParent();
			}
		}
		catch(Throwable t)
		{
			// Any failure during the walk is only logged, including a property value that is not a
			// String. Values still null then fall through to the dummy names below.
			logger.log(Level.SEVERE, t.getMessage(), t);
		}


		logger.finer("pDataset user property:" + pDataset);
		logger.finer("pFields user property: " + pFields);

		if(pFields == null || pDataset == null)
		{
			logger.warning("Failed to find parent 'Slot' grid with required properties - using dummy");
			// The dummy dataset name is still looked up below, so unless a dataset has that name,
			// the method stops at the missing-dataset warning.
			pDataset = "None selected";
			pFields = "No data selected";
		}


		// Changes are made on the design element found by the runtime table's name, not on the
		// ITable passed in.
		DesignElementHandle el = reportContext.getDesignHandle().findElement(table.getName());
		if(el instanceof TableHandle == false)
		{
			logger.warning(table.getName() + " is not a Table - can't adjust?!");
			return;
		}
		TableHandle th = (TableHandle)el;

		DataSetHandle dsh = reportContext.getDesignHandle().findDataSet(pDataset);
		if(dsh == null)
		{
			// Falls back to the included libraries in order; the first library holding a dataset
			// of that name wins.
			List<LibraryHandle> libs = reportContext.getDesignHandle().getLibraries();
			for( int i = 0; i < libs.size(); i++)
			{
				dsh = libs.get(i).findDataSet(pDataset);
				if(dsh != null)
					break;
			}
		}

		if(dsh == null)
		{
			logger.warning("Can't find dataset: " + pDataset);
			return;
		}

		// Example: pFields of 'A'|'B' splits into 'A' and 'B', which become the bindings A and B
		// once quotes are stripped below.
		String[] fieldarr = pFields.split("\\|");

		try
		{
			logger.finer("Removing Table event handler");
			th.setEventHandlerClass("");
			
			th.setDataSet(dsh);

			// Columns are only added, never removed: a one-column table with three fields gets two
			// inserted columns, while surplus columns stay as they are.
			while(th.getColumnCount() < fieldarr.length)
			{
				logger.finer("Adding empty column to table");
				th.insertColumn(1, 1);			
			}
			PropertyHandle computedSet = th.getColumnBindings();

			for(int ix = 0; ix < fieldarr.length; ix++)
			{
				String field = fieldarr[ix];

				field = field.replace("'", "");

				logger.finer("Populating column " + ix + " with " + field);
				
				//Add column bindings:
				ComputedColumn newcolumn = StructureFactory.createComputedColumn();
				newcolumn.setName(field);
				// The binding name equals the field name and reads that column from the dataset
				// row, e.g. dataSetRow["A"].
				newcolumn.setExpression("dataSetRow[\""+field+"\"]");
				computedSet.addItem(newcolumn);

				//Add labels to table:
				RowHandle tableheader = (RowHandle) th.getHeader().get(0);
				// Index ix picks the cell, so this relies on header row 0 and detail row 0 having
				// at least fieldarr.length cells, which the column insertion above provides.
				CellHandle cell = (CellHandle) tableheader.getCells().get(ix);					  
				LabelHandle label = reportContext.getDesignHandle().getElementFactory().newLabel("");
				label.setText(newcolumn.getName());
				cell.addElement(label, 0);

				//Add data items
				RowHandle detail = (RowHandle) th.getDetail().get(0);
				cell = (CellHandle) detail.getCells().get(ix);		
				DataItemHandle data = reportContext.getDesignHandle().getElementFactory().newDataItem("");
				// The data item shows the binding through resultSetColumn, so this must match the
				// name given to the computed column.
				data.setProperty("resultSetColumn", newcolumn.getName());
				cell.addElement(data, 0);  
			}
		}
		
		catch( SemanticException ex )
		{
			// A semantic error stops the loop where it happened; bindings and cells added before
			// it stay in the design.
			logger.log(Level.SEVERE, "Caught semantic exception", ex );
		}
	}
}
