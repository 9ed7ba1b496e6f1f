package com.obvivio.ps.mybirt.persistence;

import com.obvivio.ps.mybirt.data.impl.Layout;
import com.obvivio.ps.mybirt.data.impl.LayoutMarshaller;
import com.obvivio.ps.mybirt.util.DesignConstants;
import com.obvivio.ps.mybirt.util.RuntimeInfo;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.model.api.DesignConfig;
import org.eclipse.birt.report.model.api.DesignFileException;
import org.eclipse.birt.report.model.api.ElementFactory;
import org.eclipse.birt.report.model.api.IDesignEngine;
import org.eclipse.birt.report.model.api.IDesignEngineFactory;
import org.eclipse.birt.report.model.api.LibraryHandle;
import org.eclipse.birt.report.model.api.ParameterHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.ScalarParameterHandle;
import org.eclipse.birt.report.model.api.SessionHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;

/**
 * Handles the linking of the framework library to a report - equivalent
 * to attaching the framework.
 *
 */
public class FrameworkLinker {
	
	private Logger logger;
	/**
	 * Set only on some failures and never cleared, so it can still hold a message from an earlier
	 * call.
	 */
	private String lastErrorMsg;
	private RuntimeInfo rti;

	public FrameworkLinker(RuntimeInfo runtimeinfo, Logger logger) {
		this.logger = logger;
		this.rti = runtimeinfo;
	}
	
	/**
	 * Return the last error message from the most recent failure condition
	 * @return last error msg
	 */
	public String getLastErrorMsg() {
		return lastErrorMsg;
	}
	
	/**
	 * Setup design session to get access to development engine. This includes 
	 * specifying the resource folder.
	 * @param resourcefolder - our addition to paths
	 * @return SessionHandle
	 */
	public SessionHandle initialiseDesignSession(String resourcefolder) {
		logger.finer("Initialising design engine");
		// Needs a running report context; the design engine reuses that engine's BIRT home.
		IReportEngine engine = rti.getReportContext().getReportRunnable().getReportEngine();
		IDesignEngineFactory factory = (IDesignEngineFactory) Platform
				.createFactoryObject("org.eclipse.birt.report.model.DesignEngineFactory");
		// Use the BIRT home folder of the running report engine
		DesignConfig dc = new DesignConfig();
		dc.setBIRTHome(engine.getConfig().getBIRTHome());
		
		IDesignEngine dengine = factory.createDesignEngine( dc );
		SessionHandle session = dengine.newSessionHandle(null);
		session.setResourceFolder(resourcefolder);
		
		return session;		
	}
	
	/**
	 * Get access to the model and save a copy of the design to the target filename/path. 
	 * Copy the design file and add the library and parameters.
	 * @param sourcePath points to the source report design file
	 * @param targetPath target location for the saved copy of the design
	 * @param resourceFolder intended folder to contain the report resource libraries - this is dynamically added to the paths for this session. 
	 *   
	 * @return boolean success or fail
	 */
	public boolean copyDesignAndAddFramework(String sourcePath, String targetPath, String resourceFolder) {
		
		SessionHandle session = initialiseDesignSession(resourceFolder);
		
		logger.finer("Source design:   " + sourcePath);
		logger.finer("Target design:   " + targetPath);
		logger.finer("Resource folder: " + resourceFolder);
		ReportDesignHandle rdh = null;
        try {
	        rdh = session.openDesign(sourcePath);
		} catch (DesignFileException ex) {
			lastErrorMsg = "Failed to open design: " + sourcePath;
			logger.log(Level.SEVERE, ex.getMessage(), ex);
			return false;
		}
		logger.finer("Opened source design");
		// Parameters added below are created through this factory, so it must be bound to the same
		// module.
		ElementFactory ef = new ElementFactory(rdh.getModule());
		
		// Check current library status
		if (isReportDetached(rdh)) {
			logger.fine("Adding framework elements to design");
			String libpath = getFrameworkLibraryPath();
			// &= is not short-circuit, so every step runs even after one fails. On failure nothing
			// is saved, but the steps already applied stay in rdh.
			boolean res=true;
			// The library goes in first because each parameter extends "myBIRT.<name>" from it,
			// and this namespace must match the one in addParameter.
			res &= addLibrary(rdh, libpath, DesignConstants.LIBRARYNS_COMMON);
			res &= setEventHandler(rdh, DesignConstants.EVENTHNDLR_RENDERER);
			res &= addParameter(rdh, ef, DesignConstants.PARAMETER_SAVEAS);
			res &= addParameter(rdh, ef, DesignConstants.PARAMETER_NEWSTRUCTURE);
			res &= addParameter(rdh, ef, DesignConstants.PARAMETER_MODE);
			res &= setStructureStatus(rdh, Layout.Status.Unlocked);
			if (!res) {
				logger.warning("Failed to attach framework");
				rdh.close();
				return false;
			}    					
		}
		logger.finer("Saving copy of design to: " + targetPath);
        try {
			rdh.saveAs(targetPath);
		} catch (IOException ex) {
			lastErrorMsg = "Failed to save design";
			logger.log(Level.SEVERE, ex.getMessage(), ex);
			rdh.close();
			return false;
		}
		logger.finer("File saved");
		rdh.close();
		return true;
	}
	
