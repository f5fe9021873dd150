/*
 * Checked exception that carries only a message.
 */
package net.pelrevex.display4.core;

public class TLVException extends Exception {
    private static final long serialVersionUID = 1L;

    public TLVException(String message) {
        super(message);
    }
}
