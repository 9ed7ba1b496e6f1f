/*
 * Sets up and tears down one shared java.util.logging logger, writing to a file whose name and
 * level come from user properties on the report design or its libraries. initLogging stores the
 * logger in a static field that getLogger and closeLogger then use, so initLogging must run first.
 * The custom SEPARATOR level marks heading lines, which the inner LogFormatter prints between star
 * markers instead of in the normal dated layout.
 */
package com.obvivio.ps.mybirt.util;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.eclipse.birt.report.engine.api.script.IReportContext;
import org.eclipse.birt.report.model.api.LibraryHandle;
import org.eclipse.birt.report.model.api.ModuleHandle;

public class LogHelper {

	/**
	 * Null until initLogging runs, so getLogger returns null before then.
	 */
	private static Logger logger;
	public static LogSeparator SEPARATOR = new LogSeparator();
	public static final String LINE_MARKER = "********************";

	/**
	 * An empty file name counts as no file, which sets the level to OFF. A handler is only added
	 * when the named logger has none yet, so a repeated call changes nothing until closeLogger has
	 * removed the handlers. An unknown level name makes Level.parse throw
	 * IllegalArgumentException, which is not caught here.
	 */
	public static Logger initLogging(String logfile, String level) {
		if (logfile != null && logfile.length() == 0)
			logfile = null;

		// Set up logger
		logger = Logger.getLogger("com.obvivio.ps");
		if (logfile != null) {
			if (logger.getHandlers() == null
					|| logger.getHandlers().length == 0) {
				try {
					FileHandler fh = new FileHandler(logfile, true);
					logger.addHandler(fh);
					// LogFormatter is a non-static inner class, so it needs an enclosing LogHelper
					// instance to be created.
					fh.setFormatter(new LogHelper().new LogFormatter());
					fh.setLevel(Level.parse(level));
					logger.setLevel(Level.parse(level));
					logVersion();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			logger.setLevel(Level.OFF);
		}
		return logger;
	}

	public static Logger initLogging(IReportContext reportContext) {
		String logfile = (String) findUserProperty(
				DesignConstants.PROPERTY_LOGFILE, reportContext);
		String loglevel = (String) findUserProperty(
				DesignConstants.PROPERTY_LOGLEVEL, reportContext);
		// A missing level becomes "OFF", so a log file is still opened but records nothing.
		loglevel = (loglevel == null || loglevel.length() == 0) ? "OFF"
				: loglevel;
		return initLogging(logfile, loglevel);
	}

	public static void closeLogger() {
		if (logger == null)
			return;
		// The logger must still have its handlers here, or this closing heading goes nowhere.
		logger.log(SEPARATOR, "Log closed");
		// Always takes index 0, because removing a handler shrinks the array the next pass reads.
		while (logger.getHandlers().length > 0) {
			// Also flush & close file handles
			Handler handler = logger.getHandlers()[0];
			handler.flush();
			handler.close();
			logger.removeHandler(handler);
		}
	}

	public static Logger getLogger() {
		return logger;
	}

	private static void logVersion() {
		Version v = new Version();
		logger.log(SEPARATOR, "Framework " + v.getVersion() + " ("
				+ v.getTimestamp() + ") (" + v.getAuthor() + ")");
	}

	/**
	 * The design's own property wins; otherwise libraries are searched in list order until one
	 * returns non-null. When there is no usable library list, the design property is returned
	 * without the not-found warning.
	 */
	private static Object findUserProperty(String propname,
			IReportContext reportContext) {
		if (reportContext == null)
			return null;

		// No libraries on the design: fall back to the list kept in the global variable
		List<ModuleHandle> liblist = reportContext.getDesignHandle().getLibraries();
		if (liblist.size() == 0) {
			liblist = (List<ModuleHandle>) reportContext.getGlobalVariable(DesignConstants.LIBLIST_GLOBAL);
			if (liblist == null) {
				System.out.println("findUserProperties - No libraries!");
				return reportContext.getDesignHandle().getProperty(propname);
			}
		}
		Object propvalue = reportContext.getDesignHandle().getProperty(propname);
		int i = -1;
		while (++i < liblist.size() && propvalue == null) {
			LibraryHandle lh = (LibraryHandle) liblist.get(i);
			propvalue = lh.getProperty(propname);
		}

		// Warning if not found
		if (propvalue == null && logger != null)
			logger.warning("Could not find user property: " + propname);

		return propvalue;
	}

	static public class LogSeparator extends Level {
		public LogSeparator() {
			// Value 701 sits just above CONFIG (700) and below INFO (800). A logger set to "INFO"
			// therefore drops headings, while "CONFIG" or "FINE" lets them through.
			super("Heading", 701);
		}
	}

	public class LogFormatter extends SimpleFormatter {
		/**
		 * SimpleDateFormat is not thread-safe, which is why format is synchronized.
		 */
		private SimpleDateFormat _dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");

		@Override
		public synchronized String format(LogRecord record) {
			StringBuffer sb = new StringBuffer();
			// Level.equals compares the numeric value, so any level valued 701 is printed as a
			// heading.
			if (record.getLevel().equals(SEPARATOR)) {
				// Heading
				sb.append(LINE_MARKER);
				sb.append(record.getMessage());
				sb.append(LINE_MARKER);
				sb.append("\n");
			} else {
				// Normal Message
				sb.append(_dateFormat.format(new Date(record.getMillis())));
				sb.append(' ');
				StringBuffer level = new StringBuffer(record.getLevel()
						.getName());
				// Pads and cuts the name to 7 characters: "INFO" becomes "INFO   ", while
				// "WARNING" fits exactly.
				level.append("       ");
				sb.append(level.substring(0, 7));
				sb.append(' ');
				sb.append(record.getSourceClassName());
				sb.append('.');
				sb.append(record.getSourceMethodName());
				sb.append("(): ");
				sb.append(record.getMessage());
				sb.append('\n');

				Throwable t = record.getThrown();
				if (t != null) {
					sb.append("   ");
					sb.append(t.toString());
					sb.append('\n');
					StackTraceElement[] st = t.getStackTrace();
					for (StackTraceElement e : st) {
						sb.append("   ");
						sb.append(e.toString());
						sb.append('\n');
					}
				}

				Object[] parms = record.getParameters();
				if (parms != null) {
					int counter = 0;
					for (Object o : parms) {
						// Each parameter is printed on its own line after its index, right-aligned
						// in 5 places, for example "     0 value".
						sb.append(String.format(" %5d ", counter++));
						sb.append(o);
						sb.append('\n');
					}
				}
			}

			return sb.toString();
		}
	}

}
