/*
 * Forwards each method call and its result, together with the activity given at construction, to
 * MainActivity's static d.
 */
package unnamed;

import com.weldavan.proxy.MainActivity;

// The method-channel handler that MainActivity registers.
public final class cg implements MethodCallHandler {
    private final MainActivity a;

    public cg(MainActivity activity) {
        this.a = activity;
    }

    @Override
    public void onMethodCall(mi call, ni result) {
        MainActivity.d(a, call, result);
    }
}
