package com.obvivio.ps.mybirt.renderers;

import com.obvivio.ps.mybirt.util.DesignConstants;
import com.obvivio.ps.mybirt.util.RuntimeInfo;
import com.obvivio.ps.mybirt.util.Version;

import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import org.eclipse.birt.report.model.api.CellHandle;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.ElementFactory;
import org.eclipse.birt.report.model.api.GridHandle;
import org.eclipse.birt.report.model.api.ImageHandle;
import org.eclipse.birt.report.model.api.LabelHandle;
import org.eclipse.birt.report.model.api.LibraryHandle;
import org.eclipse.birt.report.model.api.MasterPageHandle;
import org.eclipse.birt.report.model.api.RowHandle;
import org.eclipse.birt.report.model.api.RowOperationParameters;
import org.eclipse.birt.report.model.api.SlotHandle;
import org.eclipse.birt.report.model.api.ThemeHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.command.ContentException;
import org.eclipse.birt.report.model.api.command.NameException;
import org.eclipse.birt.report.model.api.command.StyleException;

public class ComponentListReportRenderer extends ReportRenderer {
	/**
	 * This name starts with "_", so the page is never listed among the public master pages.
	 */
	private static String _masterpagename = "_ComponentListPage";

	private ElementFactory _ef;
	protected boolean _withThumbnail;		// Running in thumbnail mode?

	public ComponentListReportRenderer(
		RuntimeInfo runtimeInfo, boolean withThumbnail)
		{
		super(runtimeInfo);
		_withThumbnail = withThumbnail;
		
		} // Constructor

	// Create a top level grid in the body slot of the report
	private GridHandle createTopLevelGrid(String bookmark) throws SemanticException
		{
		logger.finer("Creating grid: " + bookmark);
		// The grid is one cell; createComponentListing adds rows to it as needed.
		GridHandle grid = _ef.newGridItem(null, 1, 1);
		grid.setProperty("textAlign", "center");
		grid.setBookmark(bookmark);

		rdh.getBody().add(grid);

		return grid;
		} // createTopLevelGrid

		
	// Gather together all the common components in all libraries
	// which aren't hidden (i.e. name starts _)
	private Vector<DesignElementHandle> getPublicComponentList()
		{
		Vector<DesignElementHandle> complist = new Vector<DesignElementHandle>();

		DesignElementHandle deh;
		
		logger.finer("Reading comps");
		for (int i=0; i<liblist.size(); ++i)
			{
			LibraryHandle lh = (LibraryHandle) liblist.get(i);

			@SuppressWarnings("rawtypes")
			Iterator it = lh.getComponents().iterator();
			while (it.hasNext() == true)
				{
				deh = (DesignElementHandle) it.next();

				String compname = deh.getFullName();

				// A name starting with "_" marks a private component, which is logged but never
				// listed.
				if (compname.startsWith("_") == false)
					{
					complist.add(deh);
					logger.finer("Found " + compname);
					} // if public
				else
					{
					logger.finer("Found " + compname + " [private - not available to user]");
					} // if private
				
				} // while there are components to find
			
			} // for each library

		return complist;

		} // getPublicComponentList


	// Sort in ascending alphabetical order by description
	private void sortComponentList(Vector<DesignElementHandle> complist)
		{
		boolean bRepeat = true;
		int i;
		DesignElementHandle item1, item2;
		String name1, name2;
		
		logger.finer("Sorting " + complist.size() + " public components.");
		
		while (bRepeat == true)
			{
			bRepeat = false;
			i = -1;
			// On an empty or single-item list the bound is -1 or 0, so the inner loop never runs
			// and the list is left unchanged.
			while (bRepeat == false && ++i < complist.size()-1)
				{
				item1 = complist.get(i);
				item2 = complist.get(i+1);

				name1 = (String) item1.getProperty(DesignConstants.PROPERTY_DESCRIPTION);
				name2 = (String) item2.getProperty(DesignConstants.PROPERTY_DESCRIPTION);
				
				name1 = name1 == null ? item1.getName() : name1;
				name2 = name2 == null ? item2.getName() : name2;
				
				// String.compareTo is case-sensitive, so "Zeta" sorts before "alpha"; with no
				// description the element name is used instead.
				if (name2.compareTo(name1) < 0)
					{
					// An out-of-order pair is fixed by moving the later item in front of the
					// earlier one, then the scan restarts from the start, e.g. [Chart, Bar]
					// becomes [Bar, Chart].
					complist.remove(item2);
					complist.insertElementAt(item2, i);
					bRepeat = true;
					} // if reposition
				} // while more to check
			} // while repeat
		
		} // sortComponentList



