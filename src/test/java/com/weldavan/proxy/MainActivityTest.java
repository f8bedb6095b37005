/*
 * Drives MainActivity through FlutterUi under Robolectric; each call settles the worker, the main
 * looper and any service intents, so its reply and any status change have arrived when it returns.
 * Status states pushed to the Dart side collect in states in order. The tests cover the launch
 * theme and unknown methods, the LAN permission flow by SDK level, core calls and their errors, a
 * full connect and disconnect over a real tunnel fd, the ways connect is refused, and when the
 * status listener is kept or cleared.
 */
package com.weldavan.proxy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.util.TypedValue;

import dart.FlutterUi;
import dart.FlutterUi.Reply;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unnamed.td;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final List<Object> states = new ArrayList<>();
    private FlutterUi ui;

    @Before
    public void setUp() {
        // Keeps only the "state" entry of each status map the stream sends.
        ui = new FlutterUi(status -> states.add(((Map<?, ?>) status).get("state")));
        // The service's state is static and outlives a test.
        ui.call("disconnect", null);
        MihomoVpnService.Companion.setStatusListener(null);
    }

    @Test
    public void startsWithLaunchTheme() {
        TypedValue background = new TypedValue();
        ui.activity.getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
        assertEquals(R.drawable.launch_background, background.resourceId);
        assertEquals("not implemented", ui.call("unknown", null).text);
    }

    @Test
    public void lanAccessIsAskedFromSdk37() {
        // Below SDK 37 the request answers true at once, with no permission prompt.
        assertEquals(true, ui.call("requestLanAccess", null).value);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 37);
        Reply first = ui.call("requestLanAccess", null);
        // While the first request waits on the permission dialog, another is refused as BUSY.
        assertTrue(ui.call("requestLanAccess", null).text.startsWith("error BUSY"));
        String[] asked = shadowOf(ui.activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{"android.permission.ACCESS_LOCAL_NETWORK"}, asked);
        ui.activity.onRequestPermissionsResult(3871, asked, new int[]{0});
        assertEquals(true, first.value);
        Reply second = ui.call("requestLanAccess", null);
        // An empty grant array, as when the dialog is dismissed, is read as refused; grant 0 above
        // is PERMISSION_GRANTED.
        ui.activity.onRequestPermissionsResult(3871, asked, new int[0]);
        assertEquals(false, second.value);
    }

    @Test
    public void coreCalls() {
        assertTrue(ui.call("coreVersion", null).text.contains("stand-in"));
        assertEquals("null", ui.call("validateConfig", "mode: rule\n").text);
        assertTrue(ui.call("validateConfig", "a: [1").text.contains("expected ',' or ']'"));
        assertEquals("config is not a YAML mapping", ui.call("validateConfig", null).text);
        assertEquals("null", ui.call("clearLogs", null).text);
        assertEquals("", ui.call("readLogs", null).text);
    }

    @Test
    public void coreFailureIsReportedAsCore() throws Exception {
        Path home = ui.activity.getFilesDir().toPath().resolve("mihomo");
        // Turning the home path into a plain file makes the core's home unusable, and the CORE
        // error message begins with that path.
        Files.deleteIfExists(home);
        Files.createFile(home);
        assertTrue(ui.call("coreVersion", null).text.startsWith("error CORE: " + home));
    }

    @Test
    public void connectRunsTheCoreOnTheTunnelUntilDisconnect() throws Exception {
        ui.stream("listen");
        // With a null prepare result VPN consent counts as already given, so connect goes straight
        // to the service with no dialog.
        ShadowVpnService.setPrepareResult(null);
        // Cleared so the log holds only this start's line.
        ui.call("clearLogs", null);
        assertEquals("null", ui.call("connect", "mode: rule\n").text);
        // The first entry is the status sent when listening began.
        assertEquals(List.of("disconnected", "connecting", "connected"), states);
        assertEquals("connected", ((Map<?, ?>) ui.call("status", null).value).get("state"));
        // The core got the config's file and the tunnel's fd.
        String[] log = ui.call("readLogs", null).text.split(" ");
        assertEquals("mode: rule\n", Files.readString(Paths.get(log[2])));
        // The fd's /proc link points at the file the tunnel builder opened, whose temporary name
        // contains "tun".
        Path tunnel = Paths.get("/proc/self/fd/" + log[5]);
        assertTrue(Files.readSymbolicLink(tunnel).toString().contains("/tun"));
        assertEquals("null", ui.call("disconnect", null).text);
        assertEquals("disconnected", states.get(3));
        // After disconnect the fd is closed, so its link is gone or now names some other file.
        assertFalse(Files.exists(tunnel) && Files.readSymbolicLink(tunnel).toString().contains("/tun"));
    }

    @Test
    public void connectRefusals() {
        assertTrue(ui.call("connect", " \n").text.startsWith("error CONFIG"));
        // 0x20001 copies of a two-byte UTF-8 character make 262146 bytes, and that config is
        // refused as CONFIG too.
        assertTrue(ui.call("connect", "\u00e9".repeat(0x20001)).text.startsWith("error CONFIG"));
        // Consent is not pre-granted here, so this reply stays pending on the dialog and a second
        // connect is BUSY.
        Reply pending = ui.call("connect", "mode: rule\n");
        assertTrue(ui.call("connect", "mode: rule\n").text.startsWith("error BUSY"));
        ui.consent(false);
        assertTrue(pending.text.startsWith("error VPN_PERMISSION"));
        pending = ui.call("connect", "mode: rule\n");
        // A disconnect while consent is pending cancels the pending connect.
        ui.call("disconnect", null);
        assertEquals("error VPN_PERMISSION: VPN connection cancelled", pending.text);
        // A config that the core rejects.
        ShadowVpnService.setPrepareResult(null);
        // A core rejection arrives through status after the service runs, not in connect's reply.
        ui.call("connect", "- not a mapping");
        Map<?, ?> status = (Map<?, ?>) ui.call("status", null).value;
        assertEquals("disconnected", status.get("state"));
        assertEquals("config is not a YAML mapping", status.get("error"));
    }

    @Test
    public void streamStopsOnCancelAndActivityClose() {
        ui.stream("listen");
        // After cancel the sink is no longer active, so the disconnect below adds no state.
        ui.stream("cancel");
        ui.call("disconnect", null);
        assertEquals(List.of("disconnected"), states);
        td other = status -> null;
        MihomoVpnService.Companion.setStatusListener(other);
        // Cancelling leaves in place a listener that other code set.
        ui.stream("cancel");
        assertSame(other, MihomoVpnService.Companion.getStatusListener());
        ui.stream("listen");
        Reply pending = ui.call("connect", "mode: rule\n");
        // Closing the activity answers a pending consent and clears the status listener.
        ui.controller.destroy();
        assertEquals("error VPN_PERMISSION: Activity closed during VPN authorization", pending.text);
        assertNull(MihomoVpnService.Companion.getStatusListener());
    }
}
