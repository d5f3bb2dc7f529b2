/* Stand-in for OFBiz's ModelService (host framework): a service definition read from servicedef/*.xml. */
package org.ofbiz.service;

public class ModelService {

	public final String name;
	public final String location;
	public final String invoke;
	public final boolean export;
	public final boolean auth;
	/** The declared types of the IN and INOUT attributes, for converting request parameters. */
	public final java.util.Map<String, String> inTypes = new java.util.HashMap<String, String>();

	ModelService(String name, String location, String invoke, boolean export, boolean auth) {
		this.name = name;
		this.location = location;
		this.invoke = invoke;
		this.export = export;
		this.auth = auth;
	}
}
