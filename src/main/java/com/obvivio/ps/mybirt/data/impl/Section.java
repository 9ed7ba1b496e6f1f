/*
 * One section of a layout: a master page name, a sequence number that orders sections, and
 * components placed by row and column. Lookups scan the component list for an exact match on the
 * start cell. insertComponent and moveComponent clear the target cell and then re-sort the list
 * into row-then-column order. removeOverlappedComponents also drops components whose spans collide
 * with earlier ones.
 */
package com.obvivio.ps.mybirt.data.impl;

import java.util.ArrayList;
import java.util.Collections;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "section")
@XmlType(propOrder = { "sequence", "masterpage", "components" })
public class Section implements Comparable<Section> {

  // Not applied automatically: a new Section's master page stays null until it is set.
  public final static String DEFAULT_MPAGE = "_Default";

  public Section() {}

  // Written as repeated component elements directly inside the section, with no wrapping element.
  @XmlElement(name = "component")
  private ArrayList<Component> components = new ArrayList<>();

  private String masterpage;
  private int sequence;

  public int getSequence() {
    return sequence;
  }

  public void setSequence(int sequence) {
    this.sequence = sequence;
  }

  // Keeps the caller's own list and sorts it in place by row and column.
  public void setComponents(ArrayList<Component> components) {
    this.components = components;
    Collections.sort(components);
  }

  public ArrayList<Component> getComponentList() {
    return components;
  }

  public String getMasterpage() {
    return masterpage;
  }

  public void setMasterpage(String masterpage) {
    this.masterpage = masterpage;
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("{Sequence:");
    sb.append(sequence);
    sb.append("; MasterPage:");
    sb.append(masterpage);
    sb.append("; Components:{");
    if (components != null)
      for (Component c : components)
        sb.append(c.toString());
    sb.append("}");
    return sb.toString();
  }


  // Inserts a component when the cell is empty. Otherwise it renames the component, but only when
  // compname is non-empty, so null or an empty string keeps the current name. The returned value
  // is the component found before the call, which is null when a new one was inserted.
  public Component updateComponent(int row, int col, String compname) {
    Component c = findComponentAt(row, col);
    if (c == null)
      insertComponent(row, col, compname);
    else if (compname != null && compname.length() > 0)
      c.setElementName(compname);
    return c;
  }

  // Returns null and changes nothing when no component starts at the cell.
  public Component updateComponentParms(int row, int col, String parms) {
    Component c = findComponentAt(row, col);
    if (c == null)
      return null;
    c.setParameters(parms);
    return c;
  }

  // Sets alignment, width and height together; returns null and changes nothing when no component
  // starts at the cell.
  public Component updateComponentLayout(int row, int col, String alignment, int width,
      int height) {
    Component c = findComponentAt(row, col);
    if (c == null)
      return null;
    c.setAlignment(alignment);
    c.setWidth(width);
    c.setHeight(height);
    return c;
  }

  // Replaces whatever starts at this exact cell, then appends the new component and re-sorts. A
  // wider neighbour whose span covers this cell is left in place until removeOverlappedComponents
  // runs.
  public Component insertComponent(int row, int col, String compname) {
    deleteComponent(row, col);
    Component c = new Component();
    c.setRow(row);
    c.setColumn(col);
    c.setElementName(compname);
    components.add(c);
    Collections.sort(components);
    return c;
  }

  // Matches only the start cell, so a component whose span reaches into the cell from elsewhere is
  // not found. Returns the first match, or null.
  private Component findComponentAt(int row, int col) {
    for (Component c : components)
      if (c.getRow() == row && c.getColumn() == col)
        return c;
    return null;
  }

  public Component deleteComponent(int row, int col) {
    Component c = findComponentAt(row, col);
    // Removes this exact instance found by the scan.
    if (c != null)
      components.remove(c);
    return c;
  }

  public boolean deleteAllComponents() {
    components.clear();
    return true;
  }

  // Every component moves by the same offset, which keeps their relative order, so no re-sort is
  // needed.
  public void moveAllComponents(int drow, int dcol) {
    for (Component c : components)
      c.moveBy(drow, dcol);
  }

  // Orders sections by sequence alone, so sorting in Layout arranges them as 1, 2, 3 and so on.
  @Override
  public int compareTo(Section o) {
    int s1 = getSequence();
    int s2 = o.getSequence();
    return s1 - s2;
  }

  // Does nothing if the source cell is empty. Another component already at the target cell is
  // discarded.
  public void moveComponent(int row, int col, int toRow, int toCol) {
    Component c = findComponentAt(row, col);
    if (c != null) {
      Component incumbent = findComponentAt(toRow, toCol);
      // The incumbent != c test covers a move onto the component's own cell, which would otherwise
      // remove the component being moved.
      if (incumbent != null && incumbent != c)
        components.remove(incumbent);
      c.setRow(toRow);
      c.setColumn(toCol);
      // The sort key changed, so the list is re-sorted to keep it in row-then-column order.
      Collections.sort(components);
    }

  }

  // Claims the cells each component spans, in list order. A component that hits an already-claimed
  // cell is dropped and claims no cell. Returns true if anything was removed.
  public boolean removeOverlappedComponents() {
    boolean madeChange = false;
    // The first pass finds the largest row and column that any span reaches, to size the occupancy
    // grid. A component at row 2, column 3 with width 2 and height 1 reaches column 4 and row 2.
    int maxrow = 0;
    int maxcol = 0;
    for (Component c : components) {
      int col = c.getColumn();
      int width = c.getWidth();
      if (width > 0)
        width--;
      if (col + width > maxcol)
        maxcol = col + width;
      int row = c.getRow();
      int height = c.getHeight();
      if (height > 0)
        height--;
      if (row + height > maxrow)
        maxrow = row + height;
    }
    // Indexed [row][column] and sized so that the largest index reached fits.
    boolean[][] full = new boolean[maxrow + 1][maxcol + 1];
    for (int i = 0; i < components.size(); i++) {
      Component c = components.get(i);
      int row = c.getRow();
      int col = c.getColumn();
      int width = c.getWidth();
      if(width>0)width--;
      int height = c.getHeight();
      if(height>0)height--;
      // Every covered cell is checked before any is claimed, so a rejected component leaves the
      // grid unchanged. For example, with A at (0,0) with width 2 and then B at (0,1) with width
      // 1, A claims (0,0) and (0,1), and B hits (0,1) and is removed.
      boolean overlaps = false;
      for(int iy = row;iy <= row+height;iy++)
        for(int ix = col;ix <= col+width;ix++)
          overlaps |= full[iy][ix];
      if(overlaps){
        // Decrementing i after the removal keeps the loop on the element that shifted into this
        // index.
        components.remove(i--);
        madeChange = true;
        continue;
      }
      for(int iy = row;iy <= row+height;iy++)
        for(int ix = col;ix <= col+width;ix++)
          full[iy][ix]=true;
    }
    return madeChange;
  }


}
