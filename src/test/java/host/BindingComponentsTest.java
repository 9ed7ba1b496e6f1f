/*
 * Drives table and chart components through ReportHost in edit mode on a draft opened from the
 * home sales design, then inspects both the rendered HTML and the saved draft XML. Components go
 * into section 1, row 5, column 1, and their binding comes from a parameter string set with a
 * setprm change. Tests check the data set binding, the chart's column bindings, its category and
 * value definitions, its theme, and the aggregate chosen for the value series.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Table and chart components bound through the user properties of their slot. */
public class BindingComponentsTest extends HostCase {

	static final String DRAFT = "draft/sales.rptdesign";

	@Before
	public void openDraft() throws Exception {
		open("/myBIRT/home/sales.rptdesign");
	}

	/**
	 * Inserts the component and sets its parameters in two separate runs; only the second run's
	 * HTML is returned, so the parameters are already applied in it.
	 */
	private String place(String component, String parameters) throws Exception {
		run(DRAFT, "__Mode=edit", "__StructureChange=Component@insert@1@5@1@" + component);
		return run(DRAFT, "__Mode=edit", "__StructureChange=Component@setprm@1@5@1@" + parameters);
	}

	/** The chart's value series definition with its aggregate, as saved. */
	private static String valueSeries(String design) {
		// Searching from the start of the bar series skips definitions earlier in the design; the
		// result runs up to the closing tag but does not include it.
		int at = design.indexOf("<Series xsi:type=\"type:BarSeries\">");
		return design.substring(design.indexOf("<DataDefinition>", at), design.indexOf("</DataDefinition>", at));
	}

	@Test
	public void tableIsBoundToTheNamedDataSet() throws Exception {
		String out = place("DataTable", "pDataset=Sales;pFields='region'|'amount'");
		// Columns follow the pFields order, and each region comes before its amount in the output.
		assertTrue(out.indexOf(">region<") < out.indexOf(">amount<"));
		assertTrue(out.indexOf(">North<") < out.indexOf(">10<") && out.indexOf(">South<") < out.indexOf(">20<"));
		// 1.5 must not appear, since only region and amount are listed in pFields.
		assertFalse(out.contains(">1.5<"));
		String draft = app(DRAFT);
		assertTrue(draft.contains("<property name=\"dataSet\">myBIRT.Sales</property>"));
		assertFalse(draft.contains("TableBindingEventAdapter"));

		// An unknown data set is logged and renders no rows. The draft then holds a
		// TableBindingEventAdapter reference, which the successful binding did not leave.
		out = run(DRAFT, "__Mode=edit", "__StructureChange=Component@setprm@1@5@1@pDataset=Nothing;pFields='region'");
		assertTrue(log().contains("Can't find dataset: Nothing"));
		assertFalse(out.contains(">North<"));
		assertTrue(app(DRAFT).contains("TableBindingEventAdapter"));
	}

	@Test
	public void chartIsBoundAndRendered() throws Exception {
		String out = place("DataChart", "pChartDataset=Sales;pChartCategory=region;pChartValues=amount");
		assertTrue(out.matches("(?s).*<img [^>]*src=\"[^\"]*\\.png\".*"));
		String draft = app(DRAFT);
		int chart = draft.indexOf("<extended-item extensionName=\"Chart\"");
		String item = draft.substring(chart, draft.indexOf("</extended-item>", chart));
		assertTrue(item.contains("<property name=\"theme\">myBIRT.Standard_CHART</property>"));
		assertTrue(item.contains("<property name=\"dataSet\">myBIRT.Sales</property>"));
		// price gets a binding too, although only region and amount were named in the parameters.
		assertTrue(item.contains("dataSetRow[\"region\"]") && item.contains("dataSetRow[\"amount\"]") && item.contains("dataSetRow[\"price\"]"));
		assertTrue(item.contains("<Definition>row[&quot;region&quot;]</Definition>"));
		assertTrue(valueSeries(item).contains("row[&quot;amount&quot;]"));
		assertFalse(draft.contains("ChartBindingEventHandler"));

		// Changing the layout theme also moves the chart to the matching _CHART theme, without a
		// missing-theme log entry.
		run(DRAFT, "__Mode=edit", "__StructureChange=Layout@update@0@0@0@Dark");
		assertFalse(log().contains("chart theme not found"));
		assertTrue(app(DRAFT).contains("<property name=\"theme\">myBIRT.Dark_CHART</property>"));
	}

	@Test
	public void chartWithoutPropertiesGetsPlaceholders() throws Exception {
		run(DRAFT, "__Mode=edit", "__StructureChange=Component@insert@1@5@1@DataChart");
		// With no parameters set, the chart logs the fallback and uses a placeholder value column.
		assertTrue(log().contains("Failed to find parent 'Slot' grid with required properties - using dummy"));
		assertTrue(valueSeries(app(DRAFT)).contains("row[&quot;No data selected&quot;]"));
	}

	@Test
	public void valuesAreSummedWhenNumericElseCounted() throws Exception {
		place("DataChart", "pChartDataset=Sales;pChartCategory=region;pChartValues=amount");
		String series = valueSeries(app(DRAFT));
		assertEquals("Sum", series.replaceAll("(?s).*<AggregateExpression>(\\w+)</AggregateExpression>.*", "$1"));
		// Switching the values to the text column region swaps Sum for Count.
		run(DRAFT, "__Mode=edit", "__StructureChange=Component@setprm@1@5@1@pChartDataset=Sales;pChartCategory=region;pChartValues=region");
		series = valueSeries(app(DRAFT));
		assertTrue(series.contains("row[&quot;region&quot;]"));
		assertEquals("Count", series.replaceAll("(?s).*<AggregateExpression>(\\w+)</AggregateExpression>.*", "$1"));
	}
}
