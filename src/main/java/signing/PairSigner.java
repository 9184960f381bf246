package signing;

/**
 * Joins the two values of a signed request into the one text that is signed.
 */
public final class PairSigner {

    public static String combine(String first, String second) {
        return first + second;
    }
}
