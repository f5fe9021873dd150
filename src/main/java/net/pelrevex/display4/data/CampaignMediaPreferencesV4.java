/*
 * Per-media status record: an ID, a name and seven boolean flags (downloaded, failed, ready, idle,
 * lifted, touched, skipped), each read and written through synchronized accessors. Every setter
 * records a change by calling markDirty, and the dirty flag stays set until clearDirty is called,
 * so a caller can tell whether anything changed since it last cleared the flag. The flags and name
 * are also volatile.
 */
package net.pelrevex.display4.data;

import java.io.Serializable;

public class CampaignMediaPreferencesV4 implements Serializable {

    /**
     * Transient, so it is not written to the stream, and a deserialized instance starts with it
     * false whatever its state was when saved.
     */
    private transient boolean dirty;

    /**
     * Saved streams carry this value, so changing it makes previously saved streams of this class
     * fail to deserialize.
     */
    private final static long serialVersionUID = 4L;

    private int ID; // ID of Media

    private volatile boolean downloaded;
    private volatile boolean failed;
    private volatile boolean ready;
    private volatile boolean idle;
    private volatile boolean lifted;
    private volatile boolean touched;
    private volatile boolean skipped;
    private volatile String name = "";

    /**
     * skipped is not set here and keeps the default false; name gets "" from its field
     * initializer.
     */
    public CampaignMediaPreferencesV4() {
        dirty = false;
        // 0xFFFFFFFF is the int -1.
        ID = 0xFFFFFFFF;
        downloaded = false;
        failed = false;
        ready = false;
        idle = false;
        lifted = false;
        touched = false;
    }

    /**
     * Not synchronized itself; it is only called from the synchronized setters, which already hold
     * this object's lock.
     */
    private void markDirty() {
        this.dirty = true;
    }

    public final synchronized boolean isDirty() {
        return this.dirty;
    }

    public final synchronized boolean getDownloaded() {
        return this.downloaded;
    }

    public final synchronized boolean getFailed() {
        return this.failed;
    }

    public final synchronized int getID() {
        return this.ID;
    }

    public final synchronized boolean getIdle() {
        return this.idle;
    }

    public final synchronized boolean getLifted() {
        return this.lifted;
    }

    public final synchronized boolean getReady() {
        return this.ready;
    }

    public final synchronized boolean getTouched() {
        return this.touched;
    }

    public final synchronized boolean isSkipped() {
        return this.skipped;
    }

    /**
     * Entries stored before the name existed read back null here, so they give "".
     */
    public final synchronized String getName() {
        return this.name != null ? this.name : "";
    }

    public final synchronized void clearDirty() {
        this.dirty = false;
    }

    /**
     * Every setter marks the record dirty, even when the new value equals the old one.
     */
    public final synchronized void setDownloaded(final boolean state) {
        this.downloaded = state;
        markDirty();
    }

    public final synchronized void setFailed(boolean state) {
        this.failed = state;
        markDirty();
    }

    public final synchronized void setID(int newID) {
        this.ID = newID;
        markDirty();
    }

    public final synchronized void setIdle(boolean state) {
        this.idle = state;
        markDirty();
    }

    public final synchronized void setLifted(boolean state) {
        this.lifted = state;
        markDirty();
    }

    public final synchronized void setReady(boolean state) {
        this.ready = state;
        markDirty();
    }

    public final synchronized void setTouched(boolean state) {
        this.touched = state;
        markDirty();
    }

    public final synchronized void setSkipped(boolean state) {
        this.skipped = state;
        markDirty();
    }

    /**
     * Accepts null; getName then returns "" instead.
     */
    public final synchronized void setName(String name) {
        this.name = name;
        markDirty();
    }

    @Override
    public String toString() {
        return "CampaignMediaPreferencesV4{" +
                "dirty=" + dirty +
                ", ID=" + ID +
                ", downloaded=" + downloaded +
                ", failed=" + failed +
                ", ready=" + ready +
                ", idle=" + idle +
                ", lifted=" + lifted +
                ", touched=" + touched +
                '}';
    }
}
