/*
 * A BIRT grid event handler that, when the report is prepared, points the chart inside its grid at
 * data named by user properties on an enclosing grid. onPrepare climbs from the grid to the first
 * report element whose name starts with the slot prefix and reads the dataset, category and value
 * expressions from it, using placeholders when they are missing. It then edits the design handle.
 * It clears the grid's handler class, binds the chart item to the dataset and creates one column
 * binding per cached result column, recording each column's type. Finally it points the chart's
 * category and value series at those columns. bindDataSet must run before setChartData, because
 * the aggregate choice reads the types that bindDataSet records.
 */
package com.obvivio.ps.mybirt.eventhandlers;

import com.obvivio.ps.mybirt.util.DesignConstants;
import com.obvivio.ps.mybirt.util.LogHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.ChartWithAxes;
import org.eclipse.birt.chart.model.ChartWithoutAxes;
import org.eclipse.birt.chart.model.component.Axis;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.component.impl.SeriesImpl;
import org.eclipse.birt.chart.model.data.Query;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.model.data.SeriesGrouping;
import org.eclipse.birt.chart.model.data.impl.QueryImpl;
import org.eclipse.birt.chart.model.data.impl.SeriesGroupingImpl;
import org.eclipse.birt.report.engine.api.script.IReportContext;
import org.eclipse.birt.report.engine.api.script.ScriptException;
import org.eclipse.birt.report.engine.api.script.element.IDesignElement;
import org.eclipse.birt.report.engine.api.script.element.IGrid;
import org.eclipse.birt.report.engine.api.script.element.IReportElement;
import org.eclipse.birt.report.engine.api.script.eventadapter.GridEventAdapter;
import org.eclipse.birt.report.model.api.CachedMetaDataHandle;
import org.eclipse.birt.report.model.api.CellHandle;
import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.GridHandle;
import org.eclipse.birt.report.model.api.LibraryHandle;
import org.eclipse.birt.report.model.api.PropertyHandle;
import org.eclipse.birt.report.model.api.ReportItemHandle;
import org.eclipse.birt.report.model.api.ResultSetColumnHandle;
import org.eclipse.birt.report.model.api.RowHandle;
import org.eclipse.birt.report.model.api.StructureFactory;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.elements.structures.ComputedColumn;
import org.eclipse.birt.report.model.api.extension.ExtendedElementException;

public class ChartBindingEventHandler extends GridEventAdapter {
  /**
   * Set from the report context at the start of onPrepare. The private helpers log through it, so
   * they depend on onPrepare having run first.
   */
  private Logger logger;
  /**
   * Maps each bound column name to its BIRT data type string. bindDataSet rebuilds it on every
   * call, and setChartData reads it to choose the aggregate.
   */
  private HashMap<String, String> bindingTypes;

