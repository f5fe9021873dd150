package app.device;

/**
 * Extra details a peer reports in the 0x2200..0x2212 records; DeviceLink.onPacket fills the
 * fields, each named after its record type where the meaning is not known.
 */
public class DeviceInfo {
    public volatile String tag2200 = "";
    /** 0x2201, three version bytes shown as "a.b.c". */
    public volatile String version = "";
    public volatile String tag2202 = "";
    public volatile double tag2203 = 0;
    public volatile String tag2204 = "";
    public volatile String tag2205 = "";
    public volatile byte tag2206 = 0;
    public volatile byte tag2209 = 0;
    public volatile float tag220A = 0;
    public volatile double tag220B = 0;
    public volatile double tag220C = 0;
    public volatile double tag220D = 0;
    public volatile double tag220E = 0;
    public volatile double tag220F = 0;
    public volatile double tag2210 = 0;
    public volatile double tag2211 = 0;
    public volatile String tag2212 = "";
}
