/*
 * Serializable record stored in PreferencesFixture.displayds. Alongside code, MAC, tag, name,
 * model and manufacturer, it holds its own id plus a separate int displayid.
 */
package net.pelrevex.display4.data;

import java.io.Serializable;

public class PreferencesDisplayDS implements Serializable {

    private static final long serialVersionUID = 1L;

    public int id;

    public String code;

    public String mac;

    public String tag;

    public String name;

    public String model;

    public String manufacturer;

    public int displayid;

}
