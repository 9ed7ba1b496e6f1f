/*
 * Wraps the Administrate request for moving and deleting files on the connected volume. Both
 * methods call assertConnected first, so connect or login must already have set the volume and
 * auth id that go into each request header.
 */
package com.obvivio.ps.mybirt.idapi;

import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AdministrateWrapper extends AuthIdapiWrapper
{
	public AdministrateWrapper(String serverurl, Logger logger) 
	{
		super(serverurl,logger);
	}

	public boolean moveFile(String oldfilename, String newfilename)
	{
		assertConnected();
		
		createEnvelope();		
		setHeader(_volume, _authid);
		setBody("Administrate");
				
		// Asks for a single move that does not replace an existing target; success is judged only
		// by an AdministrateResponse element in the reply.
		Element ao = appendChild(_body, "AdminOperation");
		Element move = appendChild(ao, "MoveFile");
		appendValue(move, "Name", oldfilename);
		appendValue(move, "Target", newfilename);
		appendValue(move, "ReplaceExisting", "false");
		
		Document out = sendMessage();
		
		Element el = getFirstMatchingElement(out, "AdministrateResponse");
		if(el != null)
		{
			return true;
		}
		
		return false;
	}
	
	public boolean deleteFiles(String[] filenames)
	{
		// A null array returns false before any request is sent; an empty array still sends an
		// empty NameList.
		if(filenames == null)
			return false;
		
		assertConnected();
		
		createEnvelope();		
		setHeader(_volume, _authid);
		setBody("Administrate");
				
		Element ao = appendChild(_body, "AdminOperation");
		Element delete = appendChild(ao, "DeleteFile");
		Element namelist = appendChild(delete, "NameList");
		for(String filename:filenames)
		{
			appendValue(namelist, "String", filename);
		}
				
		Document out = sendMessage();
		
		// Success here means the reply has no ErrorCode value, unlike moveFile, which checks for
		// the response element.
		String errcode = getFirstMatchingValue(out, "ErrorCode");
		
		if(errcode == null)
		{
			return true;
		}
		
		return false;
	}
}
