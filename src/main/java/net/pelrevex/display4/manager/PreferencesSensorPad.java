/*
 * Serializable sensor pad record: id, fixture and display ids, and two SCID strings.
 */
package net.pelrevex.display4.manager;

import java.io.Serializable;

public class PreferencesSensorPad implements Serializable
{
	public int id;
	public int fixtureID;
	public int displayID;
	public String SCID;
	public String ctlSCID;
}
