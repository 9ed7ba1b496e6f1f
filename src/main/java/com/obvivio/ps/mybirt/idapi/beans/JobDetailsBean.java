package com.obvivio.ps.mybirt.idapi.beans;

/**
 * Bean / data holder to bundle up job detail information.
 */
public class JobDetailsBean {
	/**
	 * Plain holder with public fields and no checks, so any field can still be null.
	 */
	public String completiontime;
	public String jobid;
	public String outputFileid;
	public String outputFilename;
	public String state;
}
