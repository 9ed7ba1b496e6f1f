/*
 * Builds a BIRT report engine and uses it to run a design into a report document, render a design
 * straight to PDF, or print each parameter's name and selection list. The constructor configures
 * the engine and starts the BIRT platform. The public methods each open the design by file name
 * and create, run and close their own task. Call shutdown last, after which the engine can no
 * longer be used. main only constructs the engine, lists one design's parameters and shuts down.
 */
package com.obvivio.ps.DONOTPACKAGE;

import java.util.Iterator;
import java.util.logging.Level;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.IGetParameterDefinitionTask;
import org.eclipse.birt.report.engine.api.IParameterDefnBase;
import org.eclipse.birt.report.engine.api.IParameterGroupDefn;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportEngineFactory;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;
import org.eclipse.birt.report.engine.api.IRunTask;
import org.eclipse.birt.report.engine.api.IScalarParameterDefn;
import org.eclipse.birt.report.engine.api.PDFRenderOption;

public class RunReport {

	/**
	 * Set by the constructor and shared by every method below.
	 */
	IReportEngine engine = null;
	/**
	 * Written only by run; pdfRender and getParamDefinitions open their designs into locals
	 * instead.
	 */
	IReportRunnable design = null;

	RunReport(String birtHome, String logFolder, boolean logFlag) throws BirtException {

		EngineConfig config = new EngineConfig();

		config.setBIRTHome(birtHome);

		// Hardcoded absolute jar location, so it resolves only where that file exists.
		config.setProperty("webapplication.projectclasspath", "C:/jdoe/work/projects/_eclipse/myBIRT2.8_workspace/reports/Resources/myBIRT/myBIRT.jar");

		// With the flag set, logs go to logFolder at FINE; otherwise no log folder is passed.
		if (logFlag) {
			config.setLogConfig(logFolder, Level.FINE);
		} else {
			config.setLogConfig(null, Level.FINE);
		}

		// The platform must be started before the factory can be created.
		Platform.startup(config);
		IReportEngineFactory factory = (IReportEngineFactory) Platform.createFactoryObject(IReportEngineFactory.EXTENSION_REPORT_ENGINE_FACTORY);
		engine = factory.createReportEngine(config);
	}

	public void run(String designName, String reportDocument) throws EngineException {
		design = engine.openReportDesign(designName);
		IRunTask task = engine.createRunTask(design);
		// Runs the design and writes its output to the report document file; nothing is rendered
		// here.
		task.run(reportDocument);

		task.close();
	}

	public void pdfRender(String designName, String pdfDoc) throws EngineException {
		IReportRunnable design = engine.openReportDesign(designName);
		IRunAndRenderTask task = engine.createRunAndRenderTask(design);

		// These names must match parameter names declared in the design.
		task.setParameterValue("Top Count", 5);
		task.setParameterValue("Top Percentage", 25);

		// Checks the values set above against the design's parameter definitions before running.
		task.validateParameters();

		PDFRenderOption options = new PDFRenderOption();
		options.setOutputFileName(pdfDoc);
		options.setOutputFormat("pdf");

		task.setRenderOption(options);
		task.run();
		task.close();
	}

	public void getParamDefinitions(String filename) throws EngineException {
		IReportRunnable report = engine.openReportDesign(filename);
		IGetParameterDefinitionTask task = engine.createGetParameterDefinitionTask(report);
		// Passing true asks for grouped output, so group entries appear here and are expanded
		// below.
		Iterator<IParameterDefnBase> iter = task.getParameterDefns(true).iterator();

		while (iter.hasNext()) {

			IParameterDefnBase param = iter.next();
			// A group's parameters are printed in its place.
			if (param instanceof IParameterGroupDefn) {
				for (Object member : ((IParameterGroupDefn) param).getContents())
					getParameterDetails(task, (IScalarParameterDefn) member, report);
				continue;
			}
			// Any entry that is not a group is cast to a scalar parameter.
			IScalarParameterDefn scalar = (IScalarParameterDefn) param;
			getParameterDetails(task, scalar, report);

		}
		task.close();
	}

	private void getParameterDetails(IGetParameterDefinitionTask task, IScalarParameterDefn scalar, IReportRunnable report) {

		System.out.println(scalar.getName());
		System.out.println(scalar.getSelectionList());

	}

	/**
	 * Destroys the engine before stopping the platform that it runs on.
	 */
	public void shutdown() {
		engine.destroy();
		Platform.shutdown();
	}

	public static void main(String[] args) {

		String designName = "C:/jdoe/work/projects/_eclipse/myBIRT2.8_workspace/reports/myBIRT/uireports/newdesign.rptdesign";
		String reportDocument = "output.rptdocument";
		String birtHome = "C:/jdoe/work/projects/_internal/birt/Runtime372/birt-runtime-3_7_2/ReportEngine";
		String logFolder = "logs";
		boolean logFlag = true;

		RunReport runReport;
		try {
			runReport = new RunReport(birtHome, logFolder, logFlag);

			runReport.getParamDefinitions(designName);

			// Reached only when the calls above succeed; on a BirtException the trace is printed
			// instead.
			runReport.shutdown();
		} catch (BirtException e) {
			e.printStackTrace();
		}

		System.out.println("RunReport: I am done!");
	}
}
