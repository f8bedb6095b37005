package unnamed;

// Stand-in for Kotlin's DefaultConstructorMarker.
public final class o7 {
}
