/*
 * Serializable sensor pad record linking an id to fixture and display ids and two SCID strings.
 */
package net.pelrevex.display4.data;

import java.io.Serializable;

public class PreferencesSensorPad implements Serializable
{
	private static final long serialVersionUID = 1L;

	public int id;
	public int fixtureID;
	public int displayID;
	public String SCID;
	public String ctlSCID;
}
