package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

// Stand-in for Flutter's binary messenger. It also holds the Dart side's end: Dart sends calls with a
// reply and receives what Android sends. Messages are plain objects, with no codec.
public final class yh {
    private final Map<String, MessageHandler> handlers = new HashMap<>();
    private final Map<String, Consumer<Object>> receivers = new HashMap<>();

    public void h(String channel, MessageHandler handler) {
        handlers.put(channel, handler);
    }

    public void send(String channel, Object message) {
        Consumer<Object> receiver = receivers.get(channel);
        if (receiver != null) {
            receiver.accept(message);
        }
    }

    // Dart's side.
    public void sendFromDart(String channel, Object message, ni reply) {
        // A channel with no handler throws here, where Flutter answers empty.
        handlers.get(channel).onMessage(message, reply);
    }

    public void receiveInDart(String channel, Consumer<Object> receiver) {
        receivers.put(channel, receiver);
    }
}
