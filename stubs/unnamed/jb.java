package unnamed;

// Stand-in for Flutter's FlutterEngine: `c` is its Dart executor, whose `j` is the binary messenger.
public final class jb {
    public final DartExecutor c = new DartExecutor();

    public static final class DartExecutor {
        public final yh j = new yh();
    }
}
