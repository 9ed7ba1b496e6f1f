package com.obvivio.ps.mybirt.renderers;

import com.obvivio.ps.mybirt.data.impl.Component;
import com.obvivio.ps.mybirt.util.DesignConstants;

import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.report.model.api.CellHandle;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.DimensionHandle;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.GridHandle;
import org.eclipse.birt.report.model.api.GroupHandle;
import org.eclipse.birt.report.model.api.ListHandle;
import org.eclipse.birt.report.model.api.ListingHandle;
import org.eclipse.birt.report.model.api.ReportItemHandle;
import org.eclipse.birt.report.model.api.ReportItemThemeHandle;
import org.eclipse.birt.report.model.api.RowHandle;
import org.eclipse.birt.report.model.api.SlotHandle;
import org.eclipse.birt.report.model.api.TableHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.command.NameException;
import org.eclipse.birt.report.model.api.command.PropertyNameException;
import org.eclipse.birt.report.model.api.core.UserPropertyDefn;
import org.eclipse.birt.report.model.api.metadata.IPropertyType;
import org.eclipse.birt.report.model.metadata.MetaDataDictionary;

/**
 * Render a report component. This handles replacing a component with the
 * "_Missing" component if not available.
 */

public class ComponentRenderer
	extends Renderer {
	
	private int row; // position required to match slot in master
						// page
	private int column; // position required to match slot in master
						// page
	private int width;
	private int height;

	private String elementName; // required for finding the component in
								// design
	private String alignment;
	private String parameters;

	private ReportItemHandle reportItemHandle;
	private ReportRenderer renderer;

	/**
	 * Used when Component record info (row, column, width, height etc.) is not available.
	 * @param row
	 * @param col
	 * @param elname
	 * @param logger
	 */
	public ComponentRenderer(int row, int col, String elname, Logger logger) {
		// Width and height start at 0 so prepareReportItem takes them from the component design.
		setLogger(logger);
		this.row = row;
		this.column = col;
		width = 0;
		height = 0;
		elementName = elname;
		parameters = null;
		alignment = null;
	}

	public ComponentRenderer(Component cb, Logger logger) {
		setLogger(logger);
		this.row = cb.getRow();
		this.column = cb.getColumn();
		elementName = cb.getElementName();
		parameters = cb.getParameters();
		alignment = cb.getAlignment();
		width = cb.getWidth();
		height = cb.getHeight();
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public int getColumn() {
		return column;
	}

	public void setColumn(int column) {
		this.column = column;
	}

	public String getElementName() {
		return elementName;
	}

	public void setElementName(String elementName) {
		this.elementName = elementName;
	}

	public String getParameters() {
		return parameters;
	}

	public void setParameters(String parameters) {
		this.parameters = parameters;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public ReportItemHandle getReportItemHandle() {
		return reportItemHandle;
	}

	/**
	 * Utility function to modify the report item to use parameters and create
	 * an report item - update report item variable.
	 * 
	 * @throws SemanticException
	 */

	public void prepareReportItem(EditModeReportRenderer renderer) throws SemanticException {

		if (DesignConstants.BLANK_COMPONENT.equals(elementName)) {
			logger.finest("Prepare component: " + elementName);
		} else {
			logger.finer("Prepare component: " + elementName);
		}

		// This must be set before clearNames, which takes new names from this renderer.
		this.renderer = renderer;

		// In editable mode the "_E" variant is preferred. For example, "Sales" looks up "_ESales"
		// first, then "Sales".
		if (renderer.generateEditableVersion()) {
			// Try to find "_E" version of the component,
			// if that's not found use the normal
			reportItemHandle = renderer.findComponent("_E" + elementName);
			if (reportItemHandle == null) {
				reportItemHandle = renderer.findComponent(elementName);
			}
		} else {
			reportItemHandle = renderer.findComponent(elementName);
		}

		// Any component that cannot be found is replaced by the "_Missing" component from the
		// design.
		if (reportItemHandle == null) {
			logger.fine("Can't find component '" + elementName + "' using '_Missing' instead");
			reportItemHandle = renderer.findComponent("_Missing");
		}

		if (reportItemHandle == null) {
			logger.severe("Can't find required component '_Missing' ");
		}

		// a width/height already set overrides the component design values
		if (width == 0) {
			Object owidth = reportItemHandle.getProperty(DesignConstants.PROPERTY_WIDTH);
			if (owidth != null) {
				width = (Integer) owidth;
			} else {
				// default to width of 1
				width = 1;
			}
		}
		if (height == 0) {
			Object oheight = reportItemHandle.getProperty(DesignConstants.PROPERTY_HEIGHT);
			if (oheight != null) {
				height = (Integer) oheight;
			} else {
				height = 1;
			}
		}

		// rename contents of the component, except the top level and groups
		clearNames(reportItemHandle, true);

		// handle parameters/user properties
		initialiseParameters();
	}

	/**
	 * Recursively replace the names of all contents of the component with
	 * unique names. The top-level component and groups keep their names.
	 * 
	 * @param comp
	 */
	private void clearNames(Object comp, boolean toplevel) {

		// The same traversal shape is used in doSetChartTheme and doJustify: slots, row cells,
		// cell content, listing bands and groups, grid rows, and group headers and footers. A
		// container type added here must be added to all three.
		if (comp instanceof SlotHandle) {
			List<Object> children = ((SlotHandle) comp).getContents();
			for (int ix = 0; ix < children.size(); ix++) {
				clearNames(children.get(ix), false);
			}
		} else if (comp instanceof RowHandle) {
			clearNames(((RowHandle) comp).getCells(), false);
		} else if (comp instanceof CellHandle) {
			clearNames(((CellHandle) comp).getContent(), false);
		} else if (comp instanceof TableHandle || comp instanceof ListHandle) {
			ListingHandle lh = (ListingHandle) comp;
			clearNames(lh.getHeader(), false);
			clearNames(lh.getFooter(), false);
			clearNames(lh.getDetail(), false);
			clearNames(lh.getGroups(), false);
		} else if (comp instanceof GridHandle) {
			clearNames(((GridHandle) comp).getRows(), false);
		} else if (comp instanceof GroupHandle) {
			clearNames(((GroupHandle) comp).getHeader(), false);
			clearNames(((GroupHandle) comp).getFooter(), false);
		}

		// Group names are kept. Their contents have already been renamed by the group branch above.
		if (comp instanceof GroupHandle) {
			DesignElementHandle deh = (DesignElementHandle) comp;
			logger.finest("Keeping GroupHandle name:" + deh.getName());
		} else if (comp instanceof DesignElementHandle && !(comp instanceof CellHandle) && !(comp instanceof RowHandle)) {
			DesignElementHandle deh = (DesignElementHandle) comp;
			// The top-level item keeps its design name here. setReportItemBookmarkAndName renames
			// it to the slot name.
			if (!toplevel) {
				try {
					// The old name is read only for logging. The item is then given a name from
					// getNextUniqueElementName.
					String oldname = deh.getName();
					if (oldname != null && !"".equals(oldname))
						logger.finest("XYZ 2012-12-19 Wiping component name:" + oldname);
					deh.setName("");

					String newname = renderer.getNextUniqueElementName();
					logger.finest(newname);
					deh.setName(newname);
				} catch (NameException e) {
					e.printStackTrace();
				}
			}

			//  handle views
			if (deh instanceof ReportItemHandle) {
				ReportItemHandle rih = (ReportItemHandle) deh;
				Iterator<Object> it = rih.getViews().iterator();
				while (it.hasNext()) {
					Object view = it.next();
					logger.finer("Got view: " + view.getClass().getName());
					clearNames(view, false);
				}
			}
		}
	}

	/*
	 * Handle parameters - set as user property values and also
	 * define the user properties themselves.
	 */
	private void initialiseParameters() throws SemanticException {

		String setparms = parameters;
		// Get list of used parameters from the component design
		String usedparms = (String) reportItemHandle.getProperty(DesignConstants.PROPERTY_PARAMETERS);

		// Without a "__Parameters" list on the component, no user properties are defined and any
		// supplied parameter values are ignored.
		if (usedparms == null || usedparms.length() == 0)
			return;

		logger.fine("Component uses parameters:" + usedparms);

		// Extract parameter names and create user property definitions
		logger.finest("Creating user properties:");
		// "__Parameters" is a semicolon-separated list of names. For example, "region;year"
		// defines two user properties. StringTokenizer skips empty tokens, so "region;;year" also
		// defines two.
		StringTokenizer st = new StringTokenizer(usedparms, ";");
		while (st.hasMoreTokens()) {
			String key = st.nextToken();
			logger.finest(key);
			UserPropertyDefn defn = new UserPropertyDefn();
			defn.setName(key);
			defn.setVisible(true);
			defn.setType(MetaDataDictionary.getInstance().getPropertyType(IPropertyType.STRING_TYPE));
			reportItemHandle.addUserPropertyDefn(defn);
		}

		// Now for the values to set, if provided
		if (setparms != null && setparms.length() > 0) {
			logger.finer("Setting user property values:");
			// Values arrive as "key=value" pairs separated by semicolons. For example,
			// "region=EU;year=2020" sets region to "EU".
			st = new StringTokenizer(setparms, ";");
			while (st.hasMoreTokens()) {
				String pair = st.nextToken();
				int ix = pair.indexOf("=");
				// The split is at the first '=', so a value may itself contain '='. A pair with no
				// key, or no '=', is logged and skipped while the remaining pairs are still
				// processed.
				if (ix > 0) {
					String key = pair.substring(0, ix);
					String value = pair.substring(ix + 1);
					logger.finer(key + "=" + value);
					try {
						reportItemHandle.setProperty(key, value);
					} catch (PropertyNameException ex) {
						logger.warning("Property '" + key + "' is not enabled for this element");
					}
				} else {
					logger.warning("Error parsing component parameters:" + setparms);
				}
			}
		} else {
			logger.finer("No parameters set");
		}
	}

	/**
	 * Used for nested components and blocks - The slot name contains sufficient information to allow
	 * finding a component within a page from some place that might only know the slot name e.g. javascript.
	 * The suffix distinguishes blank (_B), parameterised (_P) and other (_O) components.
	 */
	public String getSlotName(int sectionid) {

		// For example, section 2, row 1, column 3 of a parameterised component gives
		// "Slot_2_1_3_P".
		StringBuffer sb = new StringBuffer();
		sb.append(DesignConstants.SLOT_PREFIX);
		sb.append("_");
		sb.append(sectionid);
		sb.append("_");
		sb.append(row);
		sb.append("_");
		sb.append(column);

		// The Blank test comes first, so a Blank component is always "_B". The parameter test
		// reads reportItemHandle, so prepareReportItem must have run.
		if (DesignConstants.BLANK_COMPONENT.equals(elementName)) {
			sb.append("_B");
		} else if (itemHasParameters()) {
			sb.append("_P");
		} else {
			sb.append("_O");
		}

		return sb.toString();
	}

	public boolean itemHasParameters() {
		// This reads the same "__Parameters" property that initialiseParameters uses to define
		// user properties.
		Object oparms = reportItemHandle.getProperty(DesignConstants.PROPERTY_PARAMETERS);
		if (oparms != null && ((String) oparms).length() > 0)
			return true;
		return false;
	}

	/**
	 * Sets the bookmark and the name of the report item to the slot name,
	 * which contains the location information.
	 */
	public void setReportItemBookmarkAndName(String slotname) throws SemanticException {

		// The bookmark is an expression, so the slot name is wrapped in single quotes to make it a
		// string literal.
		reportItemHandle.setBookmark("'" + slotname + "'");
		reportItemHandle.setName(slotname);
		if (!DesignConstants.BLANK_COMPONENT.equals(elementName)) {
			logger.finer("Bookmark=" + slotname + " (" + elementName + ")");
		}
	}

	/**
	 * Metadata for component, will be stored and recalled on the client using slot name
	 * returns json string
	 */
	public String getComponentMetadata(String slotname) {

		// Example output: {"type":"component","compname":"Sales","slotid":"Slot_2_1_3_P",
		// "parameters":{"region":"EU"},"alignment":"TFL","width":2,"height":1}. A null alignment
		// is written as "null".
		StringBuffer script = new StringBuffer();

		script.append("{\"type\":\"component\"");
		script.append(",\"compname\":\"");
		script.append(elementName);
		script.append("\",\"slotid\":\"");
		script.append(slotname);
		script.append("\", \"parameters\":{");
		if (parameters != null) {
			StringTokenizer st = new StringTokenizer(parameters, ";");
			int counter = 0;
			while (st.hasMoreTokens()) {
				String pair = st.nextToken();
				int ix = pair.indexOf("=");
				if (ix > 0) {
					counter++;
					String key = pair.substring(0, ix);
					String value = pair.substring(ix + 1);

					// A comma is written before every pair except the first one written.
					if (counter > 1)
						script.append(",");
					script.append("\"");
					script.append(jsonText(key));
					script.append("\":\"");
					script.append(jsonText(value));
					script.append("\"");

				} else {
					logger.warning("Error parsing component parameters:" + parameters);
				}
			}
		}
		script.append("}");
		script.append(",\"alignment\":\"");
		script.append(alignment);
		script.append("\"");
		script.append(",\"width\":");
		script.append(width);
		script.append(",\"height\":");
		script.append(height);
		script.append("}");

		return script.toString();
	}

	/**
	 * Escapes backslashes and double quotes, so the text can stand inside a JSON string.
	 */
	static String jsonText(String text) {
		return text == null ? null : text.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * Justifies the report item to fit the new container size, specified in
	 * the newunits. The report item width is set to the new measure and all
	 * justified sub-report items are scaled by the same ratio.
	 * 
	 * @param newmeasure
	 * @param newunits
	 * @throws SemanticException
	 */
	public void justify(double newmeasure, String newunits) throws SemanticException {

		// An item with no width is left unchanged and its contents are not scaled.
		DimensionHandle originalWidth = reportItemHandle.getWidth();
		if (originalWidth == null || originalWidth.getStringValue() == null) {
			return; // nothing to do
		}

		logger.finer("Element is justified. Original width: " + originalWidth.getStringValue() + ". Changing to "
				+ newmeasure + newunits);

		// get the new scale
		double originalMeasure = convertDimension(originalWidth, newunits);

		reportItemHandle.setWidth(newmeasure + newunits);
		double scale = newmeasure / originalMeasure;
		logger.finer("Scaling child elements by " + scale);

		// top is true so the root item, whose width was just set, is not scaled a second time.
		doJustify(scale, reportItemHandle, true);
	}

	/**
	 * If chartTheme is defined, then set for all charts in component.
	 */
	public void setChartThemes(ReportItemThemeHandle theme) {

		if (theme == null)
			return;

		doSetChartTheme(reportItemHandle, theme);
	}

	/*
	 * Helper routine to set chart theme for all charts in component
	 */
	private void doSetChartTheme(Object comp, ReportItemThemeHandle theme) {

		if (comp instanceof SlotHandle) {
			List<Object> children = ((SlotHandle) comp).getContents();
			for (int ix = 0; ix < children.size(); ix++) {
				doSetChartTheme(children.get(ix), theme);
			}
		} else if (comp instanceof RowHandle) {
			doSetChartTheme(((RowHandle) comp).getCells(), theme);
		} else if (comp instanceof CellHandle) {
			doSetChartTheme(((CellHandle) comp).getContent(), theme);
		} else if (comp instanceof TableHandle || comp instanceof ListHandle) {
			ListingHandle lh = (ListingHandle) comp;
			doSetChartTheme(lh.getHeader(), theme);
			doSetChartTheme(lh.getFooter(), theme);
			doSetChartTheme(lh.getDetail(), theme);
			doSetChartTheme(lh.getGroups(), theme);
		} else if (comp instanceof GridHandle) {
			doSetChartTheme(((GridHandle) comp).getRows(), theme);
		} else if (comp instanceof GroupHandle) {
			doSetChartTheme(((GroupHandle) comp).getHeader(), theme);
			doSetChartTheme(((GroupHandle) comp).getFooter(), theme);
		}

		// Only extended items that carry a "chart.instance" are themed. Views are followed only
		// for report items that are not extended items.
		if (comp instanceof ExtendedItemHandle) {
			ExtendedItemHandle eih = (ExtendedItemHandle) comp;
			// See if it's an extended item containing a chart
			Chart cm = null;
			try {
				// A failure to set the theme is logged, and the traversal of the rest of the
				// component continues.
				cm = (Chart) eih.getReportItem().getProperty("chart.instance");
				if (cm != null) {
					logger.finer("Found chart - setting theme: " + theme.getName());
					eih.setTheme(theme);
				}
			} catch (SemanticException ex) {
				logger.log(Level.SEVERE, "Failed to set chart theme", ex);
			}
		} else if (comp instanceof ReportItemHandle) {
			ReportItemHandle rih = (ReportItemHandle) comp;
			Iterator<Object> it = rih.getViews().iterator();
			while (it.hasNext()) {
				Object view = it.next();
				logger.finer("Got view: " + view.toString());
				doSetChartTheme(view, theme);
			}
		}
	}

	/*
	 * Helper routine to apply the justification to contained layout items.
	 * Report items whose "__Justification" property is X get their width
	 * scaled, XY also scales the height. The top-level item is not scaled.
	 */
	private void doJustify(double scale, Object comp, boolean top) {

		if (comp instanceof SlotHandle) {
			List<Object> children = ((SlotHandle) comp).getContents();
			for (int ix = 0; ix < children.size(); ix++) {
				doJustify(scale, children.get(ix), false);
			}
		} else if (comp instanceof RowHandle) {
			doJustify(scale, ((RowHandle) comp).getCells(), false);
		} else if (comp instanceof CellHandle) {
			doJustify(scale, ((CellHandle) comp).getContent(), false);
		} else if (comp instanceof TableHandle || comp instanceof ListHandle) {
			ListingHandle lh = (ListingHandle) comp;
			doJustify(scale, lh.getHeader(), false);
			doJustify(scale, lh.getFooter(), false);
			doJustify(scale, lh.getDetail(), false);
			doJustify(scale, lh.getGroups(), false);
		} else if (comp instanceof GridHandle) {
			doJustify(scale, ((GridHandle) comp).getRows(), false);
		} else if (comp instanceof GroupHandle) {
			doJustify(scale, ((GroupHandle) comp).getHeader(), false);
			doJustify(scale, ((GroupHandle) comp).getFooter(), false);
		}

		// Only nested report items marked "__Justification" X or XY (case-insensitive) are scaled,
		// each in its own units. For example, 30mm with scale 2.0 becomes "60.0mm". Views are
		// still followed for unmarked items.
		if (!top && comp instanceof ReportItemHandle) {
			ReportItemHandle rih = (ReportItemHandle) comp;
			DimensionHandle width = rih.getWidth();
			if (width != null) {
				String justification = (String) rih.getProperty(DesignConstants.PROPERTY_JUSTIFNKEY);
				if (DesignConstants.PROPERTY_JUSTIFNX.equalsIgnoreCase(justification) || DesignConstants.PROPERTY_JUSTIFNXY.equalsIgnoreCase(justification)) {
					double measure = width.getMeasure();
					logger.finer("Scaling " + rih.getName() + " width:" + width.getStringValue() + " * " + scale);
					try {
						width.setStringValue(String.valueOf(measure * scale) + width.getUnits());
					} catch (SemanticException ex) {
						logger.log(Level.SEVERE, "Failed to set new width", ex);
					}

					if (DesignConstants.PROPERTY_JUSTIFNXY.equalsIgnoreCase(justification)) {
						DimensionHandle height = rih.getHeight();
						if (height != null) {
							measure = height.getMeasure();
							logger.finer("Scaling " + rih.getName() + " height:" + height.getStringValue() + " * "
									+ scale);
							try {
								height.setStringValue(String.valueOf(measure * scale) + height.getUnits());
							} catch (SemanticException ex) {
								logger.log(Level.SEVERE, "Failed to set new height", ex);
							}
						}
					}
				}
			}
			//  handle views
			Iterator<Object> it = rih.getViews().iterator();
			while (it.hasNext()) {
				Object view = it.next();
				logger.finer("Got view: " + view.getClass().getName());
				doJustify(scale, view, false);
			}
		}
	}

	public String getAlignment() {
		return alignment;
	}

	/**
	 * Return the text align horizontal value. Use the componentRenderer
	 * alignment value (e.g. "TFL") to determine horizontal alignment and return
	 * a string e.g. "justify","left","right","center". Note: default value is
	 * justified The alignment value strings for e.g. TFL have positions fixed
	 * and are as follows:
	 * 
	 * { Top, Middle, Bottom } { Fill, Left, Right, Center }
	 */
	public String getTextAlign() {
		// if null then set to Justify as the default alignment value
		if (alignment == null) {
			return "justify";
		}
		// C for centre alignment
		else if (alignment.indexOf("C") > -1) {
			return "center";
		}
		// or L for left alignment
		else if (alignment.indexOf("L") > -1) {
			return "left";
		}
		// or R for right alignment
		else if (alignment.indexOf("R") > -1) {
			return "right";
		}
		// or F for fill (Justify) alignment
		else if (alignment.indexOf("F") > -1) {
			return "justify";
		} else {
			return "justify"; // default return for safety
		}
	}

	/**
	 * Return the vertical align value. Use the componentRenderer
	 * alignment value (e.g. "TFL") to determine vertical alignment and return a
	 * string e.g. "top","middle","bottom" Note: default value is top The
	 * alignment value strings for e.g. TFL have positions fixed and are as
	 * follows:
	 * 
	 * { Top, Middle, Bottom } { Fill, Left, Right, Center }
	 */
	public String getVerticalAlign() {

		// if null then set to top as the default alignment value
		if (alignment == null) {
			return "top";
		}
		// M for middle alignment
		else if (alignment.indexOf("M") > -1) {
			return "middle";
		}
		// or T for top alignment
		else if (alignment.indexOf("T") > -1) {
			return "top";
		}
		// or B for bottom alignment
		else if (alignment.indexOf("B") > -1) {
			return "bottom";
		}
		return null; // default return for safety
	}

	/**
	 * Utility to convert measures to the target units. Returns a measure value.
	 * 
	 * @param dh
	 *            DimensionHandle
	 * @param targetUnits
	 *            Target rendering measure units.
	 * @return double corrected measure value.
	 */
	public double convertDimension(DimensionHandle dh, String targetUnits) {

		if (dh == null) {
			return 0.0;
		}

		String units = dh.getUnits();
		if (units == null) {
			logger.finest(dh.getStringValue() + " to " + targetUnits + " - null units");
			return 0.0;
		}
		double measure = dh.getMeasure();
		double scale = 0;

		// get measure scale to mm
		if (units.equals(targetUnits)) {
			return measure;
		} else if (units.equals("mm")) {
			scale = 1;
		} else if (units.equals("cm")) {
			scale = 10;
		} else if (units.equals("in")) {
			scale = 25.4;
		} else if (units.equals("pt")) {
			scale = 0.352777778;
		} else if (units.equals("pc")) {
			scale = 4.23333333;
		} else if (units.equals("px")) {
			scale = 0.264583333;
		} else {
			logger.warning("Cannot convert from:" + units + " to " + targetUnits);
			return measure;
		}

		// Change scale to final unit
		if (targetUnits.equals("mm")) {
			scale = scale * 1;
		} else if (targetUnits.equals("cm")) {
			scale = scale / 10;
		} else if (targetUnits.equals("in")) {
			scale = scale / 25.4;
		} else if (targetUnits.equals("pt")) {
			scale = scale / 0.352777778;
		} else if (targetUnits.equals("pc")) {
			scale = scale / 4.23333333;
		} else if (targetUnits.equals("px")) {
			scale = scale / 0.264583333;
		} else {
			logger.warning("Cannot convert from:" + units + " to " + targetUnits);
			return measure;
		}

		// return measure in new units
		measure = scale * measure;
		logger.finer(dh.getStringValue() + " = " + measure + targetUnits);
		return measure;
	}
}
