package cn.welrotia.www.emsdepot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    Depot d;

    @Before public void up() throws Exception { d = new Depot(); }
    @After public void down() { d.stop(); }

    @Test public void startLoginAndLoading() throws Exception {
        MainActivity m = d.ready();
        assertEquals("e仓库[张三]SZ1 << 深圳站", m.getTitle().toString());
        String mess = m.mTxtMessView.getText().toString();
        System.out.println(mess);
        assertTrue(mess.contains("初始化快递类别:3个"));
    }
}