  @Override
  public void onPrepare(IGrid grid, IReportContext reportContext) throws ScriptException {
    logger = LogHelper.initLogging(reportContext);
    logger.finer("******************** onPrepare ********************");

    String pDataset = null;
    String pCategory = null;
    String pValues = null;

    // The climb starts at this grid itself, so the grid counts as its own slot if its name carries
    // the prefix.
    IDesignElement o = grid;

    logger.finer("Finding parent component and properties");
    try {
      while (o != null) {

        logger.finer(o.toString());
        // Elements that are not report elements are skipped, but the climb still passes through
        // them to their parents.
        if (!(o instanceof IReportElement)) {
          o = o.getParent();
          continue;
        }

        String name = ((IReportElement) o).getName();
        if (name != null && name.startsWith(DesignConstants.SLOT_PREFIX)) {
          logger.finer("Found component grid:" + name);
          pCategory = (String) o.getUserPropertyExpression("pChartCategory");
          pValues = (String) o.getUserPropertyExpression("pChartValues");
          pDataset = (String) o.getUserPropertyExpression("pChartDataset");
          break;
        }
        o = o.getParent();
      }
    } catch (Throwable t) {
      logger.log(Level.SEVERE, t.getMessage(), t);
    }

    logger.finer("pChartDataset user property:" + pDataset);
    logger.finer("pChartCategory user property: " + pCategory);
    logger.finer("pChartValues user property: " + pValues);

    // All three values must be present. If any one is missing, all three are replaced together, so
    // real values are never mixed with placeholders.
    if (pCategory == null || pDataset == null || pValues == null) {
      logger.warning("Failed to find parent 'Slot' grid with required properties - using dummy");
      pDataset = "None selected";
      pCategory = "No data selected";
      pValues = "No data selected";
    }

    // Changes are made to the design element with the same name as the running grid, not to the
    // script element itself.
    DesignElementHandle el =
        reportContext.getDesignHandle().findElement(grid.getName());

    if (!(el instanceof GridHandle)) {
      logger.warning(grid.getName() + " is not a Grid- can't adjust?!");
      return;
    }

    GridHandle gh = (GridHandle) el;
    // Writes an empty handler class name to the design grid. A failure here is logged, and the
    // rest of the adjustment still runs.
    removeEventHandler(gh);
    // The chart is expected as the first item in the first cell of the first row; no other
    // position in the grid is searched.
    RowHandle row = (RowHandle) gh.getRows().get(0);
    CellHandle cell = (CellHandle) row.getCells().get(0);
    el = cell.getContent().get(0);

    if (!(el instanceof ExtendedItemHandle)) {
      logger.warning(el.getClass() + " is not a Chart - can't adjust?!");
      return;
    }
    ExtendedItemHandle eih = (ExtendedItemHandle) el;
    Chart cm = null;
    try {
      // The chart model is read from the extended item's report item under the chart.instance
      // property.
      cm = (Chart) eih.getReportItem().getProperty("chart.instance");
    } catch (ExtendedElementException ex) {
      logger.log(Level.SEVERE, "Failed to get chart from ExtendedItemHandle", ex);
      return;
    }
    logger.finer("Found Chart extended item");

    // The dataset must be bound first, because binding fills bindingTypes, which is used to choose
    // the value series aggregate.
    bindDataSet(eih, reportContext, pDataset);
    setChartData(cm, pCategory, pValues);
  }

  /**
   * Only charts with axes are changed; for a chart without axes, only a log line is written.
   * xField feeds the category series and yField the value series.
   */
  private void setChartData(Chart cm, String xField, String yField) {
    if (cm instanceof ChartWithAxes) {
      logger.finer("Chart With Axes");
      ChartWithAxes cwa = (ChartWithAxes) cm;
      logger.finer("Creating x-series:" + xField);

      // The query reads the bound column by name: a field named Region gives row["Region"].
      Query xQuery = QueryImpl.create("row[\"" + xField + "\"]");
      Series xSeries = SeriesImpl.create();
      xSeries.getDataDefinition().add(xQuery);

      // Update the chart category xAxis with the correct x-serie.
      Axis xAxis = cwa.getPrimaryBaseAxes()[0];
      // Takes the first series definition on the first base axis and replaces all of its series
      // with the single new one.
      SeriesDefinition xSeriesDefn = xAxis.getSeriesDefinitions().get(0);
      xSeriesDefn.getSeries().clear();
      xSeriesDefn.getSeries().add(xSeries);

      logger.finer("Updating data definition for y-series:" + yField);
      Query yQuery = QueryImpl.create("row[\"" + yField + "\"]");
      // For example, a column recorded as integer gets Sum, and a column recorded as string gets
      // Count.
      String type = bindingTypes.get(yField);
      String aggExp = "";
      // Numeric columns are summed, anything else (or an unbound column) is counted
      if ("integer".equals(type) || "float".equals(type))
        aggExp = "Sum";
      else
        aggExp = "Count";
      logger.fine("Setting aggregate: " + aggExp);
      // The aggregate is carried by a new, enabled grouping that is set on the value query.
      SeriesGrouping grouping = SeriesGroupingImpl.create();
      grouping.setEnabled(true);
      grouping.setAggregateExpression(aggExp);
      yQuery.setGrouping(grouping);

      // Unlike the category side, the first existing value series is kept, and only its data
      // definitions are replaced with the new query.
      Axis yAxis = cwa.getPrimaryOrthogonalAxis(xAxis);
      SeriesDefinition ySeriesDefn = yAxis.getSeriesDefinitions().get(0);

      SeriesImpl ySeries = (SeriesImpl) ySeriesDefn.getSeries().get(0);
      ySeries.getDataDefinition().clear();
      ySeries.getDataDefinition().add(yQuery);

    } else if (cm instanceof ChartWithoutAxes) {
      logger.finer("Chart Without Axes");
    }
  }

