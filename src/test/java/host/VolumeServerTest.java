/*
 * Tests the idapi wrapper classes against a VolumeServer, then runs the framework through
 * ReportHost against that server. One server in the srv folder serves the whole class. Before each
 * test, the HostCase reports copy is moved in as volume-01 and users.txt is refreshed, so each
 * test starts from the same volume. Wrappers log in to volume-01 before authenticated calls. Files
 * on the volume keep older versions under a ;n suffix, while the plain name holds the newest.
 */
package host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvivio.ps.mybirt.idapi.AdministrateWrapper;
import com.obvivio.ps.mybirt.idapi.AnonymousIdapiWrapper;
import com.obvivio.ps.mybirt.idapi.FilesFoldersWrapper;
import com.obvivio.ps.mybirt.idapi.JobWrapper;
import com.obvivio.ps.mybirt.idapi.UserRoleWrapper;
import com.obvivio.ps.mybirt.idapi.beans.JobDetailsBean;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import server.VolumeServer;

/** The idapi client against the report-server stand-in, and the framework on its volume. */
public class VolumeServerTest extends HostCase {

	static final Logger LOG = Logger.getLogger("test");
	static final Path DATA = Paths.get("srv");
	static final Path VOLUME = DATA.resolve("volume-01");
	/**
	 * Shared by all tests; started once before the class and stopped after it.
	 */
	static VolumeServer server;
	static String url;

