/*
 * Serializable record of one display entry inside PreferencesIdealFixture.displays, with public
 * identifier and model fields; type is a byte, so it holds -128 to 127.
 */
package net.pelrevex.display4.data;

import java.io.Serializable;

public class PreferencesIdealDisplay implements Serializable {

	private static final long serialVersionUID = 1L;

	public int id;

	public String code;

	public String description;

	public String tag;

	public byte type;

	public String name;

	public String modelname;

	public String model;

	public String manufacturer;
	
}
