/*
 * Serializable pair of fixture and display strings, held by PreferencesLocation.qr.
 */
package net.pelrevex.display4.data;

import java.io.Serializable;

public class PreferencesQR implements Serializable {

    private static final long serialVersionUID = 1L;

    public String fixture;

    public String display;
}
