package com.obvivio.ps.mybirt.renderers;

import com.obvivio.ps.mybirt.data.impl.Layout;
import com.obvivio.ps.mybirt.util.RuntimeInfo;

// This class is used for locking a template (producing a protected
// template).
// It sets the status in the structure property to Locked, regenerates
// the non-editable content and saves the design over the existing file.
//
public class LockModeReportRenderer extends EditModeReportRenderer {

	public LockModeReportRenderer(RuntimeInfo rti) {
		super(rti);
	}

	/**
	 * Unlike the parent, this saves regardless of lock state or the changed flag, so the Locked
	 * status reaches the file.
	 */
	public void afterClose() {
		// Save the design file, overwriting the existing version
		String targetfilename = rti.getFilename();
		saveDesignFile(targetfilename, true);

	}

	public void render() {
		Layout layout = getLayout();
		
		// Only an Unlocked layout is switched to Locked. For any other status the layout is left
		// as is, but content is still regenerated as non-editable.
		switch (layout.getStatus()) {
		
		
		case Unlocked:
			logger.finer("Locking report.");
			layout.setStatus(Layout.Status.Locked);
			structureHasChanged = true;
			setLayout(layout);
			
			break;
		case Locked:
			logger.severe("Cannot change status of Locked design.");
			break;
		default:
			break;
		}
		_generateEditableContent = false;
		super.render();
	}

}
