package cn.welrotia.www.emsdepot;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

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

    /** The activity that a started for result, as the system starts it; null when none. */
    public static <T extends Activity> T open(Activity a) throws Exception {
        ShadowActivity.IntentForResult it = shadowOf(a).getNextStartedActivityForResult();
        if (it == null) return null;
        @SuppressWarnings("unchecked")
        Class<T> c = (Class<T>) Class.forName(it.intent.getComponent().getClassName());
        return Robolectric.buildActivity(c, it.intent).setup().get();
    }

    /** The screen that a menu button of MainActivity opens. */
    public <T extends Activity> T screen(int button) throws Exception {
        main.get().findViewById(button).performClick();
        return open(main.get());
    }

    /** A licensed screen, which the menu refuses: started directly, behind the check. */
    public static <T extends Activity> T started(Class<T> c) {
        return Robolectric.buildActivity(c).setup().get();
    }

    /** The login screen that MainActivity opened (or btnLogin opens), filled. */
    public LoginActivity loginScreen(String account, String password) throws Exception {
        LoginActivity l = open(main.get());
        l.mTxtAccountView.setText(account);
        l.mTxtPasswordView.setText(password);
        l.mTxtHostView.setText(host);
        l.mTxtWcidView.setText(wcid);
        return l;
    }

    /** Confirms the login screen and hands its result back to MainActivity (request 99). */
    public LoginActivity confirm(LoginActivity l) throws Exception {
        int tries = l.mTry;
        click(l, "登入");
        waitFor(() -> l.isFinishing() || l.mTry < tries);
        if (l.isFinishing()) shadowOf(main.get()).receiveResult(l.getIntent(), shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());
        return l;
    }

    public LoginActivity login(String account, String password) throws Exception {
        launch();
        return confirm(loginScreen(account, password));
    }

    /** Logged in as the data file's user, with the start-up chain run to its end. */
    public MainActivity ready() throws Exception {
        login("u001", "123456");
        return loaded();
    }

    /** MainActivity once its start-up chain and the settings file have landed. */
    public MainActivity loaded() throws Exception {
        MainActivity m = main.get();
        waitFor(() -> m.mbInitOk && m.mTxtMessView.getText().toString().contains("客户帐号编码掩码"));
        return m;
    }

    /** Clicks the button that shows label. */
    public static void click(Activity a, String label) {
        Button b = find(a.getWindow().getDecorView(), label);
        assertNotNull("no button " + label, b);
        b.performClick();
        shadowOf(Looper.getMainLooper()).idle();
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

    /** The barcode scanner's broadcast. */
    public static void scan(String code) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.android.server.scannerservice.broadcast").putExtra("scannerdata", code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public boolean played(int raw) {
        return shadowOf(main.get().mSoundPool).wasResourcePlayed(raw);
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

    /** Waits for a reply that shows as text under v. */
    public static String waitText(View v, String part) throws InterruptedException {
        waitFor(() -> text(v).contains(part));
        return text(v);
    }

    /** Waits for a reply that shows as a toast, and gives its text. */
    public static String waitToast() throws InterruptedException {
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    public void stop() {
        server.stop();
    }
}
