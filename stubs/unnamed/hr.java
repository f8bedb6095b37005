package unnamed;

// Stand-in for Kotlin's text functions: `H` is isBlank.
public final class hr {
    /**
     * Uses Java's isWhitespace, so a no-break space counts as text, unlike Kotlin's isBlank.
     */
    public static boolean H(CharSequence text) {
        return text.chars().allMatch(Character::isWhitespace);
    }
}
