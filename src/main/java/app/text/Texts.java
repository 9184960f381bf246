/*
 * A small helper that starts a StringBuilder holding the given text.
 */
package app.text;

public final class Texts {

    public static StringBuilder builder(String start) {
        return new StringBuilder(start);
    }
}
