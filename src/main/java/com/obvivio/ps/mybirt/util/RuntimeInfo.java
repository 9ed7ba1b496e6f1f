/*
 * Gathers, at construction, what a report run needs to know about where it is running. The design
 * file name, server details and the ServerContext come from the report context's app context. The
 * code then chooses a volume file manager when a ServerContext is present, or a local one when the
 * local-repository user property is set. Most public methods either return these cached values or
 * forward to the chosen file manager. They therefore rely on one having been picked.
 */
package com.obvivio.ps.mybirt.util;

import com.obvivio.ps.mybirt.persistence.FileManager;
import com.obvivio.ps.mybirt.persistence.LocalFileManager;
import com.obvivio.ps.mybirt.persistence.VolumeFileManager;
import com.obvivio.reportapi.engine.ServerContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import org.eclipse.birt.report.engine.api.script.IReportContext;
import org.eclipse.birt.report.model.api.LibraryHandle;
import org.eclipse.birt.report.model.api.ModuleHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;

public class RuntimeInfo {

	private IReportContext reportContext;
	private ServerContext serverContext;
	/**
	 * True only when the server context has both a volume name and an authentication id.
	 */
	private boolean oniHub;
	private boolean onLocal;
	private String localRepositoryPath;
	private String volume;
	private String authId;
	private String filename;
	private String serverurl;
	private String username;
	/**
	 * Filled once from the file manager and then reused.
	 */
	private StringBuilder appname;

	private Logger _logger;
	private FileManager filemanager;

	public String getFilename() {
		return filename;
	}

	/**
	 * initialise runs immediately and logs through the logger, so a null logger fails here.
	 */
	public RuntimeInfo(IReportContext reportContext, Logger logger) {
		this.reportContext = reportContext;
		_logger = logger;
		initialise();
	}

	public IReportContext getReportContext() {
		return reportContext;
	}

	public ServerContext getServerContext() {
		return serverContext;
	}

	private void initialise() {
		filename = reportContext.getDesignHandle().getFileName();
		if (filename.startsWith("file:/")) {
			// For example, "file:/C:/r/a.rptdesign" becomes "C:\r\a.rptdesign" on Windows, and
			// "file:/r/a.rptdesign" becomes "/r/a.rptdesign" where '/' is the separator.
			filename = filename.substring(File.separatorChar == '\\' ? 6 : 5).replace('/', File.separatorChar);
		}
		// These three entries are read from the app context without checks, so any of them may be
		// null.
		serverurl = (String) reportContext.getAppContext().get("ServerURL");
		username = (String) reportContext.getAppContext().get("ServerUserName");
		serverContext = (ServerContext) reportContext.getAppContext().get(
				"ServerContext");

		if (serverContext != null) {
			authId = serverContext.getAuthenticationId();
			volume = serverContext.getVolumeName();
			oniHub = (volume != null && authId != null);
			// Set whenever a server context exists, even when oniHub ends up false, so the local
			// branch below can replace it.
			filemanager = new VolumeFileManager(this, _logger);
		}

		// Look for a user property telling us the local file repository
		if (oniHub == false) {
			String path = (String) findUserProperty(DesignConstants.PROPERTY_LOCALPATH);
			if (path != null && path.length() > 0) {
				onLocal = true;
				filemanager = new LocalFileManager(this, _logger);
				// Strip a trailing slash
				if (path.endsWith("/") || path.endsWith("\\"))
					path = path.substring(0, path.length() - 1);
				// A relative path is resolved against the process working directory.
				localRepositoryPath = new File(path).getAbsolutePath();
			}
		}
		// When neither branch applied, filemanager stays null and the application name is not
		// fetched.
		_logger.finer("oniHub=" + oniHub + "; onLocal=" + onLocal);
		// This fills the cached application name at construction, when a file manager was chosen.
		if (filemanager != null)
			getApplicationName();
	}

	public boolean isLocal() {
		return onLocal;
	}

