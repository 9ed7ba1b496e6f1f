/*
 * Keeps the volume and auth id shared by the authenticated wrappers. login sends a Login request
 * and stores the returned AuthId with its volume, while connect sets both directly.
 * assertConnected throws a RuntimeException if either is still null.
 */
package com.obvivio.ps.mybirt.idapi;

import java.util.logging.Logger;

import org.w3c.dom.Document;

public class AuthIdapiWrapper extends HandSoapIdapi 
{
	protected String _authid;
	protected String _volume;
	
	public AuthIdapiWrapper(String serverurl, Logger logger) 
	{
		super(serverurl,logger);
	}
	
	public void connect(String volume, String authid)
	{
		_authid = authid;
		_volume = volume;
	}
	
	public String login(String volume, String username, String password) 
	{
		createEnvelope();
		setHeader(volume,null);
		setBody("Login");
				
		appendValue("User", username);
		appendValue("Password", password);
		appendValue("Domain", volume);
		appendValue("UserSetting", "False");
		
		Document out = sendMessage();
		String authid = getFirstMatchingValue(out, "AuthId");
		_authid = authid;
		_volume = volume;
		return authid;
	}
	
	protected void assertConnected()
	{
		if(_authid == null)
			throw new RuntimeException("Authid is null");
		if(_volume == null)
			throw new RuntimeException("Volume is null");
	}
}
