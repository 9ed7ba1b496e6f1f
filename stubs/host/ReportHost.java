package host;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.IEngineTask;
import org.eclipse.birt.report.engine.api.IRenderOption;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportEngineFactory;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;
import org.eclipse.birt.report.engine.api.PDFRenderOption;

/**
 * Stand-in for the BIRT viewer (the host that runs a design): starts the BIRT platform and report
 * engine, opens a design, runs and renders it to HTML or PDF (by the output file's extension) with
 * report parameters given as name=value (a name given twice becomes a multi-value parameter), and
 * gives the resource folder both to the engine and to the app context key
 * "birt.viewer.resource.path", as the viewer does. It holds no framework logic.
 *
 * Usage: ReportHost [--resources DIR] DESIGN OUTPUT [name=value ...]
 */
public class ReportHost {

	private static boolean started;

	public static void main(String[] args) throws Exception {
		int rc = run(args);
		Platform.shutdown();
		System.exit(rc);
	}

	/** Runs one design; returns 0 when the engine reported no error. */
	public static int run(String... args) throws Exception {
		String resources = "reports/Resources";
		int i = 0;
		while (i < args.length && args[i].startsWith("--")) {
			if (args[i].equals("--resources"))
				resources = args[i + 1];
			else
				throw new IllegalArgumentException("Unknown option " + args[i]);
			i += 2;
		}
		if (args.length - i < 2)
			throw new IllegalArgumentException("Usage: ReportHost [--resources DIR] DESIGN OUTPUT [name=value ...]");
		String design = new File(args[i]).getAbsolutePath();
		String output = args[i + 1];
		Map<String, List<String>> params = new LinkedHashMap<>();
		for (int j = i + 2; j < args.length; j++) {
			int ix = args[j].indexOf('=');
			params.computeIfAbsent(args[j].substring(0, ix), k -> new ArrayList<>()).add(args[j].substring(ix + 1));
		}
		resources = new File(resources).getAbsolutePath();

		EngineConfig config = new EngineConfig();
		config.setResourcePath(resources);
		if (!started) {
			Platform.startup(config);
			started = true;
		}
		IReportEngineFactory factory = (IReportEngineFactory) Platform
				.createFactoryObject(IReportEngineFactory.EXTENSION_REPORT_ENGINE_FACTORY);
		IReportEngine engine = factory.createReportEngine(config);
		try {
			IReportRunnable runnable = engine.openReportDesign(design);
			IRunAndRenderTask task = engine.createRunAndRenderTask(runnable);
			Map<String, Object> appContext = new java.util.HashMap<>();
			appContext.put("birt.viewer.resource.path", resources);
			task.setAppContext(appContext);
			for (Map.Entry<String, List<String>> p : params.entrySet())
				task.setParameterValue(p.getKey(),
						p.getValue().size() == 1 ? p.getValue().get(0) : p.getValue().toArray());
			IRenderOption options = output.toLowerCase().endsWith(".pdf") ? new PDFRenderOption()
					: new HTMLRenderOption();
			options.setOutputFormat(output.toLowerCase().endsWith(".pdf") ? "pdf" : "html");
			options.setOutputFileName(output);
			task.setRenderOption(options);
			task.run();
			List<?> errors = task.getErrors();
			for (Object e : errors)
				System.err.println("Engine error: " + e);
			boolean failed = task.getStatus() == IEngineTask.STATUS_FAILED;
			task.close();
			return errors.isEmpty() && !failed ? 0 : 1;
		} finally {
			engine.destroy();
		}
	}
}
