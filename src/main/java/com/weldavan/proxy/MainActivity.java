/*
 * Routes Flutter method-channel calls to the VPN service and the native core, runs Android's VPN
 * consent and local-network permission flows, and sends service status to an event sink. A connect
 * call stores its config and result in pendingConfig and pendingResult. It then either launches at
 * once or waits for onActivityResult. failPending or launchVpn always clears both fields. Core
 * queries run on MihomoRuntime's single worker thread, and their replies are posted back to the
 * main thread. onDestroy answers any outstanding call and detaches the status listener.
 */
package com.weldavan.proxy;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;

import com.weldavan.mihomo.Mihomo;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import unnamed.cb;
import unnamed.cg;
import unnamed.f1;
import unnamed.g3;
import unnamed.hr;
import unnamed.ia;
import unnamed.jb;
import unnamed.jt;
import unnamed.k0;
import unnamed.mi;
import unnamed.ni;
import unnamed.o7;
import unnamed.pi;
import unnamed.s8;
import unnamed.t8;
import unnamed.td;
import unnamed.u8;
import unnamed.v8;
import unnamed.yh;

public final class MainActivity extends cb {
    public static final Companion Companion = new Companion(null);

    /**
     * Runs on every status change from the service and forwards the status only while a sink is
     * attached.
     */
    private final td listener = status -> {
        s8 sink = this.eventSink;
        if (sink != null) {
            ((t8) sink).a(status);
        }
        return jt.a;
    };
    /**
     * The request codes tell onActivityResult and onRequestPermissionsResult apart.
     */
    private static final int VPN_REQUEST = 3870;
    private static final int LAN_REQUEST = 3871;
    private static final String LAN_PERMISSION = "android.permission.ACCESS_LOCAL_NETWORK";

    /**
     * Non-null while a connect waits for authorization, so a second connect is answered with BUSY.
     */
    private pi pendingResult;
    /**
     * Holds the single outstanding requestLanAccess call until the permission result arrives.
     */
    private pi lanResult;
    private String pendingConfig;
    private s8 eventSink;

    @Override
    public void configureFlutterEngine(jb flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        yh messenger = flutterEngine.c.j;

        new v8(messenger, "com.haxon.vpnApp/method").b(new cg(this));

        v8 statusChannel = new v8(messenger);
        u8 streamHandler = new u8() {
            @Override
            public void onListen(Object arguments, s8 sink) {
                // Sends the current status as soon as a sink subscribes, so it need not wait for
                // the next change.
                eventSink = sink;
                MihomoVpnService.Companion companion = MihomoVpnService.Companion;
                companion.setStatusListener(listener);
                if (sink != null) {
                    ((t8) sink).a(companion.getStatus());
                }
            }

            @Override
            public void onCancel(Object arguments) {
                eventSink = null;
                MihomoVpnService.Companion companion = MihomoVpnService.Companion;
                // Clears the listener only if it is still this activity's, leaving any
                // later-installed listener in place.
                if (companion.getStatusListener() == listener) {
                    companion.setStatusListener(null);
                }
            }
        };
        f1 handler = new f1();
        handler.h = statusChannel;
        handler.g = new AtomicReference<>(null);
        handler.f = streamHandler;
        statusChannel.a.h(statusChannel.b, handler);
    }

    // Entry points invoked by the generated method-channel and reply callbacks.
    public static void d(MainActivity activity, mi call, ni result) {
        handleMethodCall(activity, call, result);
    }

    public static void b(pi result, Object value) {
        replySuccess(result, value);
    }

    public static void c(pi result, Exception error) {
        replyError(result, error);
    }