  /**
   * A SemanticException is logged rather than thrown, so onPrepare goes on to bind the chart.
   */
  private void removeEventHandler(ReportItemHandle gh) {
    logger.finer("Removing event handler");
    try {
      gh.setEventHandlerClass("");
    } catch (SemanticException ex) {
      logger.log(Level.SEVERE, "Failed to clear event handler class", ex);
    }
  }

  /**
   * Sets the item's dataset, then adds one column binding for each column in the dataset's cached
   * result set. Each binding is named after its column, with an expression that reads dataSetRow
   * by that name. Any exception, including one caused by a dataset that was not found, is logged
   * and stops the binding, and bindingTypes keeps the columns done so far.
   */
  private void bindDataSet(ReportItemHandle el, IReportContext reportContext, String dataset) {
    // A new map on each call, so column types from an earlier prepare do not carry over.
    bindingTypes = new HashMap<>();
    try {
      logger.finer("Setting data set: " + dataset);
      DataSetHandle dsh = findDataSet(reportContext, dataset);
      logger.finer(dsh.toString());
      el.setDataSet(dsh);

      PropertyHandle computedSet = el.getColumnBindings();
      CachedMetaDataHandle cmdh = dsh.getCachedMetaDataHandle();
      // Columns come from the metadata cached in the design, not from running the dataset.
      Iterator<ResultSetColumnHandle> it = cmdh.getResultSet().iterator();
      while (it.hasNext()) {
        ResultSetColumnHandle col = it.next();
        String field = col.getColumnName();
        String type = col.getDataType();
        logger.finer("Creating binding:" + field + "(" + type + ")");
        ComputedColumn newcolumn = StructureFactory.createComputedColumn();
        newcolumn.setName(field);
        // For a column named Amount, the binding is named Amount with the expression
        // dataSetRow["Amount"], and the chart queries reach it as row["Amount"].
        newcolumn.setExpression("dataSetRow[\"" + field + "\"]");
        computedSet.addItem(newcolumn);
        bindingTypes.put(field, type);
      }
    } catch (SemanticException ex) {
      logger.log(Level.SEVERE, "Caught semantic exception", ex);
    } catch (Throwable t) {
      logger.log(Level.SEVERE, "Unhandled exception", t);
    }
  }

  /**
   * Looks in the report design first, then in each library in list order, and returns the first
   * match. Returns null and logs a warning when no match is found.
   */
  private DataSetHandle findDataSet(IReportContext reportContext, String datasetname) {
    DataSetHandle dsh = reportContext.getDesignHandle().findDataSet(datasetname);
    if (dsh == null) {
      List<LibraryHandle> libs = reportContext.getDesignHandle().getLibraries();
      for (int i = 0; i < libs.size(); i++) {
        dsh = libs.get(i).findDataSet(datasetname);
        if (dsh != null)
          break;
      }
    }
    if (dsh == null)
      logger.warning("Can't find dataset: " + datasetname);

    return dsh;
  }
}
