package unnamed;

// Stand-in for Flutter's MethodCall: `a` is the method, `a()` the arguments.
public final class mi {
    public final String a;
    private final Object arguments;

    public mi(String method, Object arguments) {
        a = method;
        this.arguments = arguments;
    }

    public Object a() {
        return arguments;
    }
}
