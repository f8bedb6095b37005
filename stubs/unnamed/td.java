package unnamed;

// Stand-in for Kotlin's Function1.
public interface td {
    Object invoke(Object value);
}