	// Creates one entry per component
	private void createComponentListing(GridHandle maingrid,
		Vector<DesignElementHandle> complist) throws SemanticException
		{
		DesignElementHandle deh;
		CellHandle cell;
		
		GridHandle detailgrid;
		ImageHandle img;
		LabelHandle label;
		
		int rowcounter = 0;

		String compname, thumbnail, descn, descnkey;
		String compparms;
		String imagePath;
		Integer gridwidth, gridheight;
		
		RowHandle therow;
		
		Iterator<DesignElementHandle> it = complist.iterator();
		while (it.hasNext() == true)
			{
			deh = it.next();

			compname = deh.getName();
			
			thumbnail = (String) deh.getProperty(DesignConstants.PROPERTY_THUMBNAIL);
			descn = (String) deh.getProperty(DesignConstants.PROPERTY_DESCRIPTION);
			descnkey = (String) deh.getProperty(DesignConstants.PROPERTY_DESCNKEY);
			gridwidth = (Integer) deh.getProperty(DesignConstants.PROPERTY_WIDTH);
			gridheight = (Integer) deh.getProperty(DesignConstants.PROPERTY_HEIGHT);
			
			logger.finer("Inserting comp " + compname);
			logger.finer("  Thumbnail: " + thumbnail);
			logger.finer("  Description: " + descn);
			logger.finer("  Description key: " + descnkey);
			logger.finer("  Width: " + gridwidth);
			logger.finer("  Height: " + gridheight);
			
			// Set defaults for missing properties
			thumbnail = thumbnail == null ? "default.png" : thumbnail;
			descn = descn == null ? compname : descn;
			// The 1 x 1 defaults mean a component with no size properties gets no size label.
			gridwidth = gridwidth == null ? 1 : gridwidth;
			gridheight = gridheight == null ? 1 : gridheight;
			
			// Create a grid which will contain all our details for this component 
			if (_withThumbnail == true)
				detailgrid = _ef.newGridItem(null, 3, 2);
			else
				detailgrid = _ef.newGridItem(null, 3, 1);
			// The single quotes make each bookmark a string literal, because BIRT evaluates
			// bookmarks as expressions; every component gets its own grid bookmarked draggable_
			// followed by its name.
			detailgrid.setBookmark("'draggable_" + compname + "'");

			// The main grid starts with one row, so the first component uses row 0 and each later
			// one inserts a row at index rowcounter, keeping list order; the third component, for
			// example, goes into row 2.
			if (rowcounter > 0)
				{
				RowOperationParameters tr = new RowOperationParameters();
				tr.setDestIndex(rowcounter);
				maingrid.insertRow(tr);
				} // if it's not the first row
			therow = (RowHandle)maingrid.getRows().get(rowcounter);
			cell = (CellHandle) therow.getCells().get(0);
			cell.getContent().add(detailgrid);
			
			// Create a label for the name of the component
			// and push that into the first column of the detailgrid
			// make it span the width of the grid
			label = _ef.newLabel(null);
			
			try { label.setStyleName("componentLabel"); }
			catch (StyleException ex) { logger.warning("Required style componentLabel is missing from theme."); }
			
			if (_withThumbnail == true)
				{
				label.setText(descn);
				if (descnkey != null)
					label.setTextKey(descnkey);
				}
			else
				{
				// Use first cell in first row, and make it span grid width so label
				// centres up
				label.setText(descn);
				if (descnkey != null)
					label.setTextKey(descnkey);
				} // if just label
			therow = (RowHandle) detailgrid.getRows().get(0);
			cell = (CellHandle) therow.getCells().get(0);

			// Merge the cells so we can have the name label stretch across the cell
			therow.getCells().get(1).dropAndClear();
			therow.getCells().get(1).dropAndClear();
			
			cell.setColumnSpan(3);
			cell.getContent().add(label);

			// Do we have a thumbnail image to display?
			if (_withThumbnail == true)
				{
				// The image file needs to include the app prefix
				imagePath = "'" + rti.getApplicationName() + "/images/" + thumbnail + "'";
				
				// Create the image and push it into the second row, second cell of the grid
				img = _ef.newImage(null);
				img.setFile(imagePath);
				img.setSource("file");
				img.setBookmark("'thumbnail_" + compname + "'");

				therow = (RowHandle)detailgrid.getRows().get(1);
				therow.setProperty("verticalAlign", "middle");
				cell = (CellHandle) therow.getCells().get(1);

				cell.setProperty("textAlign", "center");
				cell.getContent().add(img);

				// Create a label to show the component width & height, and add that into
				// the second grid row third cell, if the component is larger than 1x1
				if (gridwidth > 1 || gridheight > 1)
					{
					label = _ef.newLabel(null);
					try { label.setStyleName("componentLabel"); }
					catch (SemanticException ex) { logger.warning("Required style componentLabel is missing from theme."); }
					
					label.setText(gridwidth.toString() + " x " + gridheight.toString());
					
					therow = (RowHandle)detailgrid.getRows().get(1);
					cell = (CellHandle) therow.getCells().get(2);

					cell.setProperty("textAlign", "left");
					cell.setProperty("fontWeight", "bold");
					cell.getContent().add(label);
					
					} // if we need size label also
				
				} // if we're adding a thumbnail also


			
			// Create a hidden label which holds the parameter list needed to run this component
			compparms = (String) deh.getProperty(DesignConstants.PROPERTY_PARAMETERS);
			logger.finer("  Parameters: " + compparms);
			if (compparms != null && compparms.length() > 0)
				{
				// The parameter label shares row 0, column 0 with the name label, and display none
				// hides it from view.
				therow = (RowHandle)detailgrid.getRows().get(0);
				cell = (CellHandle) therow.getCells().get(0);
				
				// Now we can create a label for the parameters and add it into that 
				LabelHandle lh = _ef.newLabel(null);
				lh.setBookmark("'parms_" + compname + "'");
				lh.setText(compparms);
				lh.setProperty("display", "none");

				cell.getContent().add(lh);
				} // if we have params to store
			
			++rowcounter;
			} // while there are components to list


		} // createComponentListing

