// Stand-in for the dependency-injection preconditions helper (renamed j5.b_2).
package j5;

public final class b_2 {

    private b_2() {
    }

    /**
     * Returns the reference, or throws NullPointerException with the message when it is null.
     */
    public static <T> T c(T reference, String message) {
        if (reference == null) {
            throw new NullPointerException(message);
        }
        return reference;
    }
}
