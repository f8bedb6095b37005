package unnamed;

// Stand-in for Flutter's EventChannel.StreamHandler.
public interface u8 {
    void onListen(Object arguments, s8 sink);

    void onCancel(Object arguments);
}
