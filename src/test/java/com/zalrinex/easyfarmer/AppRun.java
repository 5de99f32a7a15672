package com.zalrinex.easyfarmer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.zalrinex.easyfarmer.http.RequestQueueSingleton;

import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import com.zalrinex.easyfarmer.ui.LoginActivity;
import com.zalrinex.easyfarmer.util.MD5;

import org.robolectric.shadows.ShadowToast;

import android.widget.EditText;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app's screens under Robolectric against the backend replacement; shared by the start and the tests. */
public class AppRun {

    /**
     * Nothing resets this, so data posted by one test is still there for the next.
     */
    private static BackendServer server;

    /** The backend replacement of this JVM, started once. */
    public static synchronized BackendServer server() {
        if (server == null) {
            server = BackendServer.start();
        }
        return server;
    }

    /** Lets the main looper and the clock run until the condition holds (Volley and UIL answer on their threads). */
    public static boolean waitFor(BooleanSupplier condition) {
        return waitFor(condition, 15000);
    }

    /**
     * Each pass moves the main looper's clock 50 ms and sleeps 10 ms, so delayed posts and answers
     * from other threads both get their turn. The timeout counts real time, and the condition is
     * checked only after a pass.
     */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Lets the app run for about the given real time, so that pending answers arrive. */
    public static void settle(long millis) {
        // A condition that never holds makes this run the whole time. The looper clock outruns
        // real time: settle(500) makes at most 50 passes of 50 ms each, so up to 2.5 s of delayed
        // posts can fire.
        waitFor(() -> false, millis);
    }

    /** Starts the activity of the intent, as the app would, and waits until it is resumed. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The screen that the activity started last, started for real, or null. */
    @SuppressWarnings("unchecked")
    public static Activity next(Activity from) {
        // This takes the newest started intent off the list, so the same screen cannot be started
        // twice. The intent must name its component.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return start(type, intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until the activity starts another screen and returns its intent. */
    public static Intent waitStarted(Activity from) {
        // peek leaves the intent in place for a later next() or getNextStartedActivity(). The
        // result is null after the timeout.
        Intent[] found = new Intent[1];
        waitFor(() -> (found[0] = shadowOf(from).peekNextStartedActivity()) != null);
        return found[0];
    }

    /** The texts that the view tree shows, in order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static void collect(View view, List<String> out) {
        // A view that is not VISIBLE hides its whole subtree, and empty texts are left out.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The visible view whose text is the given one, or null. */
    public static View withText(View root, String text) {
        if (root == null || root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the visible view with that text in the dialog shown last. */
    public static void clickInDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = withText(dialog.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no " + text + " in " + texts(dialog.getWindow().getDecorView()));
        }
        click(view);
    }

    /** Clicks the view, or the nearest view around it that listens for clicks, as a finger on it would. */
    public static void click(View view) {
        View target = view;
        // A tap on a label reaches the nearest ancestor that has a listener. With no such
        // ancestor, the view itself is clicked.
        while (!target.hasOnClickListeners() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        (target.hasOnClickListeners() ? target : view).performClick();
    }

    /** Clicks the visible view with that text on the screen. */
    public static void clickText(Activity activity, String text) {
        View view = withText(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no " + text + " in " + describe(activity));
        }
        click(view);
    }

    /** Sets up state on the backend replacement the way a user's earlier visit would have: one form POST. */
    public static String post(String path, String... keysAndValues) {
        server();
        try {
            StringBuilder body = new StringBuilder();
            // The arguments are key, value pairs, and an odd count fails on the last key. For
            // example, ("a", "1", "b", "2 3") sends a=1&b=2+3.
            for (int i = 0; i < keysAndValues.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(URLEncoder.encode(keysAndValues[i], "UTF-8"))
                        .append('=').append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("easyfarmer.server") + "/EasyFarmer/" + path).openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
            // getInputStream throws on an error status, so callers only get the bodies of
            // successful answers. Failures surface as UncheckedIOException.
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A registered user (made on the server if new), logged in through the app's own LoginActivity. */
    public static void logIn(String phone, String password) {
        post("getValidateCode", "phoneNum", phone);
        post("checkValidateCode", "phoneNum", phone, "validateCode", server().validateCode(phone));
        // The login name uses the phone from index 7, so "13700000001" gives 用户0001.
        post("register", "phoneNum", phone, "loginName", "用户" + phone.substring(7), "loginPwd", MD5.hex_md5(password));
        LoginActivity login = start(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.et_username)).setText(phone);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        // Login counts as done only when LoginActivity finishes itself. The toast shown may be
        // left over from an earlier step.
        if (!waitFor(login::isFinishing)) {
            throw new AssertionError("login failed: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** One line naming the screen and the texts it shows. */
    public static String describe(Activity activity) {
        return activity.getClass().getSimpleName() + ": " + String.join(" | ", texts(activity));
    }

    /** A rule that fails the test when a request of the app's queue went out in clear text (http://). */
    public static TestRule noCleartextRequests() {
        // The private field "requestQueue" is read by reflection, so renaming it breaks every test
        // that uses this rule. Only requests that reach the finished listener are checked.
        return (base, description) -> new Statement() {
            @Override
            public void evaluate() throws Throwable {
                List<String> cleartext = Collections.synchronizedList(new ArrayList<>());
                Object queue = RequestQueueSingleton.getInstance(RuntimeEnvironment.getApplication());
                ((RequestQueue) ReflectionHelpers.getField(queue, "requestQueue")).addRequestFinishedListener(request -> {
                    if (request.getUrl().startsWith("http:")) {
                        cleartext.add(request.getUrl());
                    }
                });
                base.evaluate();
                // This check is skipped when the test body throws. Comparing plain list copies
                // makes a failure print the URLs.
                assertEquals("requests in clear text", new ArrayList<>(), new ArrayList<>(cleartext));
            }
        };
    }
}
