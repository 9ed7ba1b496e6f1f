package com.obvivio.ps.mybirt.renderers;

import com.obvivio.ps.mybirt.data.StructureChanger;
import com.obvivio.ps.mybirt.data.impl.Layout;
import com.obvivio.ps.mybirt.data.impl.Section;
import com.obvivio.ps.mybirt.util.DesignConstants;
import com.obvivio.ps.mybirt.util.RuntimeInfo;

import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Level;

import org.eclipse.birt.report.model.api.MasterPageHandle;
import org.eclipse.birt.report.model.api.ReportItemThemeHandle;
import org.eclipse.birt.report.model.api.SlotHandle;
import org.eclipse.birt.report.model.api.ThemeHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.command.ContentException;
import org.eclipse.birt.report.model.api.command.NameException;

/**
 * Rebuilds the report body and master pages from the layout held in the "__Structure" property.
 * After close, the design is written back only when that layout changed and is not locked.
 */
public class EditModeReportRenderer extends ReportRenderer {

	protected boolean _generateEditableContent;
	private Vector<String> _includedMasterPages;
	protected boolean structureHasChanged;
	protected ReportItemThemeHandle chartTheme;


	public EditModeReportRenderer(RuntimeInfo runtimeinfo) {
		super(runtimeinfo);
		_generateEditableContent = true;
		_includedMasterPages = new Vector<String>();
		structureHasChanged = false;
	}


	public void render() {
		// Structure changes are applied first so that generation works from the updated layout.
		processStructureChange();
		generate();
	}

	protected void processStructureChange() {

		String structChange = (String) rti.getParameterValue(DesignConstants.PARAMETER_NEWSTRUCTURE);

		if (structChange == null) structChange = "";
		logger.finer("StructureChange=" + structChange);
		Layout layout = getLayout();


		boolean structurehaschanged = false;

		// An absent or empty "__StructureChange" parameter leaves both the layout and the changed
		// flag untouched.
		if (structChange.length() > 0) {
			StructureChanger ch = new StructureChanger(layout, logger);
			structurehaschanged = ch.updateLayout(structChange);
			if (structurehaschanged) {
				logger.finer("Structure has changed");
				// Remove any components which overlap the component that has
				// been moved
				// or deleted.
				ch.removeOverlappedComponents();
				// The layout is re-read after overlap removal so that the stored property holds
				// the pruned version.
				layout = ch.getLayout();
				if (layout.isLocked()) {
					logger.warning("Changes to locked layout will not be saved");
				} else {
					logger.fine("Layout is unlocked");
				}
				// The property is updated even for a locked layout. Only the save in afterClose is
				// skipped for it.
				setLayout(layout);
				structureHasChanged = true;
			}
		}
	}

	public void afterClose() {
		// If the structure has changed, save the modified design (unless the
		// layout
		// is locked).
		if (structureHasChanged) {

			// structureHasChanged can also be set by initialiseTheme or by subclasses. A locked
			// layout still blocks the save.
			if (_layout.isLocked()) {
				logger.warning("Cannot save changes to locked template");
				return;
			}
			
			String targetfilename = rti.getFilename();
			saveDesignFile (targetfilename,true);
		}

	}
	
	protected void saveDesignFile (String targetfilename, boolean replacelatest )
	{
		rti.saveDesignFile(rdh, targetfilename, replacelatest);
	}

	public boolean generateEditableVersion() {
		return _generateEditableContent;
	}

	public void setGenerateEditableVersion(boolean editable) {
		_generateEditableContent = editable;
	}

	public ReportItemThemeHandle getChartTheme() {
		return chartTheme;
	}

