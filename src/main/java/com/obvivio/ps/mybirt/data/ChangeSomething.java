package com.obvivio.ps.mybirt.data;

import com.obvivio.ps.mybirt.data.impl.Layout;

import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * Base class for commands that StructureChanger runs. A subclass must be named "Change" plus the
 * element name, live in this package, and have a no-arg constructor. It is initialised, then one
 * public no-arg boolean method is invoked. Commands not overridden log a warning and return false.
 */
public abstract class ChangeSomething {
	
	protected Layout layout;
	protected Logger logger;
	protected ArrayList<String> args;
	protected int sec; // saves passing the values into each called method
	protected int row; // saves passing the values into each called method
	protected int col; // saves passing the values into each called method
	
	/*
	 * every class extending this must have a no-arg constructor
	 */

	public void initialise(Layout layout, Logger logger, int sec, int row, int col, ArrayList<String> args) {
		// The layout and args are held by reference, so commands change the caller's layout
		// directly.
		this.layout = layout;
		this.logger = logger;
		this.args = args;
		this.sec = sec;
		this.row = row;
		this.col = col;
	}
	
	public boolean delete() {
		logger.warning(getClass()+".delete not implemented");
		return false;
	}
	
	public boolean insert() {
		logger.warning(getClass()+".insert not implemented");
		return false;
	}
	
	public boolean update() {
		logger.warning(getClass()+".update not implemented");
		return false;
	}
	
	public boolean delall() {
		logger.warning(getClass()+".delall not implemented");
		return false;
	}
	
	public boolean move() {
		logger.warning(getClass()+".move not implemented");
		return false;
	}
	
	public boolean setprm() {
		logger.warning(getClass()+".setprm not implemented");
		return false;
	}
	
	public boolean layout() {
		logger.warning(getClass()+".layout not implemented");
			return false;
		}
	
	/**
	 * Extra arguments are allowed. Only a shortfall logs a warning and returns false.
	 */
	protected boolean assertMinimumArgs(int mincount) {
		if (args.size()<mincount) {
			logger.warning( "Expecting "+mincount+" arguments");
			return false;
		}		
		return true;
	}
}
