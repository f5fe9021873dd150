package app.device;

/**
 * What a peer reports about itself in its discovery records (clock, battery, build, Wi-Fi);
 * DeviceLink.onPacket fills the fields, each named after its record type where the sender's
 * meaning is not plain.
 */
public class PeerStatus {
    /** 0x200C, the peer's clock in ms (or the larger clock value read over TCP). */
    public volatile long timestamp = 0;
    /** 0x2010, the peer's uptime in ms. */
    public volatile long tag2010 = 0;
    public volatile int tag2004 = 0;
    public volatile int tag2005 = 0;
    public volatile boolean tag2006 = false;
    public volatile int tag2007 = 0;
    public volatile int tag2008 = 0;
    public volatile int tag2009 = 0;
    public volatile int tag200A = 0;
    public volatile String tag200B = "";
    public volatile String model = "";
    public volatile String tag200F = "";
    public volatile String serialNumber = "";
    public volatile String tag2012 = "";
    public volatile String tag2013 = "";
    public volatile String tag2014 = "";
    public volatile String tag2015 = "";
    public volatile String tag2016 = "";
    public volatile int tag204C = 0;
}
