/*
 * Handles section changes, with sec taken as the section number. The insert and update methods
 * need one argument, the master page name. The delete and insert methods return whatever the
 * Layout reports.
 */
package com.obvivio.ps.mybirt.data;

import com.obvivio.ps.mybirt.data.impl.Section;

public class ChangeSection extends ChangeSomething {
	
	@Override
	public boolean delete() {
		return layout.deleteSection(sec);
	}
	
	@Override
	public boolean delall() {
		// After clearing, section 1 is recreated with the default master page, so delall leaves
		// exactly one section.
		layout.deleteAllSections();
		layout.insertSection(1,Section.DEFAULT_MPAGE);
		return true;
	}

	@Override
	public boolean insert() {
		// assert args
		if (assertMinimumArgs(1)) {
			
			String mpage = args.get(0);
			// A null result from insertSection means the section was not inserted.
			if (layout.insertSection(sec, mpage) != null) {
				return true;
			} 
			return false;
		}
		return false;
	}

	@Override
	public boolean update() {
		if (assertMinimumArgs(1)) {
			String mpage = args.get(0);
			return layout.updateSection(sec,mpage);
		}
		return false;
	}
}
