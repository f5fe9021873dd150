package net.pelrevex.display4.data;

import java.io.Serializable;

public class PreferencesSSID implements Serializable  {

	/**
	 * Version 2; stored instances must match this version to deserialize.
	 */
	private static final long serialVersionUID = 2L;
    
    public String SSID;
    public int IP;
    public int GW;
    public long time;
    public long broadcastTime;

	/**
	 * Equality uses SSID, IP and GW only; time and broadcastTime are ignored. hashCode is not
	 * overridden, so hash-based collections will not treat equal entries as duplicates.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null) {
			return false;
		}
		if (!(o instanceof PreferencesSSID)) {
			return false;
		}
		PreferencesSSID other = (PreferencesSSID) o;
		// Throws NullPointerException if the other object's SSID is null.
		return other.SSID.equals(this.SSID) && other.IP == this.IP && other.GW == this.GW;
	}
}
