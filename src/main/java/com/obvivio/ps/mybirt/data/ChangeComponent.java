/*
 * Handles component changes for StructureChanger, which picks this class when the element token is
 * "Component" and calls the method named by the command token. For example,
 * "Component@layout@1@2@3@TL@100@50" acts on section 1, row 2, column 3 with alignment TL, width
 * 100 and height 50. Each method works on the section numbered sec. Methods needing arguments
 * return false when too few are given.
 */
package com.obvivio.ps.mybirt.data;

import com.obvivio.ps.mybirt.data.impl.Section;

public class ChangeComponent extends ChangeSomething {

	@Override
	public boolean delete() {
		// Returns true whatever the section does with the request.
		Section s = layout.getSection(sec);
		s.deleteComponent(row, col);
		return true;
	}

	@Override
	public boolean insert() {
		if (assertMinimumArgs(1)) {
			String compname = args.get(0);
			layout.getSection(sec).insertComponent(row, col,compname);
			return true;
		}
		return false;
	}

	@Override
	public boolean update() {
		if (assertMinimumArgs(1)) {
			String compname = args.get(0);
			layout.getSection(sec).updateComponent(row,col,compname);
			return true;
		}
		return false;
	}
	
	@Override
	public boolean delall() {
		return layout.getSection(sec).deleteAllComponents();
	}

	@Override
	public boolean setprm() {
		if (assertMinimumArgs(1)) {
			String parms = args.get(0);
			layout.getSection(sec).updateComponentParms(row,col,parms);
			return true;
		}
		return false;
	}

	@Override
	public boolean layout() {
		if (assertMinimumArgs(3)) {
			String alignment = args.get(0);
			// A non-numeric value throws NumberFormatException; StructureChanger catches it
			// through invoke and returns false.
			int width = Integer.valueOf(args.get(1));
			int height = Integer.valueOf(args.get(2));
			layout.getSection(sec).updateComponentLayout(row, col, alignment, width, height);
			return true;
		}
			return false;
		}
		
	@Override
	public boolean move() {
		if (assertMinimumArgs(3)) {
			// The target row and column come from the second and third arguments.
			int toRow = Integer.valueOf(args.get(1));
			int toCol = Integer.valueOf(args.get(2));
					
	         layout.getSection(sec).moveComponent(row,col,toRow,toCol);
             return true;
		}
		return false;
	}

}
