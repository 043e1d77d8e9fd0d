package com.samsung.multiscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.StandIns;
import standin.TvServer;

/** The first commit's RemoteControl and GamepadControl over the SDK replacement to the TV stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SdkChannelTest {

    TvServer tv;
    Service service;
    final List<String> results = new ArrayList<>();

    @Before
    public void tv() {
        StandIns.start();
        StandIns.reset();
        tv = StandIns.tv;
        Service.getByURI(Uri.parse("http://127.0.0.1:8001/api/v2/"), result(s -> service = s));
        waitFor(() -> service != null);
        // The Service lookup above also appended "ok", so clearing here means each test sees only
        // its own callbacks.
        results.clear();
    }

    <T> Result<T> result(java.util.function.Consumer<T> ok) {
        // Each callback appends "ok" or the error's toString in arrival order. The success
        // consumer runs after that entry is recorded.
        return new Result<T>() {
            public void onSuccess(T r) { results.add("ok"); ok.accept(r); }
            public void onError(Error e) { results.add(e.toString()); }
        };
    }

    /**
     * Each pass idles the main looper first, so callbacks queued there run before the condition is
     * checked. It gives up with "timed out" after 10 s and sleeps 20 ms between passes.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The deadline is checked after the condition, so a condition met on the last pass
            // still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { }
        }
    }

    Map<String, String> name(String n) {
        Map<String, String> attrs = new HashMap<>();
        attrs.put("name", n);
        return attrs;
    }

    @Test
    public void remoteKeysAndTextReachTheTv() {
        RemoteControl rc = new RemoteControl(service, service.getUri());
        rc.connect(name("phone"), result(c -> { }));
        // Waiting for "ok" as well as isConnected makes sure the connect callback itself has run.
        waitFor(() -> rc.isConnected() && results.contains("ok"));
        rc.sendRemoteKey("KEY_VOLUP", RemoteControl.KeyOperation.Click);
        rc.sendRemoteKey("KEY_CHUP", RemoteControl.KeyOperation.Press);
        rc.sendInputString("Hallo Welt");
        rc.sendInputEnd();
        // Waits for the last send's command before asserting on state set by the earlier sends.
        waitFor(() -> tv.commands.contains("input end"));
        assertEquals(11, tv.volume);
        assertEquals(2, tv.channel);
        assertEquals("Hallo Welt", tv.inputText);
    }

    @Test
    public void gamepadKeysAndMovesReachTheTv() {
        GamepadControl pad = new GamepadControl(service, service.getUri());
        pad.connect(name("pad"), result(c -> { }));
        waitFor(pad::isConnected);
        pad.sendGamepadKey(GamepadControl.keyValue.BTN_A, GamepadControl.keyEventTypes.gamepad_key, 1);
        pad.sendGamepadMove(GamepadControl.keyEventTypes.gamepad_left, 3, 1);
        pad.sendGamepadMove(GamepadControl.keyEventTypes.gamepad_left, 2, -1);
        // Three sends but two commands: the test expects the moves (3,1) and (2,-1) to arrive as
        // one SendGamepadMove with their sums, x 3+2=5 and y 1-1=0, as asserted below.
        waitFor(() -> tv.commands.size() == 2);
        assertTrue(tv.commands.get(0).startsWith("gamepad SendGamepadKey gamepad_key BTN_A {\"x\":1,"));
        assertTrue(tv.commands.get(1).startsWith("gamepad SendGamepadMove gamepad_left  {\"x\":5,\"y\":0,"));
    }

    /** A remote whose listener records the calls it gets. */
    RemoteControl remote(List<String> calls) {
        RemoteControl rc = new RemoteControl(service, service.getUri());
        // Every listener call is recorded as its method name plus its first argument, for example
        // "onReady true"; a call without arguments records only the name.
        rc.setOnRemoteControlListener((RemoteControl.OnRemoteControlListener) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{RemoteControl.OnRemoteControlListener.class},
                (proxy, method, args) -> calls.add(method.getName() + (args == null ? "" : " " + args[0]))));
        return rc;
    }

    @Test
    public void refusedPairingReportsAccessDenied() {
        tv.denyNewClients = true;
        List<String> calls = new ArrayList<>();
        RemoteControl rc = remote(calls);
        rc.connect(name("phone"), result(c -> { }));
        waitFor(() -> !results.isEmpty());
        // Idling another 500 ms lets late callbacks arrive, so the checks below cover them too.
        idle();
        assertEquals("Access denied", results.get(0));
        assertFalse(rc.isConnected());
        // After the refusal, a key sent must not reach the TV's keys.
        rc.sendRemoteKey("KEY_VOLUP", RemoteControl.KeyOperation.Click);
        idle();
        assertTrue(tv.keys.isEmpty());

        // without a listener of its own the connect callback hears it too
        results.clear();
        // This remote has no listener set, so the refusal must reach its connect callback.
        RemoteControl plain = new RemoteControl(service, service.getUri());
        plain.connect(name("tablet"), result(c -> { }));
        waitFor(() -> !results.isEmpty());
        assertEquals("Access denied", results.get(0));
    }

    @Test
    public void textFromOneRemoteHidesTheOthersKeyboardOnce() {
        List<String> callsA = new ArrayList<>(), callsB = new ArrayList<>();
        RemoteControl a = remote(callsA), b = remote(callsB);
        a.connect(name("a"), result(c -> { }));
        b.connect(name("b"), result(c -> { }));
        waitFor(() -> callsA.contains("onReady true") && callsB.contains("onReady true"));
        b.disconnect();
        waitFor(() -> !b.isConnected());
        b.connect(name("b"), result(c -> { }));
        // Waits for the reconnect's ready: the second "onReady true" at index 1 of callsB, with no
        // other listener call recorded before it.
        waitFor(() -> callsB.lastIndexOf("onReady true") == 1);
        a.sendInputString("x");
        waitFor(() -> "x".equals(tv.inputText));
        idle();
        // B connected twice but must hear onTextInputInitiated exactly once, and A, the sender,
        // never.
        assertEquals(1, java.util.Collections.frequency(callsB, "onTextInputInitiated"));
        assertFalse(callsA.contains("onTextInputInitiated"));
    }

    /**
     * Calls waitFor with a condition that is always true, which idles the main looper over and
     * over for 500 ms without sleeping, so pending callbacks run before tests assert that
     * something did not happen.
     */
    static void idle() {
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) waitFor(() -> true);
    }
}
