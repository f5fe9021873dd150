/*
 * Serializable record held in PreferencesIdeal.remoteds: an int id and six public string fields,
 * with no behavior.
 */
package net.pelrevex.display4.data;

import java.io.Serializable;

public class PreferencesIdealRemoteDS implements Serializable {

	private static final long serialVersionUID = 1L;

	public int id;

	public String code;

	public String tag;

	public String name;

	public String description;

	public String model;

	public String manufacturer;
}
