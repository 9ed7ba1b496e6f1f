/*
 * Exercises ReportHost with designs in a local reports copy. Open copies a home design into the
 * draft folder. Edit mode renders one grid per layout section and applies a __StructureChange to
 * the draft, and view mode renders the design. Each edit run reads the draft written by the run
 * before it, so tests chain open, change and render calls and then compare the draft text or the
 * HTML. The layout XML is stored escaped inside the design, hence the &lt; in the expected
 * strings.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

/** Open, edit, structure change and view on a local repository. */
public class EditJobsTest extends HostCase {

	static final String DRAFT = "draft/sales.rptdesign";

	@Test
	public void openCopiesHomeDesignIntoDraftWithFramework() throws Exception {
		// Opening a home design returns the draft path and writes the draft with the library
		// include, the three framework parameters and the rendering event handler.
		String out = open("/myBIRT/home/sales.rptdesign");
		String draft = app(DRAFT);
		assertTrue(out.contains("myBIRT/draft/sales.rptdesign"));
		assertTrue(draft.contains("<property name=\"fileName\">myBIRT/myBIRT.rptlibrary</property>"));
		assertTrue(draft.contains("extends=\"myBIRT.__Mode\""));
		assertTrue(draft.contains("extends=\"myBIRT.__StructureChange\""));
		assertTrue(draft.contains("extends=\"myBIRT.__SaveAs\""));
		assertTrue(draft.contains("eventHandlerClass\">com.obvivio.ps.mybirt.eventhandlers.RenderingReportAdapter"));
		assertTrue(draft.contains("&lt;status>Unlocked&lt;/status>"));
	}

	@Test
	public void openDraftOrMissingFile() throws Exception {
		// Opening a draft path echoes it back without creating a draft copy; a missing home design
		// reports FAILED.
		assertTrue(open("/myBIRT/draft/sales.rptdesign").contains(">/myBIRT/draft/sales.rptdesign<"));
		assertFalse(Files.exists(APP.resolve(DRAFT)));
		assertTrue(open("/myBIRT/home/nothere.rptdesign").contains(">FAILED<"));
	}

	@Test
	public void editBuildsOneGridPerSectionFromLibrary() throws Exception {
		open("/myBIRT/home/sales.rptdesign");
		String out = run(DRAFT, "__Mode=edit");
		// Grid ids join the section sequence and the master page, e.g. _Grid2_Landscape for the
		// second section.
		assertTrue(out.contains("id=\"_Grid1_Portrait\""));
		assertTrue(out.contains("id=\"_Grid2_Landscape\""));
		assertTrue(out.contains("\"type\":\"section\",\"masterpage\":\"Portrait\", \"template\":\"sales\", \"columns\":3"));
		// Slot ids give the section, row and column, then a suffix; the suffixes seen here are O,
		// OParms, P and B.
		assertTrue(out.contains("id=\"Slot_1_1_1_OParms\""));
		assertTrue(out.contains("Note text (editable)"));
		assertTrue(out.contains("\"slotid\":\"Slot_1_2_2_P\", \"parameters\":{\"pText\":\"Hello\"}"));
		// A slot whose component is not found still renders, with a Missing component note.
		assertTrue(out.contains("id=\"Slot_1_3_1_O\"") && out.contains("Missing component"));
		assertTrue(out.contains("id=\"Slot_1_4_3_B\""));
		assertTrue(out.contains("colspan=\"3\""));
		// A component 2 wide and 2 high spans two columns and two rows, centred in both
		// directions.
		assertTrue(out.matches("(?s).*colspan=\"2\" rowspan=\"2\"[^>]*align=\"center\" valign=\"middle\".*"));
		assertFalse(out.contains("This layout is locked"));
	}

	@Test
	public void structureChangeIsSavedOverTheDraft() throws Exception {
		open("/myBIRT/home/sales.rptdesign");
		run(DRAFT, "__Mode=edit", "__StructureChange=Component@layout@1@1@1@TL@1@1");
		String draft = app(DRAFT);
		// The layout change is written back into the draft as escaped XML with its width, height
		// and alignment.
		assertTrue(draft.contains("&lt;elementName>Title&lt;/elementName>&lt;width>1&lt;/width>&lt;height>1&lt;/height>&lt;alignment>TL&lt;/alignment>"));
		assertTrue(draft.contains("<property name=\"theme\">myBIRT.Standard</property>"));
		assertTrue(draft.contains("name=\"Slot_1_1_1_O\""));
		assertTrue(draft.contains("<simple-master-page name=\"Portrait\""));
		// Saving must leave no file with a backslash in its name in the working folder.
		try (java.util.stream.Stream<java.nio.file.Path> s = Files.list(Paths.get("."))) {
			assertEquals(0, s.filter(p -> p.getFileName().toString().contains("\\")).count());
		}

		run(DRAFT, "__Mode=edit", "__StructureChange=Layout@update@0@0@0@Dark");
		assertTrue(app(DRAFT).contains("<property name=\"theme\">myBIRT.Dark</property>"));
		String saved = app(DRAFT);
		// An unknown action, a short command and an unknown theme must each leave the saved draft
		// exactly as it was.
		run(DRAFT, "__Mode=edit", "__StructureChange=Component@bogus@1@1@1");
		run(DRAFT, "__Mode=edit", "__StructureChange=Component@insert@1@x");
		run(DRAFT, "__Mode=edit", "__StructureChange=Layout@update@0@0@0@NoSuchTheme");
		assertEquals(saved, app(DRAFT));
	}

