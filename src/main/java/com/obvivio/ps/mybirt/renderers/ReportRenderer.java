package com.obvivio.ps.mybirt.renderers;

import com.obvivio.ps.mybirt.data.impl.Layout;
import com.obvivio.ps.mybirt.data.impl.LayoutMarshaller;
import com.obvivio.ps.mybirt.data.impl.Section;
import com.obvivio.ps.mybirt.util.DesignConstants;
import com.obvivio.ps.mybirt.util.RuntimeInfo;

import java.util.List;
import java.util.logging.Level;

import org.eclipse.birt.report.engine.api.script.IReportContext;
import org.eclipse.birt.report.model.api.ElementFactory;
import org.eclipse.birt.report.model.api.LibraryHandle;
import org.eclipse.birt.report.model.api.MasterPageHandle;
import org.eclipse.birt.report.model.api.ModuleHandle;
import org.eclipse.birt.report.model.api.PropertyHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.ReportItemHandle;
import org.eclipse.birt.report.model.api.ReportItemThemeHandle;
import org.eclipse.birt.report.model.api.SimpleMasterPageHandle;
import org.eclipse.birt.report.model.api.SlotHandle;
import org.eclipse.birt.report.model.api.ThemeHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.command.ExtendsException;
import org.eclipse.birt.report.model.api.core.UserPropertyDefn;
import org.eclipse.birt.report.model.api.metadata.IPropertyType;
import org.eclipse.birt.report.model.metadata.MetaDataDictionary;

/**
 * Abstract component representing a report.
 * 
 */
public abstract class ReportRenderer extends Renderer {

	protected RuntimeInfo rti;
	protected ReportDesignHandle rdh;
	protected List<ModuleHandle> liblist;

	// Layout information, retrieved from the structure property
	protected Layout _layout;

	/**
	 * Counts per renderer instance, so names are unique only within one renderer.
	 */
	private long elementNamingCounter;

	
	public ReportRenderer(RuntimeInfo runtimeinfo) {
		super();
		this.rti = runtimeinfo;
		elementNamingCounter = 0;
	}

	public ReportDesignHandle getRDH() {
		return rdh;
	}

	public ElementFactory getElementFactory() {
		return rdh.getElementFactory();
	}

	/**
	 * For a report, do the work related to rendering the component
	 */
	public abstract void render();

	/**
	 * After the report has closed, do the work related rendering the component
	 */
	public abstract void afterClose();

	
	/**
	 * Must run before any lookup. rdh and liblist stay null until then.
	 */
	public void initialise() {
		rdh = rti.getReportContext().getDesignHandle();

		liblist = rdh.getLibraries();

	}

	/**
	 * Libraries are searched in the order getLibraries returns them, and the first match wins. The
	 * result is a copy bound to this design's module.
	 */
	public ReportItemHandle findComponent(String compname) {
		// Iterate through each library looking for component
		int libcounter = -1;
		ReportItemHandle comp = null;
		while (true) {
			libcounter++;
			if (libcounter >= liblist.size())
				break;
			LibraryHandle lh = (LibraryHandle) liblist.get(libcounter);

			// The cast expects a report item. An element of another kind with that name throws
			// ClassCastException.
			comp = (ReportItemHandle) lh.findElement(compname);
			if (comp != null)
				break;
		}

		if (comp == null) return null;

		logger.finest("Found component:" + comp.getName());
		logger.finest("Creating copy");
		return (ReportItemHandle) comp.copy().getHandle(rdh.getModule());
	}

	/**
	 * Skips names starting with "_". Returns a copy of the first remaining master page in library
	 * order, or null when there is none.
	 */
	public SimpleMasterPageHandle getDefaultMasterPage() {
		// Iterate through each library looking for master page
		int libcounter = -1;
		logger.finer("Getting first master page");
		while (true) {
			libcounter++;
			if (libcounter >= liblist.size())
				break;
			LibraryHandle lh = (LibraryHandle) liblist.get(libcounter);
			SlotHandle masterpages = lh.getMasterPages();
			for (int i = 0; i < masterpages.getCount(); i++) {
				// Skip any placeholder master pages
				if (masterpages.get(i).getName().startsWith("_"))
					continue;
				MasterPageHandle page = (MasterPageHandle) masterpages.get(i);
				SimpleMasterPageHandle newpage = (SimpleMasterPageHandle) page
						.copy().getHandle(rdh.getModule());
				return newpage;
			}

		}
		logger.severe("Impossible - no master pages at all");

		return null;
	}

