package unnamed;

import android.app.Activity;
import android.os.Bundle;

// Stand-in for Flutter's FlutterActivity: makes the engine and lets the subclass configure it.
public class cb extends Activity {
    private jb engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new jb();
        configureFlutterEngine(engine);
    }

    public void configureFlutterEngine(jb flutterEngine) {
    }

    public jb getFlutterEngine() {
        return engine;
    }
}
