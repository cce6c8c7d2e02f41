package com.dorrovio.ereturn;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrovio.ereturn.host.FakeServer;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the screen tests: one server replacement per test JVM, which the URL setting points at
 * before any app class reads it, a bounded wait for loopj's callbacks, and a stored session.
 */
public abstract class ScreenTestSupport {

    protected static final String PASSWORD = "123456";

    static {
        FakeServer.startAndPoint();
    }

    private static int phones;

    /** A phone number that no other test of this JVM has used. */
    protected static String newPhone() {
        return String.format("138%08d", ++phones);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not reached");
    }

    /** Lets the requests in flight finish. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** A new user on the server, logged in as LoginActivity leaves it. */
    protected static String logIn() {
        String phone = newPhone();
        FakeServer.addUser(phone, PASSWORD);
        App app = App.getInstance();
        app.setUsername(phone);
        app.setPassword(PASSWORD);
        app.setAccessToken(FakeServer.issueToken(phone));
        app.setTokenCreatedAt(String.valueOf(System.currentTimeMillis() / 1000));
        app.setLogin(1);
        return phone;
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Builds the activity that the given one started last, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(type.getName())) {
            fail("expected " + type.getSimpleName() + ", got " + next);
        }
        return start(type, next);
    }
}