	// Method called to generate content based on sections stored
	// in the layout property.
	private void generate() {
		Layout layout = getLayout();
		// Generation of editable content is not allowed if template
		// is locked.
		if (_generateEditableContent && layout.isLocked()) {
			logger.warning("Generating locked report in edit mode not allowed. Generating non-editable version");
			_generateEditableContent = false;
		}

		logger.finer("Edit mode:" + _generateEditableContent);

		// Any failure is logged and swallowed, so render never throws. A partly built design can
		// remain, so it is then not saved.
		try {
			// Drops any existing body content or master pages, ready
			// for regeneration.
			dropExistingContent();

			initialiseTheme(layout);

			// Generate master pages, contents and graphs for each section
			ArrayList<Section> sections = layout.getSectionList();
			// In edit mode, get the first master page.
			// If it is a locked template then a warning may be displayed.
			Section firstsection;
			// An empty layout gets a "_Default" section at sequence 1, so there is always a first
			// section to use.
			if (sections.size() == 0) {
				firstsection = layout.insertSection(1, Section.DEFAULT_MPAGE);
			} else
				firstsection = sections.get(0);

			// This runs after any setLayout call in this pass, so the "_WarningLocked" component
			// is not written back to the structure property.
			if (!structureHasChanged && layout.isLocked()) {
				firstsection.moveAllComponents(1, 0);
				firstsection.insertComponent(1, 1, "_WarningLocked");
			}
			
			// The list is read again so that a section inserted above is rendered too.
			for (Section sec : layout.getSectionList()) {
				SectionRenderer sr = new SectionRenderer(this, sec, logger);
				sr.generate();
			}
		} catch (SemanticException ex) {
			logger.log(Level.SEVERE, "Caught exception", ex);
			structureHasChanged = false;
		} catch (Throwable t) {
			logger.log(Level.SEVERE, "Caught exception", t);
			structureHasChanged = false;
		}

	}

	private void initialiseTheme(Layout layout) throws SemanticException {
		// Initialise theme
		String themename = layout.getTheme();
		ThemeHandle th = null;
		if (themename == null) {
			logger.finer("No theme specified in layout - get default");
			th = getDefaultTheme();
			// Storing the default theme's full name and flagging a change means an unlocked layout
			// keeps this theme when saved.
			layout.setTheme(th.getFullName());
			// Indicate that the structure property has changed
			// if this is done when NOT locked, the new value will be saved
			structureHasChanged = true;
			setLayout(layout);
		} else {
			// An unknown name leaves th null, and the calls below then throw. generate logs that.
			th = findTheme(themename);
		}

		logger.finer("Setting theme and global '_themename' to:"
				+ th.getName());
		rdh.setTheme(th);
		// Get fullname of theme (includes library namespace prefix if from
		// library)
		rti.getReportContext().setGlobalVariable("_themename",th.getFullName());

		// Get the theme for charts, using the same theme name
		themename = layout.getTheme() + "_CHART";
		chartTheme = findReportItemTheme(themename);
		if (chartTheme != null)
			logger.finer("Found chart theme: " + themename);
		else
			logger.warning(themename + " chart theme not found. ");
	}

	private void dropExistingContent() throws SemanticException {
		// Remove all components on all page(s) (if any exist),
		// ready for regeneration of contents.
		logger.finest("Deleting any existing body content");
		SlotHandle body = rdh.getBody();
		// Always drops index 0, because each drop shifts the remaining items down.
		while (body.getCount() > 0) {
			logger.finer("Drop component:" + body.get(0).getName());
			body.dropAndClear(0);
		}

		// Remove all master pages except the first one,
		// ready for regeneration of contents.

		logger.finest("Deleting any existing master pages");
		SlotHandle mpages = rdh.getMasterPages();
		// Index 0 is never dropped, so the design keeps its first master page.
		while (mpages.getCount() > 1) {
			logger.finer("Drop master page:" + mpages.get(1).getName());
			mpages.dropAndClear(1);
		}
	}

	/**
	 * Only names registered through addMasterPage count as included.
	 */
	public boolean isMasterPageIncluded(String masterpage) {
		for (int i = 0; i < _includedMasterPages.size(); i++)
			if (_includedMasterPages.get(i).equals(masterpage))
				return true;
		return false;
	}

	/**
	 * Adds the page to the design and records its name. Duplicate names are not checked here.
	 */
	public void addMasterPage(String pagename, MasterPageHandle page)
			throws ContentException, NameException {
		logger.finer("Adding master page '" + pagename + "' to design");
		rdh.getMasterPages().add(page);
		_includedMasterPages.add(pagename);

	}
}
