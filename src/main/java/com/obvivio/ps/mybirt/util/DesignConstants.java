/*
 * Holds the shared string constants for user property names, report parameter names and fixed
 * names used when loading and rendering designs. In the code shown, LogHelper reads the log file
 * and log level properties and the library-list global, and RuntimeInfo reads the local repository
 * property and the save-as parameter.
 */
package com.obvivio.ps.mybirt.util;

public class DesignConstants {

	// Constant names for report context user properties, parameters and variables
	public static final String PROPERTY_THUMBNAIL		= "__Thumbnail";
	public static final String PROPERTY_DESCRIPTION		= "__Description";
	public static final String PROPERTY_WIDTH			= "__Width";
	public static final String PROPERTY_HEIGHT			= "__Height";
	public static final String PROPERTY_DESCNKEY		= "__DescriptionKey";
	public static final String PROPERTY_JUSTIFNKEY		= "__Justification";
	/**
	 * The two values the justification property is compared against, one for a single axis and one
	 * for both.
	 */
	public static final String PROPERTY_JUSTIFNX		= "X";
	public static final String PROPERTY_JUSTIFNXY		= "XY";

	public static final String PROPERTY_PARAMETERS		= "__Parameters";
	public static final String PROPERTY_STRUCTURE		= "__Structure";
	public static final String PROPERTY_LOGFILE			= "__LogFile";
	public static final String PROPERTY_LOGLEVEL		= "__LogLevel";
	public static final String PROPERTY_APPNAME			= "__ApplicationName";
	public static final String PROPERTY_LOCALPATH		= "__LocalRepository";

	/**
	 * Names of report parameters, read through the report context rather than as design
	 * properties.
	 */
	public static final String PARAMETER_MODE			= "__Mode";
	public static final String PARAMETER_SAVEAS			= "__SaveAs";
	public static final String PARAMETER_NEWSTRUCTURE	= "__StructureChange";

	public static final String LIBRARYNS_COMMON			= "myBIRT";
	/**
	 * Fully qualified class name, kept as a string so it can be set on a design element as its
	 * event handler.
	 */
	public static final String EVENTHNDLR_RENDERER		= "com.obvivio.ps.mybirt.eventhandlers.RenderingReportAdapter";
	public static final String HOME_FOLDER				= "/myBIRT";
	public static final String LIBRARY_SUFFIX			= ".rptlibrary";

	// Report context global variable
	public static final String LIBLIST_GLOBAL			= "__liblist";

	public static final String SLOT_PREFIX				= "Slot";
	public static final String BLANK_COMPONENT			= "Blank";


}
