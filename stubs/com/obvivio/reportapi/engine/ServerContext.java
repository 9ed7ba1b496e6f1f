package com.obvivio.reportapi.engine;

/**
 * Stand-in for the report server's ServerContext, which the server hands to a running report in
 * its app context under the key "ServerContext". It holds the volume name and authentication id
 * that RuntimeInfo reads.
 */
public class ServerContext {

	private final String volumeName;
	private final String authenticationId;

	public ServerContext(String volumeName, String authenticationId) {
		this.volumeName = volumeName;
		this.authenticationId = authenticationId;
	}

	public String getAuthenticationId() {
		return authenticationId;
	}

	public String getVolumeName() {
		return volumeName;
	}
}
