/*
 * Fetches one property of a named user with a SelectUsers request. The request asks for just that
 * field and reads its text from the first User element of the reply.
 */
package com.obvivio.ps.mybirt.idapi;

import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UserRoleWrapper extends AuthIdapiWrapper {

	/**
	 * Each constant's name is sent as the ResultDef field and then used as the tag to read back.
	 */
	public static enum UserProperty {
		Id, 
		HomeFolder, 
		Description,
		EmailAddress
	}
	
	public UserRoleWrapper(String serverurl, Logger logger) {
		super(serverurl, logger);
	}
	/**
	 * valueOf is case-sensitive and throws IllegalArgumentException for other names, e.g.
	 * "EmailAddress" works but "emailaddress" does not.
	 */
	public String getUserProperty(String username, String prop) {
		return getUserProperty(username, UserProperty.valueOf(prop));
	}
	public String getUserProperty(String username, UserProperty prop) {
		assertConnected();
		createEnvelope();
		setHeader(_volume, _authid);
		setBody("SelectUsers");
		appendResultDef(_body, new String[]{prop.toString()});
		Element nl = appendChild(_body, "NameList");
	    appendValue(nl, "String", username);
		Document out = sendMessage();
		
		Element user = getFirstMatchingElement(out, "User");
		String res = getFirstMatchingValue(user, prop.toString());
		
		return res;
	}
}
