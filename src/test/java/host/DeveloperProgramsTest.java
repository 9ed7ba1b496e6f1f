/*
 * Starts each developer program in its own JVM, in a working folder prepared for it, and checks
 * its exit code, its console output and the files it leaves behind. RunReport needs a workspace
 * folder path and symbolic links to the reports. TestIDAPI needs a running VolumeServer on port
 * 8000 that serves the reports as its volume.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

import server.VolumeServer;

/** The four programs in DONOTPACKAGE, each started as README does from a folder prepared for it. */
public class DeveloperProgramsTest extends HostCase {

	/**
	 * Runs com.obvivio.ps.DONOTPACKAGE.<program> headless, with the same java binary and test
	 * class path, from the given folder. Its stderr is merged into stdout.txt, a non-zero exit
	 * fails the test, and the captured text is returned.
	 */
	private static String runMain(String program, Path folder) throws Exception {
		Files.createDirectories(folder);
		Path out = folder.resolve("stdout.txt");
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.awt.headless=true", "-cp", System.getProperty("surefire.test.class.path",
						System.getProperty("java.class.path")),
				"com.obvivio.ps.DONOTPACKAGE." + program).directory(folder.toFile()).redirectErrorStream(true)
				.redirectOutput(out.toFile()).start();
		assertEquals(0, p.waitFor());
		return read(out);
	}

	private static Path fresh(String name) throws IOException {
		// Resolved against the working folder and emptied first, so output left by an earlier run
		// cannot satisfy the assertions.
		Path folder = Paths.get(name).toAbsolutePath();
		delete(folder);
		return Files.createDirectories(folder);
	}

	@Test
	public void runReportPrintsTheTemplateParameters() throws Exception {
		Path folder = fresh("runreport");
		// The Windows-style path is created as nested folders below the program's folder, and the
		// reports link goes inside it.
		Path workspace = Files.createDirectories(folder.resolve("C:/jdoe/work/projects/_eclipse/myBIRT2.8_workspace"));
		Files.createSymbolicLink(workspace.resolve("reports"), Paths.get("reports").toAbsolutePath());
		Files.createSymbolicLink(folder.resolve("myBIRT"), Paths.get("reports/Resources/myBIRT").toAbsolutePath());
		Path design = Paths.get("reports/myBIRT/uireports/newdesign.rptdesign");
		// Wraps __SaveAs in a parameter group; the later assertion then needs that grouped
		// parameter to be printed as well.
		Files.write(design, read(design).replaceFirst("(<scalar-parameter name=\"__SaveAs\"[^>]*>)",
				"<parameter-group name=\"g\" id=\"90\"><parameters>$1</parameters></parameter-group>").getBytes("UTF-8"));
		String out = runMain("RunReport", folder);
		assertTrue(out.contains("__SaveAs\n[]\n__StructureChange\n[]\n__Mode\n["));
		String modes = out.substring(out.indexOf("__Mode\n"), out.indexOf("RunReport: I am done!"));
		// A split with limit -1 keeps trailing empty pieces, so the piece count minus one counts
		// the occurrences: seven choices for __Mode.
		assertEquals(7, modes.split("ParameterSelectionChoice@", -1).length - 1);
	}

	@Test
	public void layoutMainWritesAndReadsBack() throws Exception {
		Path folder = fresh("layoutmain");
		String out = runMain("TESTLayoutMain", folder);
		assertTrue(read(folder.resolve("file.xml")).contains("<masterpage>Standard Layout</masterpage><component><row>1</row>"));
		String layout = "{Layout Template:null; Theme:null; Status:Locked; Sections:{{Sequence:1; MasterPage:Standard Layout;";
		// The label is 25 characters long, so the printed layout must start two characters after
		// the label ends.
		assertEquals(out.indexOf("Output from our XML File:") + 27, out.indexOf(layout));
		assertTrue(out.lastIndexOf(layout) > out.indexOf(layout));
		assertTrue(out.contains("elementName:CurrentDetails; alignment:TL; Parameters:parm1"));
	}

	@Test
	public void testIdapiListsAndUploads() throws Exception {
		Path data = fresh("srv8000");
		Files.copy(Paths.get(System.getProperty("repo.dir"), "stubs/data/users.txt"), data.resolve("users.txt"));
		// The fresh reports copy made by HostCase becomes the server's volume-01.
		Files.move(Paths.get("reports"), data.resolve("volume-01"));
		VolumeServer server = new VolumeServer(data);
		server.start(8000);
		try {
			Path folder = fresh("testidapi");
			Path temp = Files.createDirectories(folder.resolve("C:/temp"));
			StringBuilder big = new StringBuilder();
			// Builds more than 600000 characters, so the upload is a sizable file whose exact
			// content is compared once it is on the volume.
			while (big.length() < 600000)
				big.append("%PDF-like text line ").append(big.length()).append('\n');
			Files.write(temp.resolve("bigfile.pdf"), big.toString().getBytes("UTF-8"));
			Files.write(temp.resolve("reloadindicator - .txt"), "reload".getBytes("UTF-8"));
			String[] lines = runMain("TestIDAPI", folder).split("\n");
			assertTrue(lines[0].startsWith("[myBIRT/home/sales.rptdesign;1, myBIRT/uireports/datasetlist.rptdesign;1,"));
			assertTrue(lines[0].endsWith(", myBIRT/uireports/opendesign.rptdesign;1]"));
			// The second and third output lines must be bare numbers.
			assertTrue(lines[1].matches("\\d+") && lines[2].matches("\\d+"));
			assertEquals(big.toString(), read(data.resolve("volume-01/bigfile.pdf")));
			assertTrue(read(temp.resolve("testidapi.txt")).contains("SelectFiles"));
		} finally {
			// Stopped in finally, so port 8000 is released even when an assertion fails.
			server.stop();
		}
	}

	@Test
	public void pathtestResolvesParentSegments() throws Exception {
		assertEquals("../../../sub1\n/blah/blip/sub1\n", runMain("pathtest", fresh("pathtest")));
	}
}
