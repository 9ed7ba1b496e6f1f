/*
 * Submits report jobs and reads back their status. Each method builds a request on the inherited
 * shared envelope: a header carrying the inherited volume and auth id, then a SubmitJob or
 * SelectJobs operation. It sends the request and picks values out of the reply by tag name. Only
 * submitJob calls assertConnected before building.
 */
package com.obvivio.ps.mybirt.idapi;

import com.obvivio.ps.mybirt.idapi.beans.JobDetailsBean;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class JobWrapper extends AuthIdapiWrapper {

	public JobWrapper(String serverurl, Logger logger) {
		super(serverurl, logger);
	}
	
	/**
	 * When both are given, filename wins over fileid; when neither is given, no input element is
	 * sent. Returns the reply's first JobId text, or null if there is none.
	 */
	public String submitJob(String filename, String fileid, String[] parms, String jobname, String outputfile) {

		assertConnected();
		
		if (jobname == null) {
			jobname = "JS_IDAPI";
		}

		createEnvelope();
		setHeader(_volume, _authid);
		setBody("SubmitJob");
		appendValue("JobName", jobname);
		appendValue("Headline", "");
		appendValue("Priority", "500");
		if (filename != null) {
			appendValue("InputFileName", filename);
		} else if (fileid != null) {
			appendValue("InputFileId", fileid);
		}
		appendValue("RunLatestVersion", "true");
		// ReplaceExisting is always false, so an existing output file is not overwritten.
		if (outputfile != null) {
			Element outfile = appendChild(_body, "RequestedOutputFile");
			appendValue(outfile, "Name", outputfile);
			appendValue(outfile, "ReplaceExisting", "false");
		}
		appendValue("Operation", "RunReport");
		
		// Each parameter is given as "name=value"
		Element params = appendChild(_body, "ParameterValues");
		if (parms != null) {
			for (int i=0; i<parms.length; i++) {
				// Splits at the first "=", e.g. "Region=North=East" gives Name "Region" and Value
				// "North=East". An entry with no "=" gives ix -1 and substring throws.
				int ix = parms[i].indexOf("=");
				Element param = appendChild(params, "ParameterValue");
				appendValue(param, "Name", parms[i].substring(0, ix));
				appendValue(param, "Value", parms[i].substring(ix+1));
			}
		}
		
		Document out = sendMessage();
		
		String jobid = getFirstMatchingValue(out, "JobId");
		
		return jobid;
	}
	/**
	 * Returns the first bean for the single id, or null when no JobProperties came back.
	 */
	public JobDetailsBean getJobStatus(String jobid) {
		JobDetailsBean[] jobs = getJobStatus(new String[] {jobid});
		
		if (jobs != null && jobs.length > 0) {
			return jobs[0];
		} else {
			return null;
		}
	}
	/**
	 * Beans follow the document order of JobProperties under the first Jobs element. Only five of
	 * the requested result fields are copied into each bean.
	 */
	public JobDetailsBean[] getJobStatus(String[] jobids) {
		createEnvelope();
		setHeader(_volume, _authid);
		setBody("SelectJobs");
		String[] rd = {"JobId", "State", "JobName", "ActualOutputFileId", "ActualOutputFileName", "StartTime", "CompletionTime"};
		appendResultDef(_body, rd);
		Element idlist = appendChild(_body, "IdList");
		for (int i=0; i<jobids.length; i++) {
			appendValue(idlist, "String", jobids[i]);
		}
		Document out = sendMessage();
	
		Element jobsel = getFirstMatchingElement(out, "Jobs");
		ArrayList<Element> joblist = getAllMatchingElements(jobsel, "JobProperties");
		if (joblist == null) {
			return null;
		}
		JobDetailsBean[] jobs =  new JobDetailsBean[joblist.size()];
		int i=0;
		for (Element job: joblist) {
			jobs[i] = new JobDetailsBean();
			jobs[i].jobid = getFirstMatchingValue(job, "JobId");
			jobs[i].state= getFirstMatchingValue(job, "State");
			jobs[i].outputFilename = getFirstMatchingValue(job, "ActualOutputFileName");
			jobs[i].outputFileid = getFirstMatchingValue(job, "ActualOutputFileId");
			jobs[i].completiontime = getFirstMatchingValue(job, "CompletionTime");
			
			i++;
		}
	
		
		
		return jobs;
	}
}
