/*
 * Lays out one report section as a BIRT grid in the design body, sized from its master page and
 * filled with components by row and column. generate resolves the master page and derives the
 * column count and widths from its comments, builds a one-row grid, then inserts each component,
 * adding rows until the component's bottom row exists. cellIDs records occupancy: a free cell
 * keeps its positive element id, a claimed or span-covered cell has it negated, and
 * getEmptyCellHandle treats any id not above zero as taken. Row spans are queued during insertion
 * and merged after every component is placed.
 */
package com.obvivio.ps.mybirt.renderers;

import com.obvivio.ps.mybirt.data.impl.Component;
import com.obvivio.ps.mybirt.data.impl.Section;
import com.obvivio.ps.mybirt.util.DesignConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.report.model.api.CellHandle;
import org.eclipse.birt.report.model.api.ColumnHandle;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.DimensionHandle;
import org.eclipse.birt.report.model.api.ElementFactory;
import org.eclipse.birt.report.model.api.GridHandle;
import org.eclipse.birt.report.model.api.LabelHandle;
import org.eclipse.birt.report.model.api.RowHandle;
import org.eclipse.birt.report.model.api.RowOperationParameters;
import org.eclipse.birt.report.model.api.SimpleMasterPageHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.command.ContentException;
import org.eclipse.birt.report.model.api.command.NameException;

public class SectionRenderer extends Renderer {
    /**
     * Owning report renderer; supplies the element factory, design handle, master page lookup and
     * the edit-mode flag.
     */
    private EditModeReportRenderer renderer;
    /**
     * Section sequence number, used in the grid bookmark and in each component's slot name.
     */
    private int sectionid;
    /**
     * Requested master page name; setupPage replaces it with the default page's name when the
     * lookup fails, so the grid binding, bookmark and metadata label use the page actually
     * applied.
     */
    private String masterpageName;
    private int numcols;
    private double[] columnWidths;
    private String units;
    /**
     * Page width minus left and right margins; the column widths are absolute values in the same
     * units that add up to about this figure.
     */
    private double innerwidth;
    private SimpleMasterPageHandle masterPageHandle;
    private GridHandle grid;
    private Vector<ComponentRenderer> components;
    /**
     * Queued row spans, each an Object[5] of cell handle, row, column, height and the column span
     * actually set, with row and column 1-based.
     */
    private Vector<Object[]> rowspanners;
    /**
     * Read only by insertComponent, where it adds 2px black borders on all four sides of each
     * filled cell.
     */
    private boolean diagnosticMode = false;
    /**
     * One long[] per grid row, at index row-1, holding each column's cell id; positive means free,
     * negated means claimed.
     */
    private ArrayList<long[]> cellIDs;
    private Section section;

    /**
     * Only captures section data; no design elements are created until generate runs.
     */
    public SectionRenderer(final EditModeReportRenderer report, final Section sec, final Logger logger) {
        super();
        this.setLogger(logger);
        this.renderer = report;
        this.sectionid = sec.getSequence();
        this.masterpageName = sec.getMasterpage();

        this.section = sec;
    }

    public void generate() throws SemanticException {
        logger.finer("Section=" + this.sectionid + " Master page=" + this.masterpageName);
        this.setupPage();

        this.createGrid();

        // Components keep list order; a null list leaves the grid with its initial row and, in
        // edit mode, no extra row.
        components = new Vector<ComponentRenderer>();
        if (this.section.getComponentList() != null) {
            for (Component comp : this.section.getComponentList()) {
                final ComponentRenderer cr = new ComponentRenderer(comp, logger);
                components.add(cr);
            }
        } else {
            logger.finer("No components within section");
        }

        int rowsInGrid = 1;
        int lastOccupiedRow = 0;

        rowspanners = new Vector<Object[]>();
        Iterator<ComponentRenderer> it = components.iterator();
        while (it.hasNext()) {
            final ComponentRenderer cb = it.next();
            logger.finer("***** Insert component [" + cb.getElementName() + "] at row=" + cb.getRow() + ", col=" + cb.getColumn());
            // Prepared before placement because insertComponent reads the item handle, alignment
            // and metadata from it.
            cb.prepareReportItem(this.renderer);
            // Bottom row of the component, 1-based: a component at row 3 with height 2 ends on row
            // 4.
            int maxrow = (cb.getRow() + cb.getHeight() - 1);
            // Grows the grid until it has maxrow rows, formatting the current last row before each
            // append: from rowsInGrid 1 and maxrow 4 this formats rows 1 to 3 and inserts rows 2,
            // 3 and 4.
            while (maxrow > rowsInGrid) {
                formatEmptyRow(rowsInGrid);
                this.insertRow(rowsInGrid++);
            }
            int maxcol = (cb.getColumn() + cb.getWidth() - 1);
            // An overwide component is still placed; the fit check in insertComponent leaves it
            // with a column span of 1.
            if (maxcol > this.numcols)
                logger.warning("Component is too wide for grid");

            this.insertComponent(cb);

            // Holds the bottom row of the last component in list order, not the largest seen.
            lastOccupiedRow = maxrow;
        }

        // Needs at least one component ending on a row above zero; the new row is appended after
        // the current last row and gets placeholders from prepareCells.
        if ((lastOccupiedRow > 0) && this.renderer.generateEditableVersion()) {
            logger.finer("Edit mode - Adding extra row for new component insertion");
            insertRow(rowsInGrid++);
        }

        // Format empty row before doing any row spanning
        formatEmptyRow(rowsInGrid);

        // Runs after every insert, so a cell below a spanner that another component claimed is
        // kept and logged rather than dropped.
        mergeRowSpanningCells();
    }

