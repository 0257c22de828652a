package cn.welrotia.www.emsdepot;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import depot.DepotServer;

/**
 * The tests' host: the depot stand-in on 127.0.0.1, and the app started and driven as a user
 * drives it.
 */
public class Depot {
    public final DepotServer server;
    public ActivityController<MainActivity> main;

    public String host, wcid = "PDA01";

    /** The stand-in on a free port. */
    public Depot() throws Exception { this(0); }
    public Depot(int port) throws Exception {
        server = new DepotServer("stubs/depot/depot.txt");
        server.start(port);
        host = "127.0.0.1:" + server.port();
    }

    /** The launcher's start: the activity that the manifest names for MAIN/LAUNCHER. */
    @SuppressWarnings("unchecked")
    public MainActivity launch() throws Exception {
        Intent it = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("cn.welrotia.www.emsdepot");
        main = Robolectric.buildActivity((Class<MainActivity>) Class.forName(it.getComponent().getClassName()), it).setup();
        return main.get();
    }

    /** The activity that a started for result; null when none. */
    public <T extends Activity> T open(Activity a) throws Exception {
        ShadowActivity.IntentForResult it = shadowOf(a).getNextStartedActivityForResult();
        if (it == null) return null;
        @SuppressWarnings("unchecked")
        Class<T> c = (Class<T>) Class.forName(it.intent.getComponent().getClassName());
        return Robolectric.buildActivity(c, it.intent).setup().get();
    }

    /** The login screen filled and confirmed; its result handed back to MainActivity. */
    public LoginActivity login(String account, String password) throws Exception {
        MainActivity m = launch();
        ShadowActivity.IntentForResult it = shadowOf(m).peekNextStartedActivityForResult();
        LoginActivity l = open(m);
        type(l.mTxtAccountView, account);
        type(l.mTxtPasswordView, password);
        type(l.mTxtHostView, host);
        type(l.mTxtWcidView, wcid);
        click(l, "登入");
        waitFor(() -> l.isFinishing() || l.mTry < 3);
        if (l.isFinishing()) shadowOf(m).receiveResult(it.intent, shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());
        return l;
    }

    /** Logged in as the data file's user, with the start-up chain run to its end. */
    public MainActivity ready() throws Exception {
        login("u001", "123456");
        MainActivity m = main.get();
        waitFor(() -> m.mbInitOk && m.mTxtMessView.getText().toString().contains("客户帐号编码掩码"));
        return m;
    }

    public static void type(EditText e, String text) { e.setText(text); }

    /** Clicks the button that shows label. */
    public static void click(Activity a, String label) {
        Button b = find(a.getWindow().getDecorView(), label);
        assertTrue("no button " + label, b != null);
        b.performClick();
    }
    static Button find(View v, String label) {
        if (v instanceof Button && ((Button) v).getText().toString().equals(label)) return (Button) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = find(((ViewGroup) v).getChildAt(i), label);
                if (b != null) return b;
            }
        return null;
    }

    /** All the text under v, for assertions on what a screen shows. */
    public static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** Runs the main looper until the background tasks' results have landed. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    public void stop() {
        server.stop();
    }
}