	@Test
	public void parameterTextIsEscapedInTheSlotMetadata() throws Exception {
		open("/myBIRT/home/sales.rptdesign");
		// The value is a, a quote, b, a backslash and c; in the slot JSON the quote and the
		// backslash each gain a backslash.
		String out = run(DRAFT, "__Mode=edit", "__StructureChange=Component@setprm@1@2@2@pText=a\"b\\c");
		assertTrue(out.contains("\"parameters\":{\"pText\":\"a\\\"b\\\\c\"}"));
	}

	@Test
	public void tallComponentTooWideForItsRowKeepsTheGridWhole() throws Exception {
		open("/myBIRT/home/sales.rptdesign");
		// A component 3 wide at column 2 would reach column 4 of the three-column first section;
		// the second grid must still render with its banner.
		String out = run(DRAFT, "__Mode=edit", "__StructureChange=Component@layout@1@2@2@TL@3@2");
		assertTrue(out.contains("id=\"_Grid2_Landscape\"") && out.contains("Banner text"));
	}

	@Test
	public void groupContentsOfAComponentUsedTwiceGetNamesOfTheirOwn() throws Exception {
		Path library = Paths.get("reports/Resources/myBIRT/myBIRT.rptlibrary");
		// Adds a library list component whose group holds a named label, so placing it twice puts
		// that label name in two slots.
		Files.write(library, read(library).replace("</components>", "<list name=\"Grouped\" id=\"90\"><group name=\"g\" id=\"91\">"
				+ "<header><label name=\"GroupTitle\" id=\"92\"><text-property name=\"text\">Group title</text-property></label>"
				+ "</header></group></list></components>").getBytes("UTF-8"));
		open("/myBIRT/home/sales.rptdesign");
		run(DRAFT, "__Mode=edit", "__StructureChange=Component@insert@1@4@1@Grouped");
		String out = run(DRAFT, "__Mode=edit", "__StructureChange=Component@insert@1@4@2@Grouped");
		assertTrue(out.contains("id=\"Slot_1_4_2_O\"") && out.contains("id=\"_Grid2_Landscape\""));
	}

	@Test
	public void editWithoutRepositoryOrServerStillBuildsTheGrids() throws Exception {
		open("/myBIRT/home/sales.rptdesign");
		Path library = Paths.get("reports/Resources/myBIRT/myBIRT.rptlibrary");
		// Removing the __LocalRepository property after the draft exists must not stop the grids
		// from rendering.
		Files.write(library, read(library).replace("<property name=\"__LocalRepository\">reports</property>", "").getBytes("UTF-8"));
		assertTrue(run(DRAFT, "__Mode=edit").contains("id=\"_Grid2_Landscape\""));
	}

	@Test
	public void emptyFirstCellGetsPlaceholderHeight() throws Exception {
		open("/myBIRT/home/sales.rptdesign");
		// Adds a third section; the grid of its empty top-left slot must carry a 1cm height.
		run(DRAFT, "__Mode=edit", "__StructureChange=Section@insert@3@1@1@Portrait");
		String draft = app(DRAFT);
		int at = draft.indexOf("name=\"Slot_3_1_1_B\"");
		assertTrue(at > 0);
		assertTrue(draft.substring(at, draft.indexOf("</grid>", at)).contains("<property name=\"height\">1cm</property>"));
	}

	@Test
	public void lockedLayoutShowsWarningAndIsNotSaved() throws Exception {
		open("/myBIRT/home/sales.rptdesign");
		// Marks the draft Locked in place by editing its escaped status text.
		Files.write(APP.resolve(DRAFT), app(DRAFT).replace("&lt;status>Unlocked", "&lt;status>Locked").getBytes("UTF-8"));
		String before = app(DRAFT);
		String out = run(DRAFT, "__Mode=edit");
		assertTrue(out.contains("This layout is locked"));
		// A locked layout renders without the B slots, and the delete change that follows is not
		// saved.
		assertFalse(out.contains("Slot_1_4_3_B"));
		run(DRAFT, "__Mode=edit", "__StructureChange=Component@delete@1@1@1");
		assertEquals(before, app(DRAFT));
	}

	@Test
	public void viewRendersTheDesignAsItStands() throws Exception {
		open("/myBIRT/home/sales.rptdesign");
		assertTrue(run(DRAFT, "__Mode=view").contains("Sales overview"));
		// Deleting the component at section 1, row 2, column 1 removes both the overview text and
		// the note text from the view, while the title stays.
		run(DRAFT, "__Mode=edit", "__StructureChange=Component@delete@1@2@1");
		String out = run(DRAFT, "__Mode=view");
		assertFalse(out.contains("Sales overview"));
		assertFalse(out.contains("Note text"));
		assertTrue(out.contains("Title text"));
	}
}