    private void createGrid() throws SemanticException {
        // Create the grid
        final String gridbookmark = "'_Grid" + this.sectionid + "_" + this.masterpageName + "'";

        // The bookmark is quoted so it is a constant string expression, e.g. '_Grid2_Letter' for
        // section 2 on a master page named Letter.
        logger.finer("Columns=" + this.numcols + ", Bookmark=" + gridbookmark + ", masterPage=" + this.masterpageName);
        logger.finer(this.masterPageHandle.getName());

        final ElementFactory ef = this.renderer.getElementFactory();
        // Starts with a single row; generate adds the rest through insertRow. The page break after
        // the grid ends each section's page.
        this.grid = ef.newGridItem(null, this.numcols, 1);
        this.grid.setProperty("pageBreakAfter", "always");
        this.grid.setBookmark(gridbookmark);
        // Binds the grid to the resolved master page, so the section prints with that page's size
        // and header.
        this.grid.setProperty("masterPage", this.masterpageName);
        // Page inner width with the page's units appended, e.g. 19.0 and cm give 19.0cm.
        String gridwidth = this.innerwidth + this.units;
        this.grid.setWidth(gridwidth);

        for (int i = 0; i < this.numcols; i++) {
            // numcols from setupPage is the column count the grid was created with, so index i
            // maps straight to columnWidths[i].
            final ColumnHandle column = (ColumnHandle) this.grid.getColumns().get(i);
            column.setProperty("width", this.columnWidths[i] + this.units);
            logger.finer("Set column width " + i + " = " + column.getProperty("width"));
        }
        this.renderer.getRDH().getBody().add(this.grid);

        // Keep a record of all cell IDs
        cellIDs = new ArrayList<long[]>();
        // Records row 1's cell ids and, in edit mode, fills it with placeholders; cellIDs must
        // exist before this call.
        this.prepareCells(1);
    }