	// Gather together all the public master pages in all the libraries
	// which aren't hidden (i.e. name starts _)
	private Vector<MasterPageHandle> getPublicMasterPageList()
		{
		// Push the public pages into a vector for later use
		logger.finer("Reading pages");
		Vector<MasterPageHandle> mplist = new Vector<MasterPageHandle>();
		for (int i=0; i<liblist.size(); ++i)
			{
			LibraryHandle lh = (LibraryHandle) liblist.get(i);

			@SuppressWarnings("rawtypes")
			Iterator it = lh.getMasterPages().iterator();
			while (it.hasNext() == true)
				{
				MasterPageHandle mph = (MasterPageHandle) it.next();

				String mpname = mph.getFullName();

				if (mpname.startsWith("_") == false)
					{
					mplist.add(mph);
					logger.finer("Found " + mpname);
					} // if public
				else
					{
					logger.finer("Found " + mpname + " [private - not available to user]");
					} // if private
				
				} // while there are master pages
			
			} // for each library

		return mplist;

		} // getPublicMasterPageList


	
	// Gather together all the public themes in all the libraries
	// which aren't hidden (i.e. name starts _)
	private Vector<ThemeHandle> getPublicThemeList()
		{
		// Push the public themes into a vector for later use
		logger.finer("Reading themes");
		Vector<ThemeHandle> themelist = new Vector<ThemeHandle>();
		for (int i=0; i<liblist.size(); ++i)
		{
		LibraryHandle lh = (LibraryHandle) liblist.get(i);

		@SuppressWarnings("rawtypes")
		Iterator it = lh.getThemes().iterator();
		while (it.hasNext() == true)
			{
			Object o = it.next();
			// The theme list may also hold ReportItemThemeHandle entries; only ThemeHandle
			// instances are listed.
			if (o instanceof ThemeHandle) {
				ThemeHandle th = (ThemeHandle) o;

				String themename = th.getFullName();

				if (themename.startsWith("_") == false) {
					themelist.add(th);
					logger.finer("Found " + themename);
				} // if public
				else {
					logger.finer("Found " + themename + " [private - not available to user]");
				} // if private
			}
			else {
				logger.finer("Skipping ReportItemThemeHandle");
			}
			
			} // while there are themes
		
		} // for each library

		return themelist;

		} // getPublicThemeList
	
	
	// Create our meta-information component - which exposes list of localised pages etc.
	private void createMetadataComponent(GridHandle maingrid) throws SemanticException
	{
		LabelHandle label;

		// The result has the shape {"masterpages":[...],"version":{...},"themes":[...]}, and the
		// text is stored in the label bookmarked libmeta_lbl.
		StringBuffer json = new StringBuffer();
		json.append("{");
		json.append("\"masterpages\":");
		json.append(getMasterPageJSON());
		json.append(",\"version\":");
		json.append(getVersionJSON());
		json.append(",\"themes\":");
		json.append(getThemesJSON());
		json.append("}");


		label = _ef.newLabel(null);
		label.setBookmark("'libmeta_lbl'");
		label.setText(json.toString());

		RowHandle therow = (RowHandle) maingrid.getRows().get(0);
		CellHandle cell = (CellHandle) therow.getCells().get(0);
		cell.getContent().add(label);
	} // createMetadataComponent

