/*
 * Runs the UI reports that delete drafts and list files, data sets and data set fields through
 * ReportHost, then checks their HTML and the draft folder. Results are read as text between tags,
 * and deletedrafts reports its outcome in its last div.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

/** The UI reports: delete drafts, file list, data set list and data set field list. */
public class UiReportsTest extends HostCase {

	/**
	 * Text of the last div, from after its first '>' up to the next '<'; for example, <div
	 * class="r">1</div> gives 1.
	 */
	private static String lastDiv(String html) {
		String tail = html.substring(html.lastIndexOf("<div"));
		return tail.substring(tail.indexOf('>') + 1, tail.indexOf('<', 1));
	}

	private void draft(String name) throws Exception {
		// Only the draft's name matters here, not its content.
		Files.write(APP.resolve("draft/" + name), "x".getBytes());
	}

	@Test
	public void deleteDrafts() throws Exception {
		draft("a.rptdesign");
		draft("b.rptdesign");
		// A bare name and a full draft path are both accepted; the result is 1 when all of them
		// are deleted.
		String out = run("uireports/deletedrafts.rptdesign", "pMultiDesignFile=a.rptdesign", "pMultiDesignFile=/myBIRT/draft/b.rptdesign");
		assertEquals("1", lastDiv(out));
		assertFalse(Files.exists(APP.resolve("draft/a.rptdesign")) || Files.exists(APP.resolve("draft/b.rptdesign")));

		draft("c.rptdesign");
		out = run("uireports/deletedrafts.rptdesign", "pMultiDesignFile=c.rptdesign", "pMultiDesignFile=nothere.rptdesign");
		// One missing file gives -1, yet the existing draft is still deleted; with no file
		// parameter the result is empty.
		assertEquals("-1", lastDiv(out));
		assertFalse(Files.exists(APP.resolve("draft/c.rptdesign")));
		assertEquals("", lastDiv(run("uireports/deletedrafts.rptdesign")));
		draft("d.rptdesign");
		// pDesignFile works as a single-file form of the same request.
		assertEquals("1", lastDiv(run("uireports/deletedrafts.rptdesign", "pDesignFile=d.rptdesign")));
		assertFalse(Files.exists(APP.resolve("draft/d.rptdesign")));
	}

	@Test
	public void fileListFiltersByExtension() throws Exception {
		draft("b.rptdesign");
		draft("notes.txt");
		String out = run("uireports/filelist.rptdesign", "folder=draft", "filetype=rptdesign");
		assertTrue(out.contains(">/myBIRT/draft/b.rptdesign<") && out.contains(">b<") && out.contains(">rptdesign<"));
		assertFalse(out.contains("notes"));
		out = run("uireports/filelist.rptdesign", "folder=draft", "filetype=*");
		assertTrue(out.contains(">/myBIRT/draft/notes.txt<") && out.contains(">txt<"));
		// A folder containing ../ is refused and logged, so nothing is listed.
		out = run("uireports/filelist.rptdesign", "folder=../myBIRT/draft", "filetype=*");
		assertFalse(out.contains("/myBIRT/draft/"));
		assertTrue(log().contains("Folder not allowed: ../myBIRT/draft"));
		// The archive folder yields no entries.
		assertFalse(run("uireports/filelist.rptdesign", "folder=archive", "filetype=*").contains("/myBIRT/"));
	}

	@Test
	public void dataSetListSkipsPrivateAndRepeats() throws Exception {
		String out = run("uireports/datasetlist.rptdesign");
		assertTrue(out.indexOf(">datasets<") < out.indexOf(">Sales<"));
		// Sales is listed only once, and a data set whose name starts with an underscore is left
		// out.
		assertEquals(out.indexOf(">Sales<"), out.lastIndexOf(">Sales<"));
		assertFalse(out.contains("_Hidden"));
	}

	@Test
	public void fieldListOfNamedDataSet() throws Exception {
		// Qualified and bare data set names find the same fields and types.
		for (String name : new String[] { "myBIRT.Sales", "Sales" }) {
			String out = run("uireports/fieldlist.rptdesign", "dataset=" + name);
			assertTrue(out.indexOf(">region<") < out.indexOf(">string<"));
			assertTrue(out.contains(">amount<") && out.contains(">integer<") && out.contains(">float<"));
		}
		String out = run("uireports/fieldlist.rptdesign", "dataset=Nothing");
		assertFalse(out.contains(">region<"));
		assertTrue(log().contains("Dataset not found"));
	}
}
