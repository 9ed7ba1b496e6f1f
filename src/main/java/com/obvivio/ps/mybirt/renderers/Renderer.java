package com.obvivio.ps.mybirt.renderers;

import java.util.logging.Logger;

/**
 * Base class of the report, section and component renderers: holds the logger they share.
 */
public abstract class Renderer {

	protected Logger logger;

	public void setLogger(Logger logger) {
		this.logger = logger;
	}
}
