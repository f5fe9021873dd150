/*
 * Read-only holder of one media item's ID and its downloaded, failed and ready flags, each read
 * through a synchronized getter. The class never writes these fields itself, so values other than
 * the defaults only arrive through deserialization.
 */
package net.pelrevex.display4.data;

import java.io.Serializable;

public class CampaignMediaPreferences implements Serializable {

    private transient boolean dirty = false;

    private final static long serialVersionUID = 3L;

    /**
     * 0xFFFFFFFF is the int -1.
     */
    private int ID = 0xFFFFFFFF;

    private volatile boolean downloaded = false;
    private volatile boolean failed = false;
    private volatile boolean ready = false;

    public CampaignMediaPreferences() {

    }

    public final synchronized boolean getDownloaded() {
        return downloaded;
    }

    public final synchronized boolean getFailed() {
        return failed;
    }

    public final synchronized int getID() {
        return ID;
    }

    public final synchronized boolean getReady() {
        return ready;
    }

}