	public boolean isOniHub() {
		return oniHub;
	}

	public String getAuthId() {
		return authId;
	}

	public String getVolume() {
		return volume;
	}

	public String getUsername() {
		return username;
	}

	public String getServerURL() {
		return serverurl;
	}

	public String getLocalRepositoryRoot() {
		if (onLocal)
			return localRepositoryPath;
		// Only a local run has a repository root; any other run throws.
		throw new RuntimeException("Can't get path - not running on AJC!");
	}


	public Object getParameterValue(String parmname) {
		return reportContext.getParameterValue(parmname);
	}

	/**
	 * Same lookup order as LogHelper's: the design first, then libraries in order. There is no
	 * fallback to the library-list global, and a miss is logged as a warning.
	 */
	public Object findUserProperty(String propname) {
		List<ModuleHandle> liblist = reportContext.getDesignHandle()
				.getLibraries();
		Object propvalue = reportContext.getDesignHandle().getProperty(propname);
		int i = -1;
		while (++i < liblist.size() && propvalue == null) {
			LibraryHandle lh = (LibraryHandle) liblist.get(i);
			propvalue = lh.getProperty(propname);
		}
		if (propvalue == null)
			_logger.warning("Could not find user property:" + propname);
		return propvalue;
	}

	public String getApplicationName() {
		if (appname == null) {
			// The builder is kept, so later calls skip the file manager and return a fresh String
			// from the same content.
			appname = filemanager.getApplicationName();
		}
		return appname.toString();
	}

	/**
	 * Splits on ';' and then at the first '=' in each piece, with keys lower-cased. For example,
	 * "Name=X;bad;Dir=a=b" gives name=X and dir=a=b, and logs a warning for "bad". Empty pieces
	 * are skipped by StringTokenizer, and a repeated key keeps its last value. A null string gives
	 * an empty Properties.
	 */
	public Properties parseNameValuePairString(String settings) {
		_logger.finer("Parsing: " + settings);
		Properties p = new Properties();
		if (settings != null) {
			StringTokenizer st = new StringTokenizer(settings, ";");

			while (st.hasMoreTokens()) {
				String pair = st.nextToken();
				int ix = pair.indexOf("=");
				if (ix < 0) {
					_logger.warning("Invalid name/value pair:" + pair);
				} else {
					String key = pair.substring(0, ix).toLowerCase();
					String value = pair.substring(ix + 1);
					p.setProperty(key, value);
				}
			}
			return p;

		} else {
			return p;
		}
	}

	public Properties parseSaveAsParameter() {
		// The parameter value is cast to String, so a non-string value throws ClassCastException.
		String saveas = (String) getParameterValue(DesignConstants.PARAMETER_SAVEAS);
		return parseNameValuePairString(saveas);
	}

	/**
	 * This and the methods below forward to the file manager picked in initialise.
	 */
	public String getRelativeSubfolderPath(String foldername) {
		return filemanager.getRelativeSubfolderPath(foldername);
	}

	public String getAbsoluteSubfolderPath(String foldername) {
		return filemanager.getAbsoluteSubfolderPath(foldername);
	}

	public ArrayList<String> getFolderListing(String absolutepath,
			String filetype) {
		return filemanager.getFolderListing(absolutepath, filetype);
	}

	public String getResourceFilePath(String filename) {
		return filemanager.getResourceFilePath(filename);
	}

	public String removePathFromFilename(String filepath) {
		return filemanager.removePathFromFilename(filepath);
	}

	public boolean downloadFileFromServer(String localfilepath,
			String remotefilepath) {
		return filemanager.downloadFileFromServer(localfilepath, remotefilepath);
	}

	public boolean deleteAbsoluteFilePath(String filepath) {
		return filemanager.deleteAbsoluteFilePath(filepath);
	}

	public boolean saveDesignFile(ReportDesignHandle rdh,
			String targetfilename, boolean replacelatest) {
		return filemanager.saveDesignFile(rdh, targetfilename, replacelatest);
	}

}
