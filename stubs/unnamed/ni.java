package unnamed;

// Stand-in for the result that Flutter's MethodChannel hands a handler: Dart's side implements it.
public abstract class ni implements pi {
}
