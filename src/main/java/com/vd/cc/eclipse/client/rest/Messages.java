/*
 * When the class loads, NLS fills each public static String field from the messages bundle entry
 * of the same name.
 */
package com.vd.cc.eclipse.client.rest;

import org.eclipse.osgi.util.NLS;

/** The plug-in's externalised strings, from messages.properties. */
public class Messages extends NLS {

	private static final String BUNDLE_NAME = "com.vd.cc.eclipse.client.rest.messages";

	public static String CloudConnectorRestClient_7;
	public static String CloudConnectorRestClient_16;
	public static String LoginDialog_0;
	public static String LoginDialog_1;
	public static String LoginDialog_2;

	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
}