    private void setupPage() throws ContentException, NameException {
        // Get the master page to be used for this section: default is
        // "_Default"
        if (!Section.DEFAULT_MPAGE.equals(this.masterpageName))
            this.masterPageHandle = this.renderer.findMasterPage(this.masterpageName);
        // Also true when the requested name is the default, because the handle is looked up only
        // for other names.
        if (this.masterPageHandle == null) {
            logger.warning("Could not find '" + this.masterpageName + "' master page in libraries - using '_Default' instead");
            this.masterPageHandle = this.renderer.getDefaultMasterPage();
            this.masterpageName = this.masterPageHandle.getName();
            // The default page is looked up again by its own name, and a page found replaces the
            // handle.
            SimpleMasterPageHandle libraryPage = this.renderer.findMasterPage(this.masterpageName);
            if (libraryPage != null)
                this.masterPageHandle = libraryPage;
            else
                logger.severe("Could not find '" + this.masterpageName + "' master page in libraries");
        }

        // If the master page hasn't already been added, add it now
        boolean mpfound = this.renderer.isMasterPageIncluded(this.masterpageName);
        // Registers each page once by name, so later sections sharing the page skip the add.
        if (!mpfound)
            this.renderer.addMasterPage(this.masterpageName, this.masterPageHandle);

        // Need this to calculate column widths; must be defined without %ages
        final DimensionHandle width = this.masterPageHandle.getWidth();
        // Inner width is width minus both margins, e.g. 21 - 1 - 1 = 19; the margin measures are
        // subtracted as plain numbers, so they are taken to share the width's units.
        this.innerwidth = width.getMeasure();
        this.innerwidth -= this.masterPageHandle.getLeftMargin().getMeasure();
        this.innerwidth -= this.masterPageHandle.getRightMargin().getMeasure();
        this.units = width.getUnits();

        // Analyse comment to determine column widths
        String pcom = this.masterPageHandle.getComments();
        pcom = (pcom == null) ? "" : pcom;
        // The trailing ';' gives a cols= value at the very end of the comment a terminator for the
        // substring below.
        pcom += ";";
        logger.finer("Analysing master page dimensions. Comments='" + pcom + "'");
        double roundscale = 1000.0;
        // A columns[...] entry wins over cols=; the keyword match ignores case and the brackets
        // are searched from its position.
        int ix = pcom.toLowerCase().indexOf("columns");
        if (ix > -1) {
            ix = pcom.indexOf("[", ix);
            int ix2 = pcom.indexOf("]", ix);
            String cols = pcom.substring(ix + 1, ix2);
            logger.finer(cols);
            final StringTokenizer st = new StringTokenizer(cols, ",");
            // One column per comma-separated token; StringTokenizer skips empty tokens, so "1,,2"
            // gives two columns.
            this.numcols = st.countTokens();
            this.columnWidths = new double[this.numcols];
            int i = 0;
            double totalsize = 0;
            while (st.hasMoreTokens()) {
                final String colsize = st.nextToken();
                // Fallback for a token that isn't a number, by integer division: with 3 tokens it
                // is 33.
                columnWidths[i] = 100 / this.numcols;
                try {
                    columnWidths[i] = Float.parseFloat(colsize);
                } catch (NumberFormatException e) {
                }
                totalsize += this.columnWidths[i++];
            }
            // If the total column widths aren't 100%, adjust them
            double scale = 100 / totalsize;
            for (i = 0; i < this.numcols; i++) {
                columnWidths[i] = Math.round(roundscale * columnWidths[i] * scale) / roundscale;
                logger.finer("Parsed column width to: " + columnWidths[i] + "%");
            }
            // Converts percentages to absolute widths in the page's units: at 19cm inner width,
            // 25% becomes 4.75 and 50% becomes 9.5.
            for (i = 0; i < this.numcols; i++)
                columnWidths[i] = Math.round((roundscale * this.innerwidth * columnWidths[i]) / 100) / roundscale;
        } else {
            // No columns: comment - see if a number of cols comment exists
            ix = pcom.toLowerCase().indexOf("cols=");
            if (ix > -1) {
                // Reads up to the next ';', e.g. cols=3; gives 3; a value that isn't an integer
                // throws NumberFormatException out of setupPage.
                String temp = pcom.substring(ix + 5, pcom.indexOf(";", ix));
                this.numcols = Integer.parseInt(temp);
            } else {
                // With no column information at all the section is one full-width column.
                this.numcols = 1;
            }
            this.columnWidths = new double[this.numcols];
            // Equal shares rounded to three decimals, e.g. 20cm over 3 columns gives 6.667 each.
            for (int i = 0; i < this.numcols; i++)
                columnWidths[i] = Math.round(roundscale * this.innerwidth / numcols) / roundscale;
        }
        StringBuffer msg = new StringBuffer("Column widths=");
        for (int i = 0; i < this.numcols; i++) {
            msg.append(this.columnWidths[i]);
            msg.append(this.units);
            msg.append("; ");
        }
        logger.finer(msg.toString());

        logger.finer("Add metadata label to page");
        // Runs after numcols is set because the label's JSON carries it. A header with content has
        // its first item taken as a grid and the label goes into that grid's first cell; otherwise
        // the label is added to the header itself.
        if (this.masterPageHandle.getPageHeader().getContents().size() > 0) {
            GridHandle gh = (GridHandle) this.masterPageHandle.getPageHeader().getContents().get(0);
            RowHandle rh = (RowHandle) gh.getRows().get(0);
            CellHandle cell = (CellHandle) rh.getCells().get(0);
            cell.getContent().add(getSectionMetaData());
        } else {
            this.masterPageHandle.getPageHeader().add(getSectionMetaData());
        }
        logger.finer("END TEST - add metadata label to page");

    }

