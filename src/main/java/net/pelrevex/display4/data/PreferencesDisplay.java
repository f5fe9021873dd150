/*
 * Serializable record of one display, stored in PreferencesFixture.displays. It has public fields
 * only, and type is held as a byte in the range -128 to 127.
 */
package net.pelrevex.display4.data;

import java.io.Serializable;

public class PreferencesDisplay implements Serializable {

    private static final long serialVersionUID = 1L;

    public int id;

    public String code;

    public String mac;

    public String tag;

    public String name;

    public byte type;

    public String model;

    public String modelname;

    public String manufacturer;

    public String sku;

}
