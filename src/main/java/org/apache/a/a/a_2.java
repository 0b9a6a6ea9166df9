package org.apache.a.a;

/**
 * Argument check used by the hash builder.
 */
public class a_2 {

    /**
     * Throws IllegalArgumentException with the message when the expression is false.
     */
    public static void a(boolean expression, String message) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }
}
