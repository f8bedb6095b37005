package unnamed;

// Stand-in for Flutter's MethodChannel; the one-argument form is the status event channel.
public final class v8 {
    public final yh a;
    public final String b;

    public v8(yh messenger, String name) {
        a = messenger;
        b = name;
    }

    public v8(yh messenger) {
        this(messenger, "com.haxon.vpnApp/status");
    }

    public void b(MethodCallHandler handler) {
        a.h(b, (message, reply) -> handler.onMethodCall((mi) message, reply));
    }
}