	private String getMasterPageJSON() throws SemanticException {
		Vector<MasterPageHandle> mplist = getPublicMasterPageList();

		Iterator<MasterPageHandle> it = mplist.iterator();
		MasterPageHandle mph;
		String mpname, mpagetrans;

		int rowcounter = 0;

		StringBuffer json = new StringBuffer();
		json.append("[");
		while (it.hasNext() == true)
			{
			mph = it.next();

			mpname = mph.getFullName();

			// Use the Report Context to provide a displayable name
			mpagetrans = rti.getReportContext().getMessage(mpname);
			
			// Fall back to the page name when no message is found
			mpagetrans = mpagetrans == null || mpagetrans.length() == 0 ?
				mpname :
				mpagetrans;

			logger.finer("Inserting page: " + mpname + " as " + mpagetrans);

			// Add the data to our label object
			if (rowcounter++ > 0)
				json.append(",");

			json.append("{\"masterpage\":\"");
			json.append(ComponentRenderer.jsonText(mpname));
			json.append("\", \"localname\":\"");
			json.append(ComponentRenderer.jsonText(mpagetrans));
			json.append("\"}");
			} // while there are master pages to list

		json.append("]");
		
		return json.toString();
	}
	
	private String getThemesJSON() throws SemanticException {
		Vector<ThemeHandle> vlist = this.getPublicThemeList();
		Iterator<ThemeHandle> it = vlist.iterator();
		ThemeHandle th;
		String themename, themetrans;

		int rowcounter = 0;

		StringBuffer json = new StringBuffer();
		json.append("[");
		while (it.hasNext()) {
			th = it.next();
			themename = th.getFullName();

			// Use the Report Context to provide a displayable name
			themetrans = rti.getReportContext().getMessage(themename);
			
			// Fall back to the theme name when no message is found
			themetrans = themetrans == null || themetrans.length() == 0 ?
				themename :
				themetrans;

			logger.finer("Inserting theme: " + themename + " as " + themetrans);

			// Add the data to our label object
			if (rowcounter++ > 0)
				json.append(",");

			json.append("{\"theme\":\"");
			json.append(ComponentRenderer.jsonText(themename));
			json.append("\", \"localname\":\"");
			json.append(ComponentRenderer.jsonText(themetrans));
			json.append("\"}");
			} // while there are themes to list

		json.append("]");
		
		return json.toString();
	}
	
	private String getVersionJSON() throws SemanticException {
		Version v = new Version();
		StringBuffer json = new StringBuffer();
		json.append("{");
		json.append("\"version\":\"");
		json.append(v.getVersion());
		json.append("\",");
		json.append("\"author\":\"");
		json.append(v.getAuthor());
		json.append("\",");
		json.append("\"timestamp\":\"");
		json.append(v.getTimestamp());
		json.append("\"");
		json.append("}");
		
		return json.toString();
	}


	// Render our list of the components
	// Also record the names of all master pages we are using
	@Override
	public void render()
		{
		logger.finer("Render");

		// The factory is set here, and every helper that builds elements uses it, so those helpers
		// only work after render has started.
		_ef = rdh.getElementFactory();

		GridHandle grid;
		
		try
			{
			// --- Remove any existing body components here ---
			logger.finer("Deleting any existing body content");
			SlotHandle body = rdh.getBody();
			// Dropping index 0 until the slot is empty clears all content left from an earlier
			// render, so nothing is listed twice.
			while (body.getCount() > 0)
				{
				logger.finer("Drop component");
				body.dropAndClear(0);
				} // while we still have stuff
			
		
			// --- Add in the component list page master
			MasterPageHandle mph = findMasterPage(_masterpagename);
			// The list master page is added to the design before the grids name it in their
			// masterPage property.
			rdh.getMasterPages().add(mph);

			// --- Look for all the public components ---

			// Now acquire the vector full of DesignElementHandle objects
			Vector<DesignElementHandle> complist = getPublicComponentList();

			// --- Sort our components into ascending alphabetical order ---
			sortComponentList(complist);
			
			// --- First, create the component grid ---
			grid = createTopLevelGrid("'componentgrid'");

			// ---- Select a suitable page master for this grid 
			grid.setProperty("masterPage", _masterpagename);

			// And create the component listing in that
			createComponentListing(grid, complist);

			// --- now store the names of the localised pages in the report ---
			grid = createTopLevelGrid("'libmetagrid'");
			grid.setProperty("masterPage", _masterpagename);

			// And create the local page listing in our library
			// metadata component
			createMetadataComponent(grid);

		} // try

		catch (ContentException ex)
			{
			logger.log(Level.SEVERE, "Caught ContentException", ex);
			} // catch

		catch (NameException ex)
			{
			logger.log(Level.SEVERE, "Caught NameException", ex);
			} // catch

		catch (SemanticException ex)
			{
			logger.log(Level.SEVERE, "Caught SemanticException", ex);
			} // catch

		catch (Throwable t)
			{
			logger.log(Level.SEVERE, "Caught Throwable", t);
			} // catch

		
		} // render


	@Override
	public void afterClose()
		{
		} // afterClose


	
	} // class ComponentListReportRenderer
