package com.obvivio.ps.mybirt.renderers;

import com.obvivio.ps.mybirt.data.impl.Layout;
import com.obvivio.ps.mybirt.persistence.FrameworkLinker;
import com.obvivio.ps.mybirt.util.RuntimeInfo;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Detaches the framework and saves the design into the user's home folder, as directed by the
 * save-as parameter.
 */
public class SaveModeReportAdapter extends EditModeReportRenderer {

	
	protected boolean _allowSave;

	public SaveModeReportAdapter(RuntimeInfo rti) {
		super(rti);
	}

	/**
	 * Remove the framework from the report and, if saving is allowed and the design was generated,
	 * save the design and optionally delete the draft.
	 */
	public void afterClose() {
		FrameworkLinker linker = new FrameworkLinker(rti, logger);
		// Runs even when saving is not allowed, so the framework is always removed after close.
		linker.removeFrameworkFromCurrentReport(rdh);
		
		if (_allowSave && structureHasChanged) {
			Properties p = rti.parseSaveAsParameter();
			String versioning = p.getProperty("versioning");
			// Only "replace" (any case) replaces the latest version. Only "continue" keeps the
			// draft, so a missing "afterwards" deletes it.
			boolean replacelatest = "replace".equalsIgnoreCase(versioning);
			String afterwards = p.getProperty("afterwards");
			boolean deletedraft = !"continue".equalsIgnoreCase(afterwards);

			// Build target file to save
			String homefolder = rti.getAbsoluteSubfolderPath("home");
			// Rejects names that leave the home folder, such as "../x.rptdesign", or that resolve
			// to the folder itself. A null name is checked as the text "null".
			if (!isWithinFolder(homefolder, p.getProperty("filename"))) {
				logger.severe("Invalid file name for save: " + p.getProperty("filename"));
				return;
			}
			String targetfilename = homefolder
					+ '/' + p.getProperty("filename");

			// Save the design as targetfilename
			saveDesignFile(targetfilename, replacelatest);

			// Now remove the draft from the user's account.
			if (deletedraft) {
				String draftfolder = rti.getAbsoluteSubfolderPath("draft");
				if (isWithinFolder(draftfolder, p.getProperty("filename"))) {
					String draftfilepath = draftfolder
							+ '/' + p.getProperty("filename");
					rti.deleteAbsoluteFilePath(draftfilepath);
				} else {
					logger.severe("Invalid draft file name: " + p.getProperty("filename"));
				}
			} else {
				logger.finer("Keeping attached (draft version) to continue editing.");
			}
		}
		
		
	}

	
	private static boolean isWithinFolder(String folder, String filename) {
		try {
			Path base = Paths.get(folder == null ? "" : folder).toAbsolutePath().normalize();
			// normalize after resolve collapses ".." segments, so startsWith compares the real
			// path elements.
			Path target = base.resolve(String.valueOf(filename)).normalize();
			return target.startsWith(base) && !target.equals(base);
		} catch (InvalidPathException ex) {
			return false;
		}
	}

	public void render() {
		Layout layout = getLayout();
		// *** If design is already LOCKED, don't allow saving options ****
		// Output content is protected (non-editable)
		if (layout.isLocked()) {
			logger.severe("Attempting to detach locked design: not allowed");
			_generateEditableContent = false;
			_allowSave = false;
			super.render();
			return;
		}
		// ***********************************************************
		
		_allowSave = true;

		structureHasChanged = true;

		// Output is non-editable whether or not saving is allowed.
		_generateEditableContent = false;
		super.render();
	}

}
