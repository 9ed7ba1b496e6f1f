/*
 * Handles layout changes; update sets the theme from the first argument.
 */
package com.obvivio.ps.mybirt.data;

public class ChangeLayout extends ChangeSomething {

	@Override
	public boolean update() {
		if (assertMinimumArgs(1)) {
			String theme = args.get(0);
			layout.setTheme(theme);
			return true;
		}
		return false;
	}
}
