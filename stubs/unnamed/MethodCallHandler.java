package unnamed;

// Stand-in for Flutter's MethodChannel.MethodCallHandler.
public interface MethodCallHandler {
    void onMethodCall(mi call, ni result);
}
