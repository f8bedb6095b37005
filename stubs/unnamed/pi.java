package unnamed;

// Stand-in for Flutter's MethodChannel.Result.
public interface pi {
    void a();

    void b(String code, String message, Object details);

    void c(Object value);
}
