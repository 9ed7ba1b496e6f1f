/*
 * Runs the framework's lifecycle modes on a local reports copy: the component catalogue, unlock
 * into a new draft, lock, and detach into the home folder. The newdesign template is locked, so
 * unlocking it under a __SaveAs name is how each test gets an editable draft. Tests compare saved
 * designs before and after, read the status from the escaped layout XML, and read refusals from
 * the log of that run.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

/** Component catalogue, lock, unlock under a new name and detach on a local repository. */
public class LifecycleJobsTest extends HostCase {

	static final String TEMPLATE = "uireports/newdesign.rptdesign";

	private void unlockInto(String name) throws Exception {
		// The filename is a full volume path under /myBIRT/draft.
		run(TEMPLATE, "__Mode=unlock", "__SaveAs=filename=/myBIRT/draft/" + name);
	}

	@Test
	public void catalogueListsPublicComponentsByDescription() throws Exception {
		String before = app(TEMPLATE);
		String out = run(TEMPLATE, "__Mode=components1");
		int banner = out.indexOf("id=\"draggable_Banner\""), blank = out.indexOf("id=\"draggable_Blank\""),
				greeting = out.indexOf("id=\"draggable_Greeting\""), note = out.indexOf("id=\"draggable_Note\""),
				title = out.indexOf("id=\"draggable_Title\"");
		// Draggable entries come after the component grid, in alphabetical order.
		assertTrue(out.indexOf("id=\"componentgrid\"") < banner);
		assertTrue(banner < blank && blank < greeting && greeting < note && note < title);
		// No entry whose name starts with an underscore is listed.
		assertFalse(out.contains("draggable__"));
		assertTrue(out.contains("id=\"parms_Greeting\""));
		assertFalse(out.contains("thumbnail_"));
		// The first catalogue page also carries the master pages and themes as JSON.
		assertTrue(out.contains("{\"masterpages\":[{\"masterpage\":\"Portrait\", \"localname\":\"Portrait\"},"
				+ "{\"masterpage\":\"Landscape\", \"localname\":\"Landscape\"}],\"version\":{\"version\":\"2.8.1194\""));
		assertTrue(out.contains("\"themes\":[{\"theme\":\"Standard\", \"localname\":\"Standard\"},{\"theme\":\"Dark\""));

		out = run(TEMPLATE, "__Mode=components2");
		assertTrue(out.contains("id=\"thumbnail_Title\""));
		// The second page adds thumbnails with width x height labels; no 1 x 1 label appears.
		assertTrue(out.contains(">3 x 1<") && out.contains(">2 x 2<"));
		assertFalse(out.contains(">1 x 1<"));
		// Listing the catalogue must not write the template.
		assertEquals(before, app(TEMPLATE));
	}

	@Test
	public void unlockSavesUnderNewNameAndLeavesTemplate() throws Exception {
		String before = app(TEMPLATE);
		unlockInto("mine.rptdesign");
		assertTrue(app("draft/mine.rptdesign").contains("&lt;status>Unlocked&lt;/status>"));
		assertEquals(before, app(TEMPLATE));
	}

	@Test
	public void lockSavesLockedNonEditableDesign() throws Exception {
		unlockInto("mine.rptdesign");
		String out = run("draft/mine.rptdesign", "__Mode=lock");
		String saved = app("draft/mine.rptdesign");
		assertTrue(saved.contains("&lt;status>Locked&lt;/status>"));
		assertTrue(out.contains("Title text"));
		// The locked view shows content but no B slots, parameter panels or editable markers.
		assertFalse(out.contains("_B\"") || out.contains("Parms") || out.contains("editable"));

		// Locking a design that is already locked is refused and logged, and the status stays
		// Locked.
		run("draft/mine.rptdesign", "__Mode=lock");
		assertTrue(log().contains("Cannot change status of Locked design."));
		assertTrue(app("draft/mine.rptdesign").contains("&lt;status>Locked&lt;/status>"));
	}

	@Test
	public void detachSavesIntoHomeAndDeletesDraft() throws Exception {
		unlockInto("mine.rptdesign");
		// A bare filename goes to the home folder, and afterwards=close deletes the draft.
		run("draft/mine.rptdesign", "__Mode=detach", "__SaveAs=filename=mine.rptdesign;versioning=replace;afterwards=close");
		String home = app("home/mine.rptdesign");
		assertTrue(home.contains("&lt;status>Detached&lt;/status>"));
		// The detached copy drops the framework parts: the __Mode parameter, the event handlers
		// and the library reference.
		assertFalse(home.contains("__Mode") || home.contains("eventHandlerClass") || home.contains("myBIRT.rptlibrary"));
		assertFalse(Files.exists(APP.resolve("draft/mine.rptdesign")));

		unlockInto("two.rptdesign");
		// With afterwards=continue the draft stays alongside the home copy.
		run("draft/two.rptdesign", "__Mode=detach", "__SaveAs=filename=two.rptdesign;afterwards=continue");
		assertTrue(Files.exists(APP.resolve("home/two.rptdesign")));
		assertTrue(Files.exists(APP.resolve("draft/two.rptdesign")));
	}

	@Test
	public void refusals() throws Exception {
		String before = app(TEMPLATE);
		// Unlocking without a new name is refused and logged, and the template is left unchanged.
		run(TEMPLATE, "__Mode=unlock");
		assertTrue(log().contains("Cannot unlock Locked design."));
		assertEquals(before, app(TEMPLATE));

		// Detaching a locked design is refused and writes nothing to home.
		run(TEMPLATE, "__Mode=detach", "__SaveAs=filename=locked.rptdesign");
		assertTrue(log().contains("Attempting to detach locked design: not allowed"));
		assertFalse(Files.exists(APP.resolve("home/locked.rptdesign")));

		unlockInto("mine.rptdesign");
		// A name that climbs out with ../ is refused: nothing is written above the application
		// folder, and the draft is kept.
		run("draft/mine.rptdesign", "__Mode=detach", "__SaveAs=filename=../x.rptdesign");
		assertTrue(log().contains("Invalid file name for save: ../x.rptdesign"));
		assertFalse(Files.exists(APP.resolve("x.rptdesign")));
		assertTrue(Files.exists(APP.resolve("draft/mine.rptdesign")));
	}
}
