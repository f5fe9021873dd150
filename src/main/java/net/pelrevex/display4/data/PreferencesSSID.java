package net.pelrevex.display4.data;

import java.io.Serializable;
import java.util.Objects;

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
	 * Equality uses SSID, IP and GW only; time and broadcastTime are ignored. hashCode uses the
	 * same three fields, so hash-based collections treat equal entries as duplicates.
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
		return Objects.equals(other.SSID, this.SSID) && other.IP == this.IP && other.GW == this.GW;
	}

	@Override
	public int hashCode() {
		return Objects.hash(SSID, IP, GW);
	}
}
