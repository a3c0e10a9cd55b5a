package com.vallaza.server;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/**
 * This class adds the web applications found under the application base to the embedded Tomcat.
 */
public class ContextDefinitionFactory 
{
	private Tomcat tomcat = null;
	private String appBase = null;

	public ContextDefinitionFactory(Tomcat tomcat, String appBase) {
		this.tomcat = tomcat;
		this.appBase = appBase;
	}

	/**
	 * Adds the ILM application, webapp/ilm, at /ilm.
	 */
	public Context getILMContext() {
		// The docBase is appBase plus the platform separator plus "ilm", so an appBase of "webapp"
		// gives "webapp/ilm" on Unix.
		return tomcat.addWebapp("/ilm", appBase+File.separator+"ilm");
	}

	/**
	 * Adds the data visualization application, webapp/visualization, at /visualization.
	 */
	public Context getVisualizationContext() {
		return tomcat.addWebapp("/visualization", appBase+File.separator+"visualization");
	}
}
