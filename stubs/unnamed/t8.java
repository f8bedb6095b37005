package unnamed;

// Stand-in for the sink that Flutter's EventChannel hands out: it sends only while it is the active one.
public final class t8 implements s8 {
    private final f1 handler;

    public t8(f1 handler) {
        this.handler = handler;
    }

    public void a(Object event) {
        if (handler.g.get() == this) {
            handler.h.a.send(handler.h.b, event);
        }
    }
}