	public SimpleMasterPageHandle findMasterPage(String pagename) {
		// Iterate through each library looking for component
		int libcounter = -1;
		logger.finer("Searching for page: " + pagename);
		MasterPageHandle page = null;
		while (true) {
			libcounter++;
			if (libcounter >= liblist.size())
				break;
			LibraryHandle lh = (LibraryHandle) liblist.get(libcounter);

			page = lh.findMasterPage(pagename);
			if (page != null)
				break;
		}

		if (page == null) {
			return null;
		}
		// Now copy the master page into this module
		SimpleMasterPageHandle newpage = (SimpleMasterPageHandle) page.copy()
				.getHandle(rdh.getModule());

		return newpage;
	}

	/**
	 * Instead of copying, builds a new page named pagename that extends the library page as
	 * "namespace.name", for example "lib.Page1". If setting the extends name fails, the blank page
	 * is still returned.
	 */
	public MasterPageHandle findMasterPage2(String pagename) {
		// Iterate through each library looking for component
		int libcounter = -1;
		logger.finer("Searching for page: " + pagename);
		MasterPageHandle page = null;
		LibraryHandle lh = null;
		while (true) {
			libcounter++;
			if (libcounter >= liblist.size())
				break;
			lh = (LibraryHandle) liblist.get(libcounter);

			page = lh.findMasterPage(pagename);
			if (page != null)
				break;
		}

		if (page == null) {
			return null;
		}
		// Create a new, blank master page, extend it to the named page
		// in the library.
		ElementFactory ef = getElementFactory();
		MasterPageHandle newpage = ef.newSimpleMasterPage(pagename);
		try {
			// lh is the library where the loop stopped, which is the one holding the page.
			String extendsname = lh.getNamespace() + "." + page.getName();
			logger.info("Creating master page that extends:" + extendsname);
			newpage.setExtendsName(extendsname);
		} catch (ExtendsException ex) {
			logger.log(Level.SEVERE, "Caught exception", ex);
		}

		return newpage;
	}

	/**
	 * The current report is searched before the libraries. Returns null with a warning when
	 * nothing matches.
	 */
	public ThemeHandle findTheme(String themename) {
		// Iterate through each library looking for 'theme'
		int libcounter = -1;
		logger.finer("Searching for theme: " + themename);
		// First, look in current report
		ThemeHandle theme = rdh.findTheme(themename);
		while (theme == null) {
			libcounter++;
			if (libcounter >= liblist.size())
				break;
			LibraryHandle lh = (LibraryHandle) liblist.get(libcounter);
			theme = lh.findTheme(themename);
		}

		if (theme == null) {
			logger.warning("Theme not found");
		}

		return theme;
	}

	/**
	 * Looks only in libraries, not in the report itself. Skips "_"-prefixed names and entries that
	 * are not ThemeHandle.
	 */
	public ThemeHandle getDefaultTheme() {
		// Iterate through each library looking for first 'theme'
		int libcounter = -1;
		while (true) {
			libcounter++;
			if (libcounter >= liblist.size()) {
				break;
			}
			LibraryHandle lh = (LibraryHandle) liblist.get(libcounter);
			SlotHandle themes = lh.getThemes();
			for (int i = 0; i < themes.getCount(); i++) {
				// Skip any placeholder themes
				if (themes.get(i).getName().startsWith("_"))
					continue;
				if (themes.get(i) instanceof ThemeHandle) {
					ThemeHandle th = (ThemeHandle) themes.get(i);
					logger.finer("Got first theme: " + th.getName());
					return th;
				}

			}
		}

		logger.severe("No themes available!");
		return null;
	}

	/**
	 * Same lookup order as findTheme, but returns null without logging.
	 */
	public ReportItemThemeHandle findReportItemTheme(String themename) {
		// Iterate through each library looking for 'theme'
		int libcounter = -1;
		logger.finer("Searching for report item theme: " + themename);
		// First, look in current report
		ReportItemThemeHandle theme = rdh.findReportItemTheme(themename);
		while (theme == null) {
			libcounter++;
			if (libcounter >= liblist.size())
				break;
			LibraryHandle lh = (LibraryHandle) liblist.get(libcounter);
			theme = lh.findReportItemTheme(themename);
		}

		return theme;
	}

