/*
 * Calls GetSystemVolumeNames without logging in: the header gets null for both volume and auth id,
 * and the String values under VolumeNameList are returned as the names.
 */
package com.obvivio.ps.mybirt.idapi;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AnonymousIdapiWrapper extends HandSoapIdapi {

	public AnonymousIdapiWrapper(String serverurl, Logger logger) {
		super(serverurl,logger);
	}
	
	public ArrayList<String> getSystemVolumeNames(boolean onlineonly)
	{
		createEnvelope();
		setHeader(null,null);
		setBody("GetSystemVolumeNames");
		
		appendValue("OnlineOnly", String.valueOf(onlineonly));

		Document out = sendMessage();
		Element el = getFirstMatchingElement(out, "VolumeNameList");
		
		ArrayList<String> volumes = getValuesUnderElement(el, "String");
		
		return volumes;
	}

}