    /**
     * rowid is 1-based. The row's ids are appended to cellIDs, so rows must be prepared top to
     * bottom for entry row-1 to match grid row rowid.
     */
    private void prepareCells(int rowid) throws SemanticException {
        // An array to store cell ids for this row (used by later merges)
        logger.finer("Insert Blanks in row " + rowid);
        long[] cellids = new long[this.numcols];
        RowHandle therow = (RowHandle) this.grid.getRows().get(rowid - 1);
        for (int i = 0; i < this.numcols; i++) {
            CellHandle cell = (CellHandle) therow.getCells().get(i);
            cellids[i] = cell.getID();
        }
        cellIDs.add(cellids);

        if (!this.renderer.generateEditableVersion()) // Edit mode only
            return;

        // Add placeholder Blank components
        for (int i = 1; i <= this.numcols; i++) {
            // Placeholders are BLANK components: insertComponent fills the cell without negating
            // its id, so it stays free for a real component.
            ComponentRenderer blankcb = new ComponentRenderer(rowid, i, DesignConstants.BLANK_COMPONENT, logger);
            blankcb.prepareReportItem(this.renderer);
            insertComponent(blankcb);
        }
    }

    /**
     * rowid is the 0-based destination index, equal to the current row count when appending, so
     * the new row is row rowid+1 in 1-based terms, which prepareCells receives.
     */
    private void insertRow(int rowid) throws SemanticException {
        logger.finer("Insert Row: " + (rowid + 1));
        final RowOperationParameters tr = new RowOperationParameters();
        tr.setDestIndex(rowid);
        this.grid.insertRow(tr);
        prepareCells(rowid + 1);
    }

    /**
     * row and col are 1-based. A claimed cell, whose id was negated, yields null; a free id is
     * resolved through the design handle.
     */
    protected CellHandle getEmptyCellHandle(int row, int col) {
        long cellid = this.cellIDs.get(row - 1)[col - 1];
        if (cellid <= 0)
            return null;
        return (CellHandle) this.renderer.getRDH().getElementByID(cellid);
    }

    /**
     * A row counts as empty only when every column is still free, and checking stops at the first
     * claimed cell; in an empty row each placeholder that is a grid is set to 1cm high.
     */
    protected void formatEmptyRow(int row) throws SemanticException {
        // Is the row empty?
        int i = 0;
        boolean isempty = true;
        while (++i <= this.numcols && isempty)
            isempty &= (getEmptyCellHandle(row, i) != null);
        if (isempty) { // Fix empty grid to 1cm high
            logger.finer("Row " + row + " is empty");
            for (i = 1; i <= this.numcols; i++) {
                CellHandle ch = getEmptyCellHandle(row, i);
                // Every free cell holds its placeholder at content index 0.
                DesignElementHandle deh = (DesignElementHandle) ch.getContent().get(0);
                if (deh instanceof GridHandle) {
                    GridHandle blank = (GridHandle) deh;
                    blank.setHeight("1cm");
                }
            }
        } else {
            logger.finer("Row " + row + " is not empty");
        }
    }

    /**
     * Scans every row for the id and negates the first match, so the cell reads as taken from then
     * on; an id not in the table changes nothing.
     */
    protected void markCellUsed(CellHandle cell) {
        long cellid = cell.getID();
        for (int i = 0; i < this.cellIDs.size(); i++) {
            long[] ids = this.cellIDs.get(i);
            for (int j = 0; j < ids.length; j++)
                if (ids[j] == cellid) {
                    ids[j] = -cellid;
                    return;
                }
        }
    }

