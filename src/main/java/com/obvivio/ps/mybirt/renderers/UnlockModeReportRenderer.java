package com.obvivio.ps.mybirt.renderers;

import com.obvivio.ps.mybirt.data.impl.Layout;
import com.obvivio.ps.mybirt.data.impl.Section;
import com.obvivio.ps.mybirt.util.RuntimeInfo;

import java.util.Properties;

/**
 * Unlocks a layout for editing, optionally under a new file name taken from the SaveAs parameter's
 * filename property.
 */
public class UnlockModeReportRenderer extends EditModeReportRenderer {
    protected String newfilename;

    public UnlockModeReportRenderer(final RuntimeInfo runtimeinfo) {
        super(runtimeinfo);
        Properties p = rti.parseSaveAsParameter();
        newfilename = p.getProperty("filename");
    }

    @Override
    public void afterClose() {
        // A non-empty new name saves the design under that name in place of the parent's close
        // handling, unless generating the design failed.
        if (structureHasChanged && (newfilename != null) && (newfilename.length() != 0))
            saveDesignFile(newfilename, true);
        else
            super.afterClose();
    }

    @Override
    public void render() {
        if (this.newfilename != null) {
            // The comparison ignores case, so saving over the current report under any casing is
            // refused, the layout stays as it is and the name is dropped.
            if (this.rti.getFilename().equalsIgnoreCase(newfilename)) {
                logger.warning("Invalid __SaveAs - overwriting current report not allowed");
                newfilename = null;
            } else {
                // newfilename is different to the original one -
                // unlock the layout so that it renders in edit mode
                logger.finer("New filename is OK - unlocking layout");
                Layout layout = getLayout();
                layout.setStatus(Layout.Status.Unlocked);
                // An unlocked layout needs at least one section to edit.
                if (layout.getSectionList().size() == 0) {
                    logger.finer("No sections in report - adding a blank one");
                    layout.insertSection(1, Section.DEFAULT_MPAGE);
                }
                setLayout(layout);
                structureHasChanged = true;
            }
        } else {
            Layout layout = getLayout();
            switch (layout.getStatus()) {
                case Locked :
                    logger.severe("Cannot unlock Locked design.");
                    break;
                case Unlocked :
                    logger.warning("Attempting to unlock an already unlocked design.");
                // Unlocked falls through to default, and neither case changes the layout.
                default : // do nothing
            }
        }
        super.render();
    }
}
