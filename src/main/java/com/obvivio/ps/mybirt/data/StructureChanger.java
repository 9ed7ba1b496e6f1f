package com.obvivio.ps.mybirt.data;

import com.obvivio.ps.mybirt.data.impl.Layout;
import com.obvivio.ps.mybirt.data.impl.Section;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Applies "@"-separated command strings to a layout by reflection. Each string is run through a
 * ChangeSomething subclass.
 */
public class StructureChanger {
	
	private final String SEPARATOR="@";
	
	private Layout layout;
	private Logger logger;
	
	public StructureChanger(Layout layout,Logger logger) {
		this.layout = layout;
		this.logger = logger;
	}
	
	/**
	 * 
	 * @param structchange
	 * @return true if update is successful
	 */
	public boolean updateLayout(String structchange) {
		
        // The format is element@command@sec@row@col[@arg...]. For example,
        // "Component@move@1@2@3@x@4@5" moves the component at row 2, column 3 of section 1 to row
        // 4, column 5. StringTokenizer merges repeated "@", so empty fields vanish and no argument
        // can contain "@".
        StringTokenizer st = new StringTokenizer(structchange,SEPARATOR);
        
        String scommand = null;
        String selement = null;
        int sec;
        int row;
        int col;
        
        // A missing field or a non-integer number returns false before any command runs.
        try {
        	selement = st.nextToken();                     // element class name
        	scommand = st.nextToken();                     // command method name
        	sec = Integer.valueOf(st.nextToken());         // section number
            row = Integer.valueOf(st.nextToken());        // row number
            col = Integer.valueOf(st.nextToken());         // column number
        } catch (NoSuchElementException  ex) {
        	logger.warning("Cannot parse structure change parameter: "+structchange);
        	return false;
        } catch (NumberFormatException ex) {
        	logger.warning("Cannot parse structure change parameter: "+structchange);
        	return false;
        }

        // copy any remaining tokens into an args array
        ArrayList<String> args = new ArrayList<String>();

        while (st.hasMoreTokens()) {
        	args.add(st.nextToken());
        }
        
        // build the class name and method name using the element class name
        Class<ChangeSomething> commandclass = null;
        String classname = null;
		Method commandaction = null;
       
     	try {       		
     		String pkg = StructureChanger.class.getPackage().getName();
       		classname = pkg+".Change"+selement;
       		logger.finer("Getting class:"+classname);
       		// The element token is matched case-sensitively against the class suffix, e.g.
       		// "Section" selects ChangeSection.
       		commandclass = (Class<ChangeSomething>) Class.forName(classname);
       		
       		// create an instance of commandclass;
       		ChangeSomething updater = commandclass.newInstance();
       		
       		// Initialise must come before the invoke, because the command methods read these
       		// fields.
       		updater.initialise(layout, logger,sec,row,col, args);
       		
       		logger.finer("Getting method:"+scommand);
       		// Only public methods taking no arguments match, including inherited ones. A method
       		// that does not return Boolean fails the cast below and counts as failure.
       		commandaction = commandclass.getMethod(scommand); // get the method to run
       		logger.finer("Invoking method");
       		
       		// Exceptions thrown inside the command arrive wrapped in InvocationTargetException and
       		// are handled by the catch below.
       		Boolean result = (Boolean) commandaction.invoke(updater);
       		
       		return result.booleanValue();
       		
		} catch (Throwable t) {
			// Catching Throwable turns every failure into false. The null checks record how far
			// the class and method lookup got before it failed.
			if (commandclass!=null) {				
				logger.severe("Structure change class="+classname);
			} else {
				logger.severe("Failed to find class:"+classname);
			}
			if (commandaction!=null) {
				logger.severe("Structure change method="+commandaction.toString());
			} else {
				logger.severe("Method not found:"+scommand+"()");
			}
			logger.log(Level.SEVERE, "Failed to run structure change command", t);
			return false;
			
		}
        
	}
	
	public Layout getLayout() {
		return layout;
	}
	
	/**
	 * iterates over all sections, removing components that overlap with other components in the section
	 * @return true if any section had overlapping components
	 */
	public boolean removeOverlappedComponents() {
		logger.finer("Removing overlapping components");
		boolean hasOverlap = false;
		for(Section section: layout.getSectionList()) {
			// A non-short-circuit |= makes every section get processed, even after an earlier
			// section reported overlap.
			hasOverlap|=section.removeOverlappedComponents();
		}
		return hasOverlap;
	}
	
}