    /**
     * row and col are 1-based and must lie within the grid; a claimed target cell skips the
     * component with a warning.
     */
    private void insertComponent(final ComponentRenderer cb) throws SemanticException {
        int row = cb.getRow();
        int col = cb.getColumn();

        CellHandle cell = getEmptyCellHandle(row, col);
        if (cell == null) {
            logger.warning("Cell is already in use. Can't add:" + cb.getElementName());
            return;
        }

        // Blanks leave the id positive so the placeholder can be replaced later.
        if (!cb.getElementName().equals(DesignConstants.BLANK_COMPONENT))
            markCellUsed(cell);

        String slotname = cb.getSlotName(this.sectionid);

        cb.setReportItemBookmarkAndName(slotname);
        // Remove existing content
        while (cell.getContent().getCount() > 0)
            cell.getContent().dropAndClear(0);

        // In edit mode, add a hidden label containing the component
        // metadata as text, so the component can be identified
        if (!cb.getElementName().equals(DesignConstants.BLANK_COMPONENT) && this.renderer.generateEditableVersion()) {
            final ElementFactory ef = this.renderer.getElementFactory();
            final LabelHandle lh = ef.newLabel(null);
            lh.setBookmark("'" + slotname + "Parms'");
            lh.setText(cb.getComponentMetadata(slotname));
            lh.setProperty("display", "none");
            cell.getContent().add(lh);
        }

        // Add the component
        cell.getContent().add(cb.getReportItemHandle());

        // A second hidden label with the same metadata follows the item, bookmarked slot name plus
        // AfterParms, so the item sits between two labels carrying identical text.
        if (!cb.getElementName().equals(DesignConstants.BLANK_COMPONENT) && this.renderer.generateEditableVersion()) {
            final ElementFactory ef = this.renderer.getElementFactory();
            final LabelHandle lh = ef.newLabel(null);
            lh.setBookmark("'" + slotname + "AfterParms'");
            lh.setText(cb.getComponentMetadata(slotname));
            lh.setProperty("display", "none");
            cell.getContent().add(lh);
        }

        cb.setChartThemes(this.renderer.getChartTheme());

        // Set cell text alignment
        String textAlign = cb.getTextAlign();
        logger.finest("Cell textAlign:" + textAlign);
        if (textAlign != null)
            cell.setProperty("textAlign", textAlign);

        // Set vertical alignment
        String verticalAlign = cb.getVerticalAlign();
        logger.finest("Cell verticalAlign:" + verticalAlign);
        if (verticalAlign != null)
            cell.setProperty("verticalAlign", verticalAlign);

        // Set column span for the cell
        int componentcolumns = cb.getWidth();
        // Spans only when the whole width fits from col: with 4 columns, col 2 and width 3 gives
        // 1+4-2=3, which fits; width 4 would not and falls back to span 1.
        if (componentcolumns > 1) {
            ColumnHandle column = (ColumnHandle) this.grid.getColumns().get(col - 1);
            double dwidth = column.getWidth().getMeasure();
            if ((1 + this.numcols - col) >= componentcolumns) {
                // Each following cell is claimed and dropped from the row; at the first one
                // already taken the span is cut to the columns covered so far, e.g. col 2, width 3
                // with column 4 taken gives span 2.
                for (int j = col + 1; j < col + componentcolumns; j++) {
                    CellHandle cell2 = getEmptyCellHandle(row, j);
                    if (cell2 != null) {
                        markCellUsed(cell2);
                        logger.finer("Drop and clear cell " + cell2.getID());
                        cell2.dropAndClear();
                    } else {
                        logger.warning("Cell is already in use - can't set column span");
                        componentcolumns = j - col;
                        break;
                    }
                    column = (ColumnHandle) this.grid.getColumns().get(j - 1);
                    // dwidth sums the measures of the spanned columns for justify, which then uses
                    // the units of the last column added.
                    dwidth += column.getWidth().getMeasure();
                }
                cell.setColumnSpan(componentcolumns);
                if ("justify".equals(textAlign))
                    cb.justify(dwidth, column.getWidth().getUnits());
            } else {
                // A component wider than the remaining columns keeps the default span of 1 and is
                // justified to its own column.
                componentcolumns = 1;
                if (!cb.getElementName().equals(DesignConstants.BLANK_COMPONENT))
                    if ("justify".equals(textAlign)) {
                        String newwidth = column.getWidth().getStringValue();
                        logger.finer("width = " + newwidth);
                        cb.justify(column.getWidth().getMeasure(), column.getWidth().getUnits());
                    }
            }
        } else {
            if (!cb.getElementName().equals(DesignConstants.BLANK_COMPONENT))
                if ("justify".equals(textAlign)) {
                    ColumnHandle column = (ColumnHandle) this.grid.getColumns().get(col - 1);
                    String newwidth = column.getWidth().getStringValue();
                    logger.finer("width = " + newwidth);
                    cb.justify(column.getWidth().getMeasure(), column.getWidth().getUnits());
                }
        }

        // Store row spanning cells for later processing
        int height = cb.getHeight();
        // Row spans are applied after all rows exist. The stored width is the column span that was
        // set.
        if (height > 1) {
            final Object[] o = new Object[5];
            o[0] = cell;
            o[1] = row;
            o[2] = col;
            o[3] = height;
            // The span after any cut, so the row merge covers only the columns actually spanned.
            o[4] = componentcolumns;
            rowspanners.add(o);
        }

        // Set padding to 0 - eliminates gaps between components
        cell.setProperty("paddingRight", "0mm");
        cell.setProperty("paddingTop", "0mm");
        cell.setProperty("paddingBottom", "0mm");
        cell.setProperty("paddingLeft", "0mm");
        // only in diagnostic mode
        if (this.diagnosticMode) {
            cell.setProperty("borderBottomColor", "black");
            cell.setProperty("borderBottomStyle", "solid");
            cell.setProperty("borderBottomWidth", "2px");
            cell.setProperty("borderLeftColor", "black");
            cell.setProperty("borderLeftStyle", "solid");
            cell.setProperty("borderLeftWidth", "2px");
            cell.setProperty("borderRightColor", "black");
            cell.setProperty("borderRightStyle", "solid");
            cell.setProperty("borderRightWidth", "2px");
            cell.setProperty("borderTopColor", "black");
            cell.setProperty("borderTopStyle", "solid");
            cell.setProperty("borderTopWidth", "2px");
        }
    }