	/**
	 * Parsed once and cached. Later calls return the same object until setLayout replaces it.
	 */
	protected Layout getLayout() {
		if (_layout == null) {

			String structurexml = (String) rdh
					.getProperty(DesignConstants.PROPERTY_STRUCTURE);
			logger.finer("Report structure XML (__Structure):"
					+ structurexml);

			if (structurexml == null || structurexml.trim().length() == 0) {
				// If the report design does not have project structure
				// information, create a default structure and
				// generate content based on the default structure.
				logger
						.warning("Structure XML is blank - creating default layout");
				_layout = createDefaultLayout();
			} else {
				_layout = LayoutMarshaller.unmarshallLayout(structurexml, logger);
				logger.finer("Unmarshalled XML: " + _layout.toString());
			}
		}
		return _layout;
	}

	/**
	 * Sets the project structure. returns true if successful; false otherwise.
	 * 
	 * @param layout the layout to store in the structure property
	 * @return true if the structure property was updated
	 */
	protected boolean setLayout(Layout layout) {
		// A null layout changes nothing, neither the property nor the cache.
		if (layout == null)
			return false;

		logger.finer("Updating report structure property: "
				+ layout.toString());
		String structurexml = LayoutMarshaller.marshallLayout(layout, logger);

		try {
			// Takes the design handle from the report context, so this also works before
			// initialise has set rdh.
			ReportDesignHandle rdh = rti.getReportContext()
					.getDesignHandle();
			PropertyHandle ph = rdh.getPropertyHandle(DesignConstants.PROPERTY_STRUCTURE);
			// The user property is defined on the first write if the design lacks it.
			if (ph == null) {
				logger.warning("Report structure property does not exist - creating it");
				UserPropertyDefn defn = new UserPropertyDefn();
				defn.setName(DesignConstants.PROPERTY_STRUCTURE);				
				defn.setVisible(true);
				defn.setType(MetaDataDictionary.getInstance().getPropertyType(IPropertyType.STRING_TYPE));
				rdh.addUserPropertyDefn(defn);
			}
			rdh.setProperty(DesignConstants.PROPERTY_STRUCTURE, structurexml);
		} catch (SemanticException ex) {
			logger.log(Level.SEVERE, "Failed to update layout", ex);
			return false;
		}
		// The cache changes only after the property write succeeds.
		_layout = layout;
		return true;

	}

	/**
	 * Create a default project structure if it cannot be found.
	 * 
	 */
	protected Layout createDefaultLayout() {

		Layout layout = new Layout();
		// Lock design (disallowing change the layout)
		layout.setStatus(Layout.Status.Locked);

		// Set defaults for theme and template name
		layout.setTheme(getDefaultTheme().getName());
		String filepath = rti.getFilename();
		String templatename = rti.removePathFromFilename(filepath);
		// Strips the extension, so "Sales.rptdesign" gives "Sales". A name without ".rptdesign"
		// makes substring throw.
		templatename = templatename.substring(0, templatename
				.lastIndexOf(".rptdesign"));
		layout.setTemplate(templatename);

		// Create a default section
		Section section = new Section();
		section.setSequence(1);
		// Needs a library with a master page and a theme not starting with "_". Otherwise getName
		// is called on null.
		section.setMasterpage(getDefaultMasterPage().getName());
		layout.getSectionList().add(section);

		logger.finer("Created new layout: " + layout.toString());

		return layout;

	}

	// Retrieve user property, looking first in current report, then all
	// included libraries
	public Object findUserProperty(String propname, IReportContext reportContext) {

		if (reportContext == null) return null;
		List<ModuleHandle> liblist = reportContext
				.getDesignHandle().getLibraries();

		// Look in current report...
		Object propvalue = reportContext.getDesignHandle().getProperty(propname);
		// Iterate through each library looking for user property
		int i = -1;
		// Stops at the first non-null value. Uses the context's library list, not the liblist
		// field.
		while (++i < liblist.size() && propvalue == null) {
			LibraryHandle lh = (LibraryHandle) liblist.get(i);
			propvalue = lh.getProperty(propname);
		}

		// logger may be null here, so it is checked before use.
		if (propvalue == null && logger != null)
			logger.warning("Could not find user property: " + propname);
		return propvalue;

	}

	/**
	 * The first call returns "el1", the next "el2", and so on.
	 */
	public String getNextUniqueElementName() {

		elementNamingCounter++;
		StringBuffer sb = new StringBuffer("el");
		sb.append(elementNamingCounter);
		return sb.toString();
	}
}
