/*
 * Returns fixed build identification strings, which LogHelper writes as its opening log heading.
 */
package com.obvivio.ps.mybirt.util;

public class Version {
	public String getVersion() { return "2.8.1194"; }
	public String getTimestamp() { return "2014-04-09 23:48:35"; }
	public String getAuthor() { return "devuser"; }
}
