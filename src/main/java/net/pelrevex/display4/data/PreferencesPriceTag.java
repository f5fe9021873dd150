/*
 * Serializable record of five volatile public fields. Each single read or write, including one of
 * the long ver, is atomic and visible across threads, but updates to several fields together are
 * not.
 */
package net.pelrevex.display4.data;

import java.io.Serializable;

public class PreferencesPriceTag implements Serializable {

    private static final long serialVersionUID = 2L;

    public volatile String callback;

    public volatile String url;

    public volatile String data;

    public volatile long ver;

    public volatile boolean notify;
}
