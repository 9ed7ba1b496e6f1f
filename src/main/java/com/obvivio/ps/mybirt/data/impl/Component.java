/*
 * Holds one placement of a named element in a grid: its row and column, its width and height
 * spans, an alignment and a parameter string. JAXB binds it to XML through the getters and
 * setters, in the declared property order. It sorts by row and then column, so the lists that hold
 * it can be put into reading order, and moveBy shifts its position in place.
 */
package com.obvivio.ps.mybirt.data.impl;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "component")
@XmlType(propOrder = { "row", "column", "elementName", "width", "height", "alignment",
    "parameters" })
public class Component implements Comparable<Component> {
  // Row and column give the component's start cell. They form the sort key, and a section uses
  // them to find a component.
  private int row;
  private int column;
  private String elementName;
  private String alignment;
  // Width and height are cell spans. When a section checks for overlap, both 0 and 1 cover only
  // the start cell.
  private int width;
  private int height;
  // Stored and returned exactly as given; nothing here parses it.
  private String parameters;

  // JAXB needs this no-argument constructor to create instances while unmarshalling.
  public Component(){}

  public int getRow() {
    return row;
  }

  public void setRow(int row) {
    this.row = row;
  }

  public int getColumn() {
    return column;
  }

  public void setColumn(int column) {
    this.column = column;
  }

  public String getParameters() {
    return parameters;
  }

  public void setParameters(String parameters) {
    this.parameters = parameters;
  }


  public String getElementName() {
    return elementName;
  }


  public void setElementName(String name) {
    this.elementName = name;
  }


  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("{Component row:");
    sb.append(row);
    sb.append("; column:");
    sb.append(column);
    sb.append("; elementName:");
    sb.append(elementName);
    sb.append("; alignment:");
    sb.append(alignment);
    sb.append("; Parameters:");
    sb.append(parameters);
    sb.append("}");
    return sb.toString();
  }

  // Offsets may be negative, and no bound is checked, so a row or column can drop below zero.
  public void moveBy(int drow, int dcol) {
    row += drow;
    column += dcol;
  }

  // Compares row first and then column: (1,5) sorts before (2,0), and (2,0) before (2,3). Two
  // components on the same cell compare as equal.
  @Override
  public int compareTo(Component o) {
    int r1 = getRow();
    int r2 = o.getRow();
    if (r1 != r2)
      return r1 - r2;
    int c1 = getColumn();
    int c2 = o.getColumn();
    return c1 - c2;
  }

  public String getAlignment() {
    return alignment;
  }

  public void setAlignment(String alignment) {
    this.alignment = alignment;
  }

  public int getWidth() {
    return width;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public int getHeight() {
    return height;
  }

  public void setHeight(int height) {
    this.height = height;
  }

}
