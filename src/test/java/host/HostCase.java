package host;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.Before;

/**
 * Runs designs through ReportHost and the real engine on a fresh copy of reports/ in the working
 * folder (target/work), as README's commands do from a folder holding reports/.
 */
public abstract class HostCase {

	protected static final Path APP = Paths.get("reports/myBIRT");
	protected static final Path LOG = Paths.get("mybirt.log");

	@Before
	public void copyReports() throws IOException {
		Path target = Paths.get("reports");
		delete(target);
		Path source = Paths.get(System.getProperty("repo.dir"), "reports");
		try (Stream<Path> s = Files.walk(source)) {
			for (Path p : (Iterable<Path>) s::iterator)
				Files.copy(p, target.resolve(source.relativize(p).toString()));
		}
	}

	protected static void delete(Path path) throws IOException {
		if (Files.exists(path))
			try (Stream<Path> s = Files.walk(path)) {
				s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
	}

	private long logStart;

	/** Runs a design of the application folder; log() gives what this run logged. */
	protected String run(String design, String... params) throws Exception {
		logStart = Files.exists(LOG) ? Files.size(LOG) : 0;
		String[] args = new String[params.length + 2];
		args[0] = APP.resolve(design).toString();
		args[1] = "out.html";
		System.arraycopy(params, 0, args, 2, params.length);
		assertEquals(0, ReportHost.run(args));
		return read(Paths.get("out.html"));
	}

	protected static String read(Path p) throws IOException {
		return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
	}

	protected static String app(String file) throws IOException {
		return read(APP.resolve(file));
	}

	protected String log() throws IOException {
		return read(LOG).substring((int) logStart);
	}

	protected String open(String path) throws Exception {
		return run("uireports/opendesign.rptdesign", "pDesignFile=" + path);
	}
}
