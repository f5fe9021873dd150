/*
 * Serializable product record holding sku, name, model and brand as plain strings.
 */
package net.pelrevex.display4.data;

import java.io.Serializable;

public class PreferencesSKU implements Serializable
{
	private static final long serialVersionUID = 2L;

	public String sku;
	public String name;
	public String model;
	public String brand;
	
	
}
