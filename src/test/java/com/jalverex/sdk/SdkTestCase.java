/*
 * Base for the SDK's Robolectric tests. Each test gets a fresh StandIn back end and a resumed host
 * activity. Afterwards the SDK is stopped, the back end closed and the SDK's static state wiped,
 * so the next test begins as a new process would. Tests drive everything from the main looper with
 * waitFor and idleFor, which step Robolectric's looper clock while giving background threads real
 * time. startSdk, createChatAndLogIn and startedActivity build on these waits for the usual start,
 * chat and activity-launch steps.
 */
package com.jalverex.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.jalverex.sdk.internal.JalverexChatActivity;
import com.jalverex.sdk.internal.JalverexCore;
import com.jalverex.sdk.model.JalverexTheme;
import com.jalverex.standin.StandIn;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A host app under Robolectric: one host activity extending JalverexActivity, the stand-in back end
 * (stubs/) started before each test and closed after it, the SDK stopped after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    protected StandIn standIn;
    protected ActivityController<HostActivity> host;

    public static class HostActivity extends JalverexActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Set before super.onCreate, so the theme is in place for everything the superclass
            // creates.
            setTheme(R.style.JalverexChatTheme);
            super.onCreate(savedInstanceState);
        }
    }

    @Before
    public void startStandIn() throws Exception {
        standIn = StandIn.start();
        // setup() takes the host through create, start and resume, so each test begins with a
        // visible host activity.
        host = Robolectric.buildActivity(HostActivity.class).setup();
    }

    @After
    public void stopAll() {
        // The SDK is stopped first and the looper gets to deliver its last work while the host and
        // back end still exist. Only then are they torn down and the static state wiped.
        Jalverex.stop();
        idleFor(300);
        host.pause().stop().destroy();
        standIn.close();
        newProcess();
    }

    /** The next test starts as a new app process would: the SDK's singletons are gone. */
    private static Field field(Object owner, String name) throws NoSuchFieldException {
        // Looks only at the runtime class's own fields, so a field declared in a superclass fails
        // with NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Field[] concat(Field[] a, Field[] b) {
        // The result holds a's fields first, then b's.
        Field[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    protected static void newProcess() {
        // Every listed class must have a static sInstance field, which is set to null. A missing
        // class or field fails the test as an AssertionError.
        for (String name : new String[] {"Jalverex", "internal.JalverexCore", "internal.JalverexAPIManager",
                "internal.JalverexConfigurationManager", "internal.JalverexXMPPConnection",
                "internal.JalverexChatStorageManager", "internal.JalverexLocalizationManager",
                "internal.JalverexLocationManager"}) {
            try {
                Field instance = Class.forName("com.jalverex.sdk." + name).getDeclaredField("sInstance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        // The process lifecycle owner outlives each test's app: a new process has one without observers.
        LifecycleOwner owner = ProcessLifecycleOwner.get();
        try {
            // Zero counters, with pause and stop marked as sent, describe an app with no started
            // activity. The new registry drops the observers earlier tests added.
            for (String counter : new String[] {"startedCounter", "resumedCounter"}) {
                field(owner, counter).setInt(owner, 0);
            }
            field(owner, "pauseSent").setBoolean(owner, true);
            field(owner, "stopSent").setBoolean(owner, true);
            field(owner, "registry").set(owner, new LifecycleRegistry(owner));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        for (Field field : concat(JalverexCore.class.getDeclaredFields(), JalverexTheme.class.getDeclaredFields())) {
            // Only static, non-final fields are reset, booleans to false and all others to null,
            // so constants stay as they are.
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                field.setAccessible(true);
                try {
                    field.set(null, field.getType() == boolean.class ? (Object) false : null);
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Runs the main looper (where Volley and the SDK deliver; its clock moves on with it) until the condition holds, at most ms. */
    protected void waitFor(String what, long ms, BooleanSupplier condition) {
        // The deadline uses the wall clock, because the looper's own clock is moved forward by
        // idleFor and cannot bound the wait.
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before each step, so one that already holds returns without
        // idling.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idleFor(10);
        }
    }

    protected static void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            // Advances the main looper's clock by 10 ms and runs what falls due, then sleeps 5 ms
            // so background threads progress in real time. As a do-while, it runs at least one
            // round even when ms is 0.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    protected void startSdk() {
        Jalverex.start(host.get(), "demo", "1", standIn.url());
        // Uses campaign 1 and returns once the back end has seen a /config request, plus 300 ms
        // for the SDK to apply it.
        waitFor("configuration", 15000, () -> !standIn.requests("/config").isEmpty());
        idleFor(300);
    }

    /** Jalverex.createChat(null) as a host calls it; returns the chat screen once the visitor is logged in over XMPP. */
    protected ActivityController<JalverexChatActivity> createChatAndLogIn() {
        Jalverex.createChat(null);
        // The chat activity is created from the intent the SDK started, and the contact and XMPP
        // login follow from it.
        ActivityController<JalverexChatActivity> chat = startedActivity(JalverexChatActivity.class);
        waitFor("new contact", 15000, () -> standIn.lastContact() != null);
        String cid = standIn.lastContact().id;
        // Login counts as done when the back end holds an "online" notice from that visitor.
        waitFor("XMPP login", 15000, () -> standIn.console().fromVisitor(cid).stream().anyMatch(v -> v.kind.equals("online")));
        return chat;
    }

    /** Opens the activity the SDK asked Android to start, as Android would. */
    protected <T extends Activity> ActivityController<T> startedActivity(Class<T> type) {
        // A one-element array lets the lambda store the matching intent.
        Intent[] intent = new Intent[1];
        waitFor(type.getSimpleName() + " started", 15000, () -> {
            // Each poll takes one started intent off the queue. Intents for other classes are
            // dropped, so a later startedActivity cannot find them.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                intent[0] = next;
            }
            return intent[0] != null;
        });
        return Robolectric.buildActivity(type, intent[0]).setup();
    }
}
