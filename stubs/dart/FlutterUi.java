package dart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.weldavan.proxy.MainActivity;
import com.weldavan.proxy.MihomoRuntime;
import com.weldavan.proxy.MihomoVpnService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import unnamed.mi;
import unnamed.ni;
import unnamed.yh;

// Stand-in for the Flutter UI's Dart side, shared by the console and the tests. It also plays
// Android's part where the app asks for it: VPN consent, the service's intents, the main looper.
public final class FlutterUi {
    public static final String METHOD = "com.haxon.vpnApp/method";
    public static final String STATUS = "com.haxon.vpnApp/status";

    public final ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class).setup();
    public final MainActivity activity = controller.get();
    private ServiceController<MihomoVpnService> service;
    private int startId;

    public FlutterUi(Consumer<Object> statusEvents) {
        messenger().receiveInDart(STATUS, statusEvents);
    }

    private yh messenger() {
        return activity.getFlutterEngine().c.j;
    }

    public Reply call(String method, Object argument) {
        return send(METHOD, method, argument, reply -> { });
    }

    public Reply stream(String method) {
        return send(STATUS, method, null, reply -> { });
    }

    public Reply send(String channel, String method, Object argument, Consumer<Reply> onReply) {
        Reply reply = new Reply(onReply);
        // Unlike Flutter, the call reaches the handler directly with no codec, and settle() runs
        // queued work before this returns.
        messenger().sendFromDart(channel, new mi(method, argument), reply);
        settle();
        return reply;
    }

    // Answers VPN consent as the system dialog would.
    public void consent(boolean allow) {
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(asked, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        settle();
    }

    // Runs the worker's and the main thread's work and delivers service intents until none is left.
    public void settle() {
        Intent intent;
        do {
            try {
                MihomoRuntime.INSTANCE.getWorker().submit(() -> null).get();
            } catch (InterruptedException | ExecutionException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(activity.getApplication()).getNextStartedService();
            if (intent != null) {
                // A running service gets the intent; a stopped one is started anew.
                if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                    service = Robolectric.buildService(MihomoVpnService.class, intent).create();
                }
                service.withIntent(intent).startCommand(0, ++startId);
            }
        } while (intent != null);
    }

    // A reply as Dart gets it; `text` is null until it arrives.
    public static final class Reply extends ni {
        private final Consumer<Reply> onReply;
        public Object value;
        public String text;

        Reply(Consumer<Reply> onReply) {
            this.onReply = onReply;
        }

        @Override
        public void a() {
            reply(null, "not implemented");
        }

        @Override
        public void b(String code, String message, Object details) {
            reply(null, "error " + code + ": " + message);
        }

        @Override
        public void c(Object value) {
            reply(value, String.valueOf(value));
        }

        private void reply(Object value, String text) {
            this.value = value;
            this.text = text;
            onReply.accept(this);
        }
    }
}