	/** 
	 * Removes the framework from the current report.
	 * @param rdh model
	 * @return success or not
	 */
	public boolean removeFrameworkFromCurrentReport(ReportDesignHandle rdh) {
		// Reverse of the attach order: status first, and parameters before the library they
		// extend. All steps run even if one fails.
		boolean res=true;
		res &= setStructureStatus(rdh, Layout.Status.Detached);
		res &= dropParameter(rdh, DesignConstants.PARAMETER_MODE);
		res &= dropParameter(rdh, DesignConstants.PARAMETER_NEWSTRUCTURE);
		res &= dropParameter(rdh, DesignConstants.PARAMETER_SAVEAS);
		res &= setEventHandler(rdh, "");
		res &= dropLibrary(rdh, DesignConstants.LIBRARYNS_COMMON);

		if (!res) {
			logger.warning("Failed to detach framework");
		} else {
			logger.fine("Report is detached!");
		}
		return res;
	}
	
	/**
	 * Add library to the model
	 * @param rdh model
	 * @param libpath path to library (incl filename)
	 * @param namespace Library namespace 
	 * @return success or failure
	 */
	public boolean addLibrary(ReportDesignHandle rdh, String libpath, String namespace) {
		try {
			logger.finer("Adding library: " + libpath);
			rdh.includeLibrary(libpath, namespace);
 		} catch (SemanticException ex) {
 			logger.warning(ex.getMessage());	
		} catch (DesignFileException ex) {
			lastErrorMsg = "Failed to add library: " + libpath;
			logger.log(Level.SEVERE, ex.getMessage(), ex);
			return false;			
		}
		return true;
	}
	
	/**
	 * Drop the framework library file from the current model file.
	 * @param rdh model
	 * @param namespace library namespace
	 * @return success or failure
	 */
	public boolean dropLibrary(ReportDesignHandle rdh, String namespace) {
		try {
			logger.finer("Dropping library: " + namespace);
			// A null handle for an unknown namespace ends in the NullPointerException branch
			// below.
			LibraryHandle lh = rdh.getLibrary(namespace);
			rdh.dropLibraryAndBreakExtends(lh);
			return true;
		} catch (SemanticException ex) {
			lastErrorMsg = "Failed to drop library";
			logger.log(Level.SEVERE, ex.getMessage(), ex);
			return false;
		} catch (NullPointerException ex) {
			lastErrorMsg = "Library not found";
			logger.log(Level.SEVERE, ex.getMessage(), ex);
			return false;
		} catch (Throwable t) {
			lastErrorMsg = "Unknown error";
			logger.log(Level.SEVERE, t.getMessage(), t);
			return false;
		}
	}
	
	/**
	 * Updates the framework state in the model.  
	 * Possible statuses: 
	 * - Unlocked - framework is attached
	 * - Detached - framework is not attached to the report
	 * - Locked - framework cannot be removed or changed
	 *
	 * @param rdh model
	 * @param status value for element
	 * @return success or failure
	 */
	public boolean setStructureStatus(ReportDesignHandle rdh, Layout.Status status) {
		try {
			logger.finer("Updating structure status to: " + status);
			// Round-trips the whole __Structure XML just to change the status; every other part of
			// the layout is written back as parsed.
			String structurexml = (String) rdh.getProperty(DesignConstants.PROPERTY_STRUCTURE); 
			Layout layout = LayoutMarshaller.unmarshallLayout(structurexml, logger);
			layout.setStatus(status);

			structurexml = LayoutMarshaller.marshallLayout(layout, logger);
			rdh.setProperty(DesignConstants.PROPERTY_STRUCTURE, structurexml);
			return true;
		} catch (SemanticException ex) {
			lastErrorMsg = "Failed to set structure property";
			logger.log(Level.SEVERE, ex.getMessage(), ex);
			return false;
		}	
	}
	
