package unnamed;

// Stand-in for Flutter's EventChannel.EventSink.
public interface s8 {
}
