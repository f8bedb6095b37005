package unnamed;

import java.util.concurrent.atomic.AtomicReference;

// Stand-in for Flutter's EventChannel stream-request handler: answers Dart's listen and cancel.
public final class f1 implements MessageHandler {
    public v8 h;
    public AtomicReference<s8> g;
    public u8 f;

    /**
     * Unlike Flutter, which cancels the old stream before a new listen and answers a cancel with
     * no active stream with an error, this stub just sets the sink and replies null every time.
     */
    @Override
    public void onMessage(Object message, ni reply) {
        mi call = (mi) message;
        if (call.a.equals("listen")) {
            t8 sink = new t8(this);
            g.set(sink);
            f.onListen(call.a(), sink);
        } else {
            g.set(null);
            f.onCancel(call.a());
        }
        reply.c(null);
    }
}
