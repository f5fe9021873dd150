/*
 * Declares a value readable both as a String and as bytes.
 */
package app.serial;

public interface BinaryValue {
    String getValue();
    byte[] toBytes();
}
