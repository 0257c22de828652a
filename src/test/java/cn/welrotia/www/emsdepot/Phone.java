package cn.welrotia.www.emsdepot;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start here (not a test of the suite): the depot stand-in on this machine, then the app
 * under Robolectric as a phone starts it, logged in with the command line's values; prints what
 * the main screen shows, or the message of a failed login.
 * Run: mvn -B -q test-compile exec:exec -Dapp="127.0.0.1:8080 PDA01 u001 123456"
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    public static void main(String[] args) {
        String[] keys = {"host", "wcid", "account", "password"};
        for (int i = 0; i < keys.length; i++) System.setProperty("phone." + keys[i], args[i]);
        System.exit(JUnitCore.runClasses(Phone.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String host = System.getProperty("phone.host");
        Depot d = new Depot(Integer.parseInt(host.substring(host.lastIndexOf(':') + 1)));
        try {
            d.host = host;
            d.wcid = System.getProperty("phone.wcid");
            LoginActivity l = d.login(System.getProperty("phone.account"), System.getProperty("phone.password"));
            if (!l.isFinishing() || d.main.get().miLogID <= 0) {
                System.out.println("登入失败: " + ShadowToast.getTextOfLatestToast());
                return;
            }
            MainActivity m = d.loaded();
            System.out.println(m.getTitle());
            System.out.println(m.mTxtMessView.getText());
        } finally {
            d.stop();
        }
    }
}