	/** 
	 * Sets the event handler class of the report design.
	 * 
	 * @param rdh model
	 * @param handlerclass name of java class to run, or null or blank to unset
	 * @return status success or failure
	 */
	public boolean setEventHandler(ReportDesignHandle rdh, String handlerclass) {
		// Null is treated like blank, which clears the handler.
		if (handlerclass == null) {
			handlerclass="";
		}
		if (handlerclass.length() == 0 ) {
			logger.finer("Setting event handler to: <blank>");
		} else {
			logger.finer("Setting event handler to: " + handlerclass);
		}
		try {
			rdh.setEventHandlerClass(handlerclass);
			return true;
		} catch (SemanticException ex) {
			lastErrorMsg = "Failed to set event handler";
			logger.log(Level.SEVERE, ex.getMessage(), ex);
			return false;
		}
	}
	
	/** 
	 * Adds the named parameter and extends the definition from the corresponding
	 * system parameter, in the report library.
	 * @param rdh model
	 * @param ef element factory for parameter creation
	 * @param parametername name of system parameter (e.g. __SaveAs) 
	 * @return success or fail
	 */
	public boolean addParameter(ReportDesignHandle rdh, ElementFactory ef, String parametername) {
		try {
			logger.finer("Adding library parameter: " + parametername);
			ScalarParameterHandle sph = ef.newScalarParameter(parametername);
			// The prefix must equal the namespace used in addLibrary, or the extends reference
			// will not resolve.
			sph.setExtendsName(DesignConstants.LIBRARYNS_COMMON + "." + parametername);
			rdh.getParameters().add(sph);
			return true;
		} catch (SemanticException ex) {
			lastErrorMsg = "Failed to add parameter";
			logger.log(Level.SEVERE, ex.getMessage(), ex);
			return false;
		}
	}
	
	/**
	 * Drop this named parameter from the model.
	 * @param rdh model
	 * @param parametername name of the parameter to drop
	 * @return success or failure
	 */
	public boolean dropParameter(ReportDesignHandle rdh, String parametername) {
		logger.finer("Dropping parameter: " + parametername);
		// An unknown name leads to the NullPointerException branch, reported as "Parameter not
		// found".
		ParameterHandle ph = rdh.findParameter(parametername);
        try {
			ph.dropAndClear();
		} catch (SemanticException ex) {
			lastErrorMsg = "Failed to drop parameter";
			logger.log(Level.SEVERE, ex.getMessage(), ex);
			return false;
		} catch (NullPointerException ex) {
			lastErrorMsg = "Parameter not found";
			logger.log(Level.SEVERE, ex.getMessage(), ex);
			return false;
		}		
		return true;
	}
	
	/**
	 * Check the state of the framework 
	 * @param rdh model
	 * @return true if detached, false if unlocked; a locked report throws a RuntimeException
	 */
	public boolean isReportDetached(ReportDesignHandle rdh) {
		logger.finer("Parsing structure");
		String structurexml = (String) rdh.getProperty(DesignConstants.PROPERTY_STRUCTURE);
		logger.finer("Report structure XML (__Structure):" + structurexml);
		Layout layout = LayoutMarshaller.unmarshallLayout(structurexml, logger);
		logger.finer("Unmarshalled XML: " + layout.toString());
		
		// Locked throws and Unlocked returns false. Every other status, Detached included, returns
		// true.
		switch (layout.getStatus()) {
		case Locked: throw new RuntimeException("Cannot change locked report");
		case Unlocked: 
			logger.warning("Report is not detached - no structure change needed");
			return false;
		default:
			return true;
		}
	}
	
	/**
	 * Framework library is assumed to be on the highest level of the application path.
	 * @return path to framework library file. 
	 */
	public String getFrameworkLibraryPath() {
		// For example, app "Sales" gives "Sales/myBIRT.rptlibrary", with no leading slash. The
		// name matches the "myBIRT" namespace.
		StringBuilder sb = new StringBuilder();
		sb.append(rti.getApplicationName());
		sb.append('/');
		sb.append(DesignConstants.LIBRARYNS_COMMON);
		sb.append(DesignConstants.LIBRARY_SUFFIX);
		return sb.toString();		
	}
}
