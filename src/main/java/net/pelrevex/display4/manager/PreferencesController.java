/*
 * Serializable controller record with identifying strings and two configuration blobs, each paired
 * with an int id. With no serialVersionUID, the JVM derives one from the class shape.
 */
package net.pelrevex.display4.manager;

import java.io.Serializable;

public class PreferencesController implements Serializable
{
	public int id;
	public String mac;
	public String code;
	public String name;
	public String model;
	public String tag;
	public String manufacturer;

	public byte[] conf_controllerman;
	public int conf_controllerman_id;
	
	public byte[] conf_controllernoman;
	public int conf_controllernoman_id;
}
