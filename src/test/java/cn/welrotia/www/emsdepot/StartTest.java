package cn.welrotia.www.emsdepot;

import static cn.welrotia.www.emsdepot.Depot.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.security.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 4 and 20: start, login, start-up loading, the menu. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    Depot d;

    @Before public void up() throws Exception { d = new Depot(); }
    @After public void down() { d.stop(); }

    @Test public void startLoginAndLoading() throws Exception {
        MainActivity m = d.ready();
        assertEquals("e仓库[张三]SZ1 << 深圳站", m.getTitle().toString());
        String mess = m.mTxtMessView.getText().toString();
        for (String line : new String[] {"初始化快递类别:3个", "初始化下家:2个", "出发地[英文]:Shenzhen", "加载检查点定义...1个",
                "架位掩码:@##-##:##", "物品统一编码掩码:97871#######", "客户帐号编码掩码:C#####"})
            assertTrue(line, mess.contains(line));
        assertEquals("C#####", xData.getMskACCOUNT());
        assertEquals("97871#######", xData.getMskGGCODE());
        assertEquals(500, xData.miMaxClient);
        assertEquals(1, xData.miTotalCheckPoint);
        assertEquals("123456", PrefsMgr.getString(m, LoginActivity.LAST_PWD));
    }

    @Test public void savedFieldsRefillAndLoginAgain() throws Exception {
        d.launch();
        LoginActivity l = d.loginScreen("u001", "123456");
        l.mChkSavePwd.setChecked(false);
        d.confirm(l);
        MainActivity m = d.main.get();
        Depot.waitFor(() -> m.mbInitOk);
        LoginActivity again = d.screen(R.id.btnLogin);
        assertEquals("u001", again.mTxtAccountView.getText().toString());
        assertEquals("", again.mTxtPasswordView.getText().toString());
        assertEquals(d.host, again.mTxtHostView.getText().toString());
        assertFalse(again.mChkSavePwd.isChecked());
        again.mTxtPasswordView.setText("123456");
        d.confirm(again);
        Depot.waitFor(() -> m.mTxtMessView.getText().toString().contains("初始化快递类别"));
        assertTrue(m.miLogID > 0);
    }

    @Test public void loginRefusedThreeTimesCloses() throws Exception {
        LoginActivity l = d.login("nobody", "123456");
        assertEquals("帐号不存在", ShadowToast.getTextOfLatestToast());
        assertTrue(l.mTxtAccountView.hasFocus());
        l.mTxtAccountView.setText("u001");
        l.mTxtPasswordView.setText("wrong");
        d.confirm(l);
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertTrue(l.mTxtPasswordView.hasFocus());
        assertFalse(l.isFinishing());
        d.confirm(l);
        assertTrue(l.isFinishing());
        assertEquals(0, shadowOf(l).getResultIntent().getIntExtra("iLogID", -1));
        assertTrue(d.main.get().isFinishing());
    }

    @Test public void loginChecksItsFieldsBeforeSending() throws Exception {
        d.launch();
        LoginActivity l = d.loginScreen("u001", "123456");
        l.mTxtHostView.setText("1.2");
        click(l, "登入");
        assertTrue(l.mTxtHostView.hasFocus());
        assertEquals(0, d.server.requests);
        assertEquals(3, l.mTry);
    }

    @Test public void cancelOrBackClosesTheApp() throws Exception {
        d.launch();
        LoginActivity l = Depot.open(d.main.get());
        click(l, "取消");
        assertTrue(l.isFinishing());
        shadowOf(d.main.get()).receiveResult(l.getIntent(), shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());
        assertTrue(d.main.get().isFinishing());
        d.launch();
        LoginActivity back = Depot.open(d.main.get());
        back.onBackPressed();
        shadowOf(d.main.get()).receiveResult(back.getIntent(), shadowOf(back).getResultCode(), shadowOf(back).getResultIntent());
        assertTrue(d.main.get().isFinishing());
    }

    @SuppressWarnings("unchecked")
    @Test public void menuOpensEachScreenAndRefusesTheLicensedOnes() throws Exception {
        MainActivity m = d.ready();
        Object[][] menu = {
            {R.id.btnInConfirm, InConfirmActivity.class}, {R.id.btnQueryGoodsInfo, GoodsInfoActivity.class},
            {R.id.btnShelfPut, ShelfPutActivity.class}, {R.id.btnShelfChange, ShelfChangeActivity.class},
            {R.id.btnQueryGoodsShelf, GoodsShelfActivity.class}, {R.id.btnQueryShelfGoods, ShelfGoodsActivity.class},
            {R.id.btnChooseOper, OutChooseOperActivity.class}, {R.id.btnOutConfirm, OutConfirmActivity.class},
            {R.id.btnQueryCart, QueryCartActivity.class}, {R.id.btnQueryOrder, QueryOrderActivity.class},
            {R.id.btnOutChek, OutCheckActivity.class}, {R.id.btnInSerial, InSerialActivity.class},
            {R.id.btnOutSerial, OutSerialActivity.class}};
        int sent = d.server.requests;
        for (Object[] b : menu) {
            Activity a = d.screen((Integer) b[0]);
            assertEquals(b[1], a.getClass());
            clickAll(a.getWindow().getDecorView());
            m.onActivityResult(108, Activity.RESULT_OK, null);
            assertEquals("选择操作继续...", m.mTxtMessView.getText().toString());
        }
        for (Class<?> c : new Class<?>[] {InConfirmaActivity.class, InConfirmqActivity.class, ShelfGetActivity.class, OutChooseActivity.class})
            clickAll(Depot.started((Class<Activity>) c).getWindow().getDecorView());
        assertEquals(sent, d.server.requests);
        while (shadowOf(m).getNextStartedActivityForResult() != null) continue;
        for (int b : new int[] {R.id.btnInConfirm_a, R.id.btnInConfirm_q, R.id.btnShelfGet, R.id.btnChoose}) {
            shadowOf(m.mSoundPool).clearPlayed();
            m.findViewById(b).performClick();
            assertEquals("需要App授权!", m.mTxtMessView.getText().toString());
            assertTrue(d.played(R.raw.fail));
            assertNull(shadowOf(m).getNextStartedActivityForResult());
        }
    }

    /** Every button calls its method; with the form empty, none sends anything. */
    static void clickAll(View v) {
        if (v instanceof Button) v.performClick();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) clickAll(((ViewGroup) v).getChildAt(i));
    }

    @Test public void testButtonSpeaksTheDigits() throws Exception {
        MainActivity m = d.ready();
        m.findViewById(R.id.btnTest).performClick();
        assertEquals("测试...", m.mTxtMessView.getText().toString());
        assertTrue(m.mSoundThread.isAlive());
        Depot.waitFor(() -> m.mSoundThread.stop);
        for (int raw : new int[] {R.raw.d1, R.raw.d5, R.raw.d9, R.raw.d0, R.raw.dd})
            assertTrue(shadowOf(m.mDigitPool).wasResourcePlayed(raw));
    }

    @Test public void backTwiceLogsOutAndCloses() throws Exception {
        MainActivity m = d.ready();
        m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertEquals(1, d.server.sessions.size());
        SecurityManager none = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission p) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            Depot.waitFor(() -> d.server.sessions.isEmpty() && m.miLogID == -1);
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(none);
        }
        assertTrue(d.server.sessions.isEmpty());
        assertTrue(m.isFinishing());
    }
}
