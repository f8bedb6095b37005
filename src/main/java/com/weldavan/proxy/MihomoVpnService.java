/*
 * Runs the proxy core inside an Android VPN service: a start intent writes the YAML config into
 * the core's home directory, opens a tun interface and hands its fd to the core on a shared worker
 * thread. A stop intent, a revoked VPN or any failure closes the tunnel, leaves the foreground and
 * stops the service. Status is a static map of state and error, replaced on each change and pushed
 * to one static listener, so UI code can read or observe it with no service instance at hand. A
 * generation counter in MihomoRuntime tags each start, and results posted back from the worker
 * apply only if no later start or stop has bumped it.
 */
package com.weldavan.proxy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.weldavan.mihomo.Mihomo;
import com.weldavan.mihomo.Platform;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import unnamed.ia;
import unnamed.o7;
import unnamed.td;

public final class MihomoVpnService extends VpnService implements Platform {
    public static final Companion Companion = new Companion(null);
    private static final String CHANNEL = "mihomo";

    private static Map<String, Object> status;
    private static td statusListener;

    static {
        // Status holds a disconnected map with a null error before any service runs, so getStatus
        // is never null.
        setStatus("disconnected", null);
    }

    private ParcelFileDescriptor tunnel;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if ("com.weldavan.proxy.MIHOMO_START".equals(action)) {
            start(intent.getStringExtra("config"));
        } else if ("com.weldavan.proxy.MIHOMO_STOP".equals(action)) {
            stop();
        }
        // The system will not recreate a killed service with a null intent, so a lost tunnel stays
        // down until a new start intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        stop();
    }

    private void start(String config) {
        // Taken before any work so that this start's worker callbacks can tell whether a later
        // start or stop has come after them.
        long generation = MihomoRuntime.INSTANCE.getGeneration().incrementAndGet();
        try {
            goForeground();
            setStatus("connecting", null);
            File home = ia.F(getFilesDir());
            File file = new File(home, "config.yaml");
            // A missing config extra makes getBytes throw NullPointerException, which the catch
            // below reports through fail.
            Files.write(file.toPath(), config.getBytes(StandardCharsets.UTF_8));
            tunnel = new Builder()
                    .setSession("Mihomo")
                    .addAddress(InetAddress.getByName("172.19.0.1"), 30)
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                    .establish();
            // establish gives null when the app has not been prepared for VPN, so that case
            // becomes an ordinary failure.
            if (tunnel == null) {
                throw new IOException("VPN tunnel could not be established");
            }
            // The raw fd is captured here; the core keeps using it even after shutDown nulls the
            // tunnel field.
            int fd = tunnel.getFd();
            MihomoRuntime.INSTANCE.getWorker().execute(() -> {
                try {
                    Mihomo.initialize(home.getAbsolutePath());
                    Mihomo.start(file.getAbsolutePath(), fd, this);
                    // Example: this start holds generation 5 and a stop bumps it to 6 before the
                    // core returns, so "connected" is dropped and the stop's "disconnected"
                    // stands.
                    onMain(generation, () -> setStatus("connected", null));
                } catch (Exception e) {
                    onMain(generation, () -> fail(e));
                }
            });
        } catch (Exception e) {
            // Failures before the worker, such as writing the config or establishing the tunnel,
            // reach fail directly on this thread with no generation check.
            fail(e);
        }
    }

    private void stop() {
        // A new generation drops the results of any start still on the worker, so the stop wins.
        MihomoRuntime.INSTANCE.getGeneration().incrementAndGet();
        // The core's stop goes through the worker like its start, while the tunnel is closed at
        // once.
        MihomoRuntime.INSTANCE.getWorker().execute(Mihomo::stop);
        shutDown();
        setStatus("disconnected", null);
    }

    private void fail(Exception error) {
        shutDown();
        String message = error.getMessage();
        // A NullPointerException with no message, for example, is reported as
        // "java.lang.NullPointerException".
        setStatus("disconnected", message == null ? error.toString() : message);
    }

    /**
     * Posts the action to the main thread and runs it only if the generation there still equals
     * the one this start took.
     */
    private void onMain(long generation, Runnable action) {
        MihomoRuntime.INSTANCE.getMain().post(() -> {
            if (generation == MihomoRuntime.INSTANCE.getGeneration().get()) {
                action.run();
            }
        });
    }

    private void goForeground() {
        Notification.Builder builder;
        // From API 26 a notification needs a channel; creating one whose id already exists does
        // not add a second.
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, "VPN", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        startForeground(1, builder.setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle("VPN is on")
                .build());
    }

    private void shutDown() {
        try {
            if (tunnel != null) {
                tunnel.close();
            }
        } catch (IOException ignored) {
            // Already closed.
        }
        // Nulling the field makes a second shutDown skip the close; after stopSelf a later start
        // intent creates a new service instance.
        tunnel = null;
        stopForeground(true);
        stopSelf();
    }

    // Runs on the main thread, so the listener gets each change there.
    private static void setStatus(String state, String error) {
        // A new map on each change, rather than editing the old one, leaves a map already handed
        // out by getStatus or to the listener as it was.
        status = new HashMap<>();
        status.put("state", state);
        status.put("error", error);
        // Read once into a local so a listener cleared between the null check and the call cannot
        // cause a NullPointerException.
        td listener = statusListener;
        if (listener != null) {
            listener.invoke(status);
        }
    }

    public static final class Companion {
        /**
         * The marker argument is ignored; this only delegates to the private constructor.
         */
        public Companion(o7 marker) {
            this();
        }

        private Companion() {
        }

        public Map<String, Object> getStatus() {
            return status;
        }

        public td getStatusListener() {
            return statusListener;
        }

        public void setStatusListener(td listener) {
            statusListener = listener;
        }
    }
}
