package unnamed;

// Stand-in for Kotlin's Unit.
public final class jt {
    public static final jt a = new jt();
}