	@BeforeClass
	public static void startServer() throws IOException {
		server = new VolumeServer(DATA);
		// Port 0 asks the system for a free port; the returned URL is what every wrapper and every
		// ReportHost run is given.
		url = server.start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void volumeFromReports() throws IOException {
		Files.createDirectories(DATA);
		Files.copy(Paths.get(System.getProperty("repo.dir"), "stubs/data/users.txt"), DATA.resolve("users.txt"),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// The previous test's volume is deleted so that the move has an empty target.
		delete(VOLUME);
		Files.move(Paths.get("reports"), VOLUME);
	}

	private static <T extends com.obvivio.ps.mybirt.idapi.AuthIdapiWrapper> T login(T wrapper) {
		// Login with an empty password must return an auth id; the same wrapper is then returned,
		// ready to use.
		assertNotNull(wrapper.login("volume-01", "administrator", ""));
		return wrapper;
	}

	private static Path local(String name, byte[] content) throws IOException {
		// Relative to the working folder; the tests reuse the same local name between uploads.
		Path p = Paths.get(name);
		Files.write(p, content);
		return p;
	}

	@Test
	public void loginAndVolumeNames() {
		assertEquals(Arrays.asList("volume-01"), new AnonymousIdapiWrapper(url, LOG).getSystemVolumeNames(true));
		FilesFoldersWrapper files = new FilesFoldersWrapper(url, LOG);
		// A wrong password yields null, and a call made with no auth id throws instead of
		// returning.
		assertNull(files.login("volume-01", "administrator", "wrong"));
		try {
			files.getFilesAndFolders("/", false, "*", true);
			throw new AssertionError("no auth id");
		} catch (RuntimeException expected) {
			assertEquals("Authid is null", expected.getMessage());
		}
	}

	@Test
	public void uploadsKeepVersionsAndBytes() throws IOException {
		FilesFoldersWrapper files = login(new FilesFoldersWrapper(url, LOG));
		byte[] small = "small\u00e9 text".getBytes("UTF-8");
		assertNotNull(files.uploadFile(local("small.txt", small).toString(), "/up/a.txt", false));
		// Uploading the same name twice without the flag adds version 2.
		assertNotNull(files.uploadFile(local("small.txt", small).toString(), "/up/a.txt", false));
		// The bytes i*7 wrap through values that are not text, and the volume must store them
		// unchanged.
		byte[] large = new byte[400000];
		for (int i = 0; i < large.length; i++)
			large[i] = (byte) (i * 7);
		// The true flag replaces the newest version instead of adding a third, so two versions
		// remain.
		assertNotNull(files.uploadFile(local("large.txt", large).toString(), "/up/a.txt", true));
		// With all versions requested, the list runs newest first; the final flag true gives only
		// the newest.
		assertEquals(Arrays.asList("a.txt;2", "a.txt;1"), files.getFilesAndFolders("/up", false, "TXT", false));
		assertEquals(Arrays.asList("a.txt;2"), files.getFilesAndFolders("/up", false, "*", true));
		// The plain name holds the newest bytes, and version 1 is stored under the a.txt;1 name.
		assertArrayEquals(large, Files.readAllBytes(VOLUME.resolve("up/a.txt")));
		assertArrayEquals(small, Files.readAllBytes(VOLUME.resolve("up/a.txt;1")));

		// Downloading by plain name fetches the newest version; a missing file returns false.
		assertTrue(files.downloadFile("back.txt", "/up/a.txt"));
		assertArrayEquals(large, Files.readAllBytes(Paths.get("back.txt")));
		assertFalse(files.downloadFile("back.txt", "/up/none.txt"));

		// A missing local file gives null and an error message that names the file.
		assertNull(files.uploadFile("nothere.txt", "/up/b.txt", false));
		assertEquals("Failed to read file:nothere.txt", files.getLastErrorMsg());
	}

	@Test
	public void deleteAndMove() throws IOException {
		AdministrateWrapper admin = login(new AdministrateWrapper(url, LOG));
		assertTrue(admin.moveFile("/myBIRT/home/sales.rptdesign", "/myBIRT/draft/sales.rptdesign"));
		assertTrue(Files.exists(VOLUME.resolve("myBIRT/draft/sales.rptdesign")));
		// Moving onto an existing file fails.
		assertFalse(admin.moveFile("/myBIRT/draft/sales.rptdesign", "/myBIRT/uireports/newdesign.rptdesign"));
		// A batch containing one missing file fails as a whole, and the existing file is kept.
		assertFalse(admin.deleteFiles(new String[] { "/myBIRT/draft/sales.rptdesign", "/myBIRT/draft/none.rptdesign" }));
		assertTrue(Files.exists(VOLUME.resolve("myBIRT/draft/sales.rptdesign")));
		assertTrue(admin.deleteFiles(new String[] { "/myBIRT/draft/sales.rptdesign" }));
		assertFalse(Files.exists(VOLUME.resolve("myBIRT/draft/sales.rptdesign")));

		FilesFoldersWrapper files = login(new FilesFoldersWrapper(url, LOG));
		// Three uploads create versions 1 to 3, with three as the newest.
		for (String text : new String[] { "one", "two", "three" })
			files.uploadFile(local("v.txt", text.getBytes("UTF-8")).toString(), "/up/v.txt", false);
		// Deleting version 1 leaves versions 3 and 2.
		assertTrue(admin.deleteFiles(new String[] { "/up/v.txt;1" }));
		assertEquals(Arrays.asList("v.txt;3", "v.txt;2"), files.getFilesAndFolders("/up", false, "TXT", false));
		assertEquals("three", read(VOLUME.resolve("up/v.txt")));
		// Deleting the newest makes version 2 the plain name, so no ;2 file remains; a version
		// that does not exist cannot be deleted.
		assertTrue(admin.deleteFiles(new String[] { "/up/v.txt;3" }));
		assertEquals("two", read(VOLUME.resolve("up/v.txt")));
		assertFalse(Files.exists(VOLUME.resolve("up/v.txt;2")));
		assertFalse(admin.deleteFiles(new String[] { "/up/v.txt;5" }));
	}

	@Test
	public void userProperty() {
		UserRoleWrapper users = login(new UserRoleWrapper(url, LOG));
		assertEquals("administrator@localhost", users.getUserProperty("administrator", "EmailAddress"));
		// Properties can be requested by name string or by the HomeFolder enum constant.
		assertEquals("/home/administrator", users.getUserProperty("administrator", UserRoleWrapper.UserProperty.HomeFolder));
	}

	@Test
	public void submittedJobRunsTheDesignIntoTheVolume() throws Exception {
		JobWrapper jobs = login(new JobWrapper(url, LOG));
		// Submission returns a job id; the job runs the design and writes HTML to the given volume
		// path.
		String id = jobs.submitJob("/myBIRT/home/sales.rptdesign", null, null, "sales", "/myBIRT/home/sales.html");
		JobDetailsBean job = jobs.getJobStatus(id);
		// Polls every 100 ms, for at most 300 tries or about 30 seconds, until the state is
		// Succeeded or Failed.
		for (int i = 0; i < 300 && !job.state.matches("Succeeded|Failed"); i++) {
			Thread.sleep(100);
			job = jobs.getJobStatus(id);
		}
		assertEquals("Succeeded", job.state);
		assertEquals(id, job.jobid);
		// The output name carries the version suffix ;1 of the new file.
		assertEquals("/myBIRT/home/sales.html;1", job.outputFilename);
		assertNotNull(job.outputFileid);
		assertTrue(new String(Files.readAllBytes(VOLUME.resolve("myBIRT/home/sales.html")), "UTF-8").contains("Sales overview"));
		// A missing design gives no job id.
		assertNull(jobs.submitJob("/myBIRT/home/none.rptdesign", null, null, null, null));
	}

	@Test
	public void frameworkOpensAndEditsOnTheVolume() throws Exception {
		// The open report runs against the server volume and writes the draft there.
		assertEquals(0, runOnVolume("/myBIRT/uireports/opendesign.rptdesign", "open.html", "pDesignFile=/myBIRT/home/sales.rptdesign"));
		assertTrue(read(Paths.get("open.html")).contains(">/myBIRT/draft/sales.rptdesign<"));
		assertTrue(read(VOLUME.resolve("myBIRT/draft/sales.rptdesign")).contains("&lt;status>Unlocked&lt;/status>"));
		// A Note inserted at section 1, row 4, column 2 is saved into the draft on the volume.
		assertEquals(0, runOnVolume("/myBIRT/draft/sales.rptdesign", "edit.html", "__Mode=edit",
				"__StructureChange=Component@insert@1@4@2@Note"));
		String draft = read(VOLUME.resolve("myBIRT/draft/sales.rptdesign"));
		assertTrue(draft.contains("name=\"Slot_1_4_2_O\""));
		assertTrue(draft.contains("&lt;row>4&lt;/row>&lt;column>2&lt;/column>&lt;elementName>Note"));
	}

	@Test
	public void frameworkLifecycleJobsOnTheVolume() throws Exception {
		assertEquals(0, runOnVolume("/myBIRT/uireports/opendesign.rptdesign", "open.html", "pDesignFile=/myBIRT/home/sales.rptdesign"));
		assertEquals(0, runOnVolume("/myBIRT/uireports/newdesign.rptdesign", "edit.html", "__Mode=unlock",
				"__SaveAs=filename=/myBIRT/draft/mine.rptdesign"));
		assertTrue(read(VOLUME.resolve("myBIRT/draft/mine.rptdesign")).contains("&lt;status>Unlocked&lt;/status>"));
		assertEquals(0, runOnVolume("/myBIRT/draft/mine.rptdesign", "lock.html", "__Mode=lock"));
		assertTrue(read(VOLUME.resolve("myBIRT/draft/mine.rptdesign")).contains("&lt;status>Locked&lt;/status>"));

		String home = read(VOLUME.resolve("myBIRT/home/sales.rptdesign"));
		// versioning=new keeps the previous home design as ;1 and writes the detached design as
		// the newest.
		assertEquals(0, runOnVolume("/myBIRT/draft/sales.rptdesign", "save.html", "__Mode=detach",
				"__SaveAs=filename=sales.rptdesign;versioning=new;afterwards=close"));
		assertEquals(home, read(VOLUME.resolve("myBIRT/home/sales.rptdesign;1")));
		assertTrue(read(VOLUME.resolve("myBIRT/home/sales.rptdesign")).contains("&lt;status>Detached&lt;/status>"));
		assertFalse(Files.exists(VOLUME.resolve("myBIRT/draft/sales.rptdesign")));

		assertEquals(0, runOnVolume("/myBIRT/uireports/filelist.rptdesign", "files.html", "folder=home", "filetype=rptdesign"));
		String list = read(Paths.get("files.html"));
		// The file list shows both versions by their suffixed names.
		assertTrue(list.contains(">/myBIRT/home/sales.rptdesign;2<") && list.contains(">/myBIRT/home/sales.rptdesign;1<"));
		// A bare draft name deletes from the volume's draft folder, and the result holds 1.
		assertEquals(0, runOnVolume("/myBIRT/uireports/deletedrafts.rptdesign", "del.html", "pDesignFile=mine.rptdesign"));
		assertTrue(read(Paths.get("del.html")).contains(">1<"));
		assertFalse(Files.exists(VOLUME.resolve("myBIRT/draft/mine.rptdesign")));
	}

	private static int runOnVolume(String... args) throws Exception {
		// Server, volume, user and an empty password select the volume, and the resources point at
		// the volume's Resources folder; the caller's design, output and parameters follow.
		return ReportHost.run(concat(new String[] { "--server", url, "--volume", "volume-01", "--user", "administrator",
				"--password", "", "--resources", VOLUME.resolve("Resources").toString() }, args));
	}

	private static String[] concat(String[] a, String... b) {
		// Copies the first array into a growable list, appends the rest and returns the result as
		// a new array.
		List<String> all = new java.util.ArrayList<>(Arrays.asList(a));
		all.addAll(Arrays.asList(b));
		return all.toArray(new String[0]);
	}
}