    private static void handleMethodCall(MainActivity activity, mi call, pi result) {
        switch (call.a) {
            case "status":
                result.c(MihomoVpnService.Companion.getStatus());
                return;
            case "disconnect": {
                // Any pending connect gets an answer before the stop intent is sent.
                activity.failPending("VPN connection cancelled");
                try {
                    Intent intent = new Intent(activity, MihomoVpnService.class);
                    intent.setAction("com.weldavan.proxy.MIHOMO_STOP");

                    activity.startService(intent);
                    result.c(null);
                } catch (Exception e) {
                    result.b("VPN", e.getMessage(), null);
                }
                break;
            }
            case "connect": {
                String config = (String) call.a();
                // The busy check comes before validation, so a valid config still gets BUSY while
                // another request is pending.
                if (activity.pendingResult != null) {
                    result.b("BUSY",
                            "VPN authorization is already pending", null);
                    return;
                }
                // The limit is 0x40000 = 262144 bytes of encoded text, so a 300000-byte config is
                // rejected here.
                if (config == null || hr.H(config) || config.getBytes(g3.a).length > 0x40000) {
                    result.b("CONFIG","VPN configuration is empty or exceeds 256 KiB", null);
                    return;
                }
                // Both fields are set before prepare because launchVpn reads them, either now or
                // from onActivityResult.
                activity.pendingConfig = config;
                activity.pendingResult = result;
                try {
                    Intent intent = VpnService.prepare(activity);
                    // A null intent means consent already exists. Otherwise the system dialog
                    // returns through onActivityResult with VPN_REQUEST.
                    if (intent == null) {
                        activity.launchVpn();
                    } else {
                        activity.startActivityForResult(intent, VPN_REQUEST);
                    }
                }catch (Exception e){
                    String message = e.getMessage();
                    activity.failPending(message == null ? "VPN authorization failed" : message);
                }
                break;
            }
            case "readLogs":
            case "coreVersion":
            case "validateConfig":
            case "clearLogs": {
                // The path is resolved on the main thread. Only the core calls run on the worker.
                File homeDir = ia.F(activity.getFilesDir());
                String absolutePath = homeDir.getAbsolutePath();
                String argument = (String) call.a();
                // A missing argument becomes an empty string, so validateConfig never receives
                // null.
                if (argument == null){
                    argument = "";
                }
                String config = argument;
                // Because the worker is single-threaded, core calls run one at a time in the order
                // they were submitted.
                MihomoRuntime.INSTANCE.getWorker().execute(() -> runOnWorker(absolutePath, call, config, result));
                break;
            }
            case "requestLanAccess":
                // Below API level 37, or once the permission is granted, the call answers true
                // without prompting.
                if (Build.VERSION.SDK_INT < 37
                        || activity.checkSelfPermission(LAN_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
                    result.c(true);
                    break;
                }

                if (activity.lanResult != null) {
                    result.b("BUSY",
                            "Permission request is already pending", null);
                    return;
                }

                activity.lanResult = result;
                activity.requestPermissions(new String[]{LAN_PERMISSION}, LAN_REQUEST);
                break;
            default:
                result.a();
                return;
        }
    }

    private static void runOnWorker(
            String absolutePath,mi call,String config,pi result) {
        try {
            // initialize runs before every operation, so each call works without any earlier setup
            // call.
            Mihomo.initialize(absolutePath);
            String reply = null;

            switch (call.a){
                case "readLogs":
                    reply = Mihomo.readLogs();
                    break;
                case "coreVersion":
                    reply = Mihomo.version();
                    break;
                case "clearLogs":
                    Mihomo.clearLogs();
                    break;
                // Only validateConfig reaches this branch. The reply is null when the config
                // passes and the exception message when it fails.
                default:
                    try {
                        Mihomo.validateConfig(config);
                    }catch (Exception e){
                        reply = e.getMessage();
                    }
            }
            String finalReply = reply;
            MihomoRuntime.INSTANCE.getMain().post(() -> replySuccess(result, finalReply));

        } catch (Exception error) {
            // Failures outside validation, such as from initialize, are reported with code CORE.
            MihomoRuntime.INSTANCE.getMain().post(() -> replyError(result, error));
        }
    }

    private static void replyError(pi result, Exception error) {
        result.b("CORE", error.getMessage(), null);
    }

    private static void replySuccess(pi result,Object value) {
        result.c(value);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LAN_REQUEST) {
            pi result = this.lanResult;
            if (result != null) {
                // An empty grant array, as when the request is interrupted, counts as not granted.
                result.c(grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            }
            // Cleared in every case, so a later request is not refused as BUSY.
            this.lanResult = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == VPN_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                launchVpn();
            } else {
                failPending("VPN authorization was denied");
            }
        }
    }

    /**
     * The result is answered at most once, and the config is dropped even when no result is
     * pending.
     */
    private void failPending(String message) {
        pi result = this.pendingResult;
        if (result != null) {
            result.b("VPN_PERMISSION", message, null);
        }
        this.pendingResult = null;
        this.pendingConfig = null;
    }

    @Override
    public void onDestroy() {
        // Each outstanding call gets an answer before the activity goes away.
        failPending("Activity closed during VPN authorization");
        pi result = this.lanResult;
        if (result != null) {
            result.b("CANCELLED","Activity closed", null);
        }

        this.lanResult = null;
        this.eventSink = null;
        MihomoVpnService.Companion companion = MihomoVpnService.Companion;
        if (companion.getStatusListener() == listener) {
            companion.setStatusListener(null);
        }
        super.onDestroy();
    }

    private void launchVpn() {
        String config = this.pendingConfig;
        // Config is null when failPending already ran, so a late launch does nothing.
        if (config == null) {
            return;
        }
        try {
            Intent intent = new Intent(this, MihomoVpnService.class);
            intent.setAction("com.weldavan.proxy.MIHOMO_START");
            intent.putExtra("config", config);

            if (Build.VERSION.SDK_INT >= 26) {
                // On API 26 and above the intent goes through k0.z instead of startService.
                k0.z(this, intent);
            } else {
                this.startService(intent);
            }
            pi result = this.pendingResult;
            if (result != null) {
                // The connect call is answered once the start intent is sent, not when the tunnel
                // is up.
                result.c(null);
            }
            this.pendingResult = null;
            this.pendingConfig = null;
        } catch (Exception error) {
            String message = error.getMessage();
            failPending(message == null ? "Unable to start VPN" : message);
        }
    }

    /**
     * The constructor that takes an o7 ignores its argument.
     */
    public static final class Companion {
        public Companion(o7 marker) {
            this();
        }

        private Companion() {
        }
    }
}
