/*
 * Serializable record of one controller, stored in PreferencesLocation.controllers, with public
 * id, code, MAC, tag, name, model and manufacturer fields.
 */
package net.pelrevex.display4.data;

import java.io.Serializable;

public class PreferencesController implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public int id;
	
	public String code;

	public String mac;

	public String tag;

	public String name;

	public String model;

	public String manufacturer;

}