    /**
     * Logs the occupancy table, where negative ids are claimed cells, then for each queued spanner
     * drops the free cells below it across its stored column span and sets its row span.
     */
    private void mergeRowSpanningCells() throws SemanticException {

        for (int i = 0; i < this.cellIDs.size(); i++) {
            long[] cellids = this.cellIDs.get(i);
            StringBuffer sb = new StringBuffer();
            sb.append("Cell ID Array: ");
            for (int j = 0; j < cellids.length; j++) {
                sb.append(cellids[j]);
                sb.append('\t');
            }
            logger.finer(sb.toString());
        }

        final Iterator<Object[]> it = this.rowspanners.iterator();
        while (it.hasNext()) {
            Object[] rowspanner = it.next();
            CellHandle cell = (CellHandle) rowspanner[0];
            int row = (Integer) rowspanner[1];
            int col = (Integer) rowspanner[2];
            int height = (Integer) rowspanner[3];
            int width = (Integer) rowspanner[4];
            logger.finer("Row spanning cell (" + cell.getID() + "): row=" + row + ", col=" + col + ", height=" + height + ", width=" + width);
            // i covers only the rows below the spanner; its own row was handled by the column
            // span.
            for (int i = 1; i < height; i++)
                for (int j = 0; j < width; j++) {
                    logger.finer("i=" + i + " j=" + j);
                    final CellHandle cell2 = getEmptyCellHandle(row + i, col + j);
                    // A cell claimed by another component is kept, yet the row span is still set
                    // to the full height.
                    if (cell2 == null) {
                        logger.warning("Cell " + i + ", " + j + " is already in use - cannot merge");
                    } else {
                        logger.finer("Drop and clear cell " + cell2.getID());
                        cell2.dropAndClear();
                    }
                }
            cell.setRowSpan(height);
        }
    }

    /**
     * The text is a JSON object with type section, the resolved master page name, the layout's
     * template and theme, and numcols as a number; string values are appended as they are. A
     * SemanticException is logged and null returned.
     */
    private LabelHandle getSectionMetaData() {
        try {
            // Build a hidden label containing the section metadata as
            // JSON text, to be added to the master page
            String template = renderer.getLayout().getTemplate();
            LabelHandle lh = renderer.getElementFactory().newLabel(null);
            // Every section's label carries the same bookmark, section_lbl.
            lh.setBookmark("'section_lbl'");
            StringBuffer json = new StringBuffer();
            json.append("{\"type\":\"section\"");
            json.append(",\"masterpage\":\"");
            json.append(masterpageName);
            json.append("\", \"template\":\"");
            json.append(template);
            json.append("\"");
            json.append(", \"columns\":");
            json.append(numcols);
            json.append(", \"theme\":\"");
            json.append(renderer.getLayout().getTheme());
            json.append("\"}");
            lh.setText(json.toString());
            lh.setProperty("display", "none");
            return lh;
        } catch (SemanticException ex) {
            logger.log(Level.SEVERE, "Caught exception", ex);
            return null;
        }
    }
}
