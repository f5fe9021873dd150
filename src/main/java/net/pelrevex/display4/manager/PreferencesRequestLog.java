/*
 * Serializable request log entry with id, status, count, filename and mac; status and count start
 * at 0.
 */
package net.pelrevex.display4.manager;

import java.io.Serializable;

public class PreferencesRequestLog implements Serializable
{
	public int id;
	public int status;
	public int count;
	public String filename;
	public String mac;
	
	
	public PreferencesRequestLog()
	{
		status = 0;
		count = 0;
	}
	
}
