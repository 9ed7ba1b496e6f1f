/*
 * Root of a stored report layout: a template name, a theme, a lock status and a list of sections,
 * each of which holds placed components. JAXB maps it to XML through the getters and the annotated
 * section list. Most section methods address a section by its 1-based position in the list. The
 * list is re-sorted by sequence whenever it is replaced or grows, so position and sequence match
 * as long as sequences run 1, 2, 3 without gaps.
 */
package com.obvivio.ps.mybirt.data.impl;

import java.util.ArrayList;
import java.util.Collections;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "http://com.obvivio.ps")
@XmlType(propOrder = { "template", "status", "theme", "sections" })
public class Layout {
  // JAXB needs this no-argument constructor to create the root when unmarshalling.
  public Layout(){}

  // Lock state of the layout. isLocked treats every value except Unlocked as locked.
  public enum Status {
    Locked, Unlocked, Detached
  }

  private Status status;
  private String template;
  private String theme;

  // Written as a wrapping sections element with one section element per entry. The list starts
  // empty, so callers can add to it without checking for null first.
  @XmlElementWrapper(name = "sections")
  @XmlElement(name = "section")
  private ArrayList<Section> sections = new ArrayList<>();

  public String getTemplate() {
    return template;
  }

  public void setTemplate(String template) {
    this.template = template;
  }


  public Status getStatus() {
    return status;
  }

  // A status that was never set, and so is null, is also reported as locked, because only Unlocked
  // returns false.
  public boolean isLocked() {
    if (status == Status.Unlocked) return false;
    return true;
  }

  public void setStatus(Status status) {
    this.status = status;
  }


  // Keeps the caller's own list and sorts it in place by sequence, so the caller sees that list
  // reordered.
  public void setSections(ArrayList<Section> sections) {
    this.sections = sections;
    Collections.sort(sections);
  }

  public ArrayList<Section> getSectionList() {
    return sections;
  }

  // Passing null matches a layout whose status was never set.
  public boolean hasStatus(Status s) {
    return status == s;
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("{Layout Template:");
    sb.append(template);
    sb.append("; Theme:");
    sb.append(theme);
    sb.append("; Status:");
    sb.append(status);
    sb.append("; Sections:{");
    if (sections != null)
      for (Section s : sections)
        sb.append(s.toString());
    sb.append("}}");
    return sb.toString();
  }

  // The new section is numbered one past the highest sequence and appended. With sections 1, 2 and 4
  // it gets sequence 5.
  public Section insertSection(int sequence, String mpage) {
    Section s = new Section();
    // The last entry holds the highest sequence only because the list is kept sorted; an empty or
    // null list starts numbering at 1.
    if (sections == null || sections.isEmpty())
      s.setSequence(1);
    else
      s.setSequence(sections.get(sections.size() - 1).getSequence() + 1);
    s.setMasterpage(mpage);
    sections.add(s);
    Collections.sort(sections);
    return s;
  }

  // The argument is a 1-based list position, not a sequence value. With sequences 1, 2 and 4,
  // updateSection(3, ...) changes the section numbered 4. A position outside the list throws
  // IndexOutOfBoundsException.
  public boolean updateSection(int sequence, String mpage) {
    Section s = sections.get(sequence - 1);
    s.setMasterpage(mpage);
    return true;
  }

  // Removes by 1-based position and leaves the remaining sequence numbers as they were: removing
  // position 2 from 1, 2, 3 leaves 1 and 3.
  public boolean deleteSection(int sequence) {
    sections.remove(sequence - 1);
    return true;
  }

  public boolean deleteAllSections() {
    sections.clear();
    return true;
  }

  // Looks up by 1-based position, so getSection(1) returns the first section in sorted order.
  public Section getSection(int sec) {
    return sections.get(sec - 1);
  }

  public String getTheme() {
    return theme;
  }

  public void setTheme(String theme) {
    this.theme = theme;
  }



}
