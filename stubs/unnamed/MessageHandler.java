package unnamed;

// Stand-in for Flutter's BinaryMessageHandler.
public interface MessageHandler {
    void onMessage(Object message, ni reply);
}
