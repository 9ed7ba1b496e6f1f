package host;

import com.obvivio.ps.mybirt.idapi.FilesFoldersWrapper;
import com.obvivio.reportapi.engine.ServerContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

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
 * Stand-in for the BIRT viewer and for the report server's engine (the hosts that run a design):
 * starts the BIRT platform and report engine, opens a design, runs and renders it to HTML or PDF
 * (by the output file's extension) with report parameters given as name=value (a name given twice
 * becomes a multi-value parameter), and gives the resource folder both to the engine and to the app
 * context key "birt.viewer.resource.path", as the viewer does. In server mode it logs in to the
 * server, takes the design from the volume under its volume path, and puts ServerURL,
 * ServerUserName and a ServerContext into the app context, as the server does. It holds no
 * framework logic.
 *
 * Usage: ReportHost [--resources DIR] [--server URL --volume NAME --user NAME --password TEXT]
 * DESIGN OUTPUT [name=value ...]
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
		Map<String, String> options = new HashMap<>();
		options.put("resources", "reports/Resources");
		int i = 0;
		while (i < args.length && args[i].startsWith("--")) {
			options.put(args[i].substring(2), args[i + 1]);
			i += 2;
		}
		if (args.length - i < 2)
			throw new IllegalArgumentException("Usage: ReportHost [--resources DIR] [--server URL --volume NAME"
					+ " --user NAME --password TEXT] DESIGN OUTPUT [name=value ...]");
		Map<String, List<String>> params = new LinkedHashMap<>();
		for (int j = i + 2; j < args.length; j++) {
			int ix = args[j].indexOf('=');
			params.computeIfAbsent(args[j].substring(0, ix), k -> new ArrayList<>()).add(args[j].substring(ix + 1));
		}
		String resources = new File(options.get("resources")).getAbsolutePath();
		Map<String, Object> appContext = new HashMap<>();
		String url = options.get("server");
		if (url == null) {
			return runDesign(new File(args[i]).getAbsolutePath(), null, args[i + 1], params, resources, appContext);
		}
		String volume = options.get("volume");
		FilesFoldersWrapper files = new FilesFoldersWrapper(url, Logger.getLogger("host"));
		String authId = files.login(volume, options.get("user"), options.get("password"));
		if (authId == null) {
			System.err.println("Login failed");
			return 2;
		}
		File design = File.createTempFile("design", ".rptdesign");
		try {
			if (!files.downloadFile(design.getPath(), args[i])) {
				System.err.println(files.getLastErrorMsg());
				return 2;
			}
			appContext.put("ServerURL", url);
			appContext.put("ServerUserName", options.get("user"));
			appContext.put("ServerContext", new ServerContext(volume, authId));
			try (InputStream in = new FileInputStream(design)) {
				return runDesign(args[i], in, args[i + 1], params, resources, appContext);
			}
		} finally {
			design.delete();
		}
	}

	/**
	 * Runs and renders a design, opened by its path or, with a stream, read from it under the given
	 * name, with the given app context; returns 0 when the engine reported no error.
	 */
	public static synchronized int runDesign(String name, InputStream design, String output,
			Map<String, List<String>> params, String resources, Map<String, Object> appContext) throws Exception {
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
			IReportRunnable runnable = design == null ? engine.openReportDesign(name)
					: engine.openReportDesign(name, design);
			IRunAndRenderTask task = engine.createRunAndRenderTask(runnable);
			appContext.put("birt.viewer.resource.path", resources);
			task.setAppContext(appContext);
			for (Map.Entry<String, List<String>> p : params.entrySet())
				task.setParameterValue(p.getKey(),
						p.getValue().size() == 1 ? p.getValue().get(0) : p.getValue().toArray());
			boolean pdf = output.toLowerCase().endsWith(".pdf");
			IRenderOption options = pdf ? new PDFRenderOption() : new HTMLRenderOption();
			options.setOutputFormat(pdf ? "pdf" : "html");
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
