/*
 * Serializable record pairing an int id with a name string.
 */
package net.pelrevex.display4.data;

import java.io.Serializable;

public class PreferencesLogFile implements Serializable {

    private static final long serialVersionUID = 1L;

    public int id;

    public String name;

}
