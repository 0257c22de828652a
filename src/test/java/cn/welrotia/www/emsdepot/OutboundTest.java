/*
 * Drives the outbound screens on a fresh logged-in Depot for each test: picking-cart claim and
 * confirm, shipping by order or transfer number, cart and order queries, and the order check.
 * Results are read from the screens' text and, for failures and checks, from the sounds played.
 * Cart 71 and orders SO0001 to SO0003 come from the server's data file.
 */
package cn.welrotia.www.emsdepot;

import static cn.welrotia.www.emsdepot.Depot.click;
import static cn.welrotia.www.emsdepot.Depot.scan;
import static cn.welrotia.www.emsdepot.Depot.text;
import static cn.welrotia.www.emsdepot.Depot.waitFor;
import static cn.welrotia.www.emsdepot.Depot.waitText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 14 to 19: picking carts, shipping, order details and the order check. */
@RunWith(RobolectricTestRunner.class)
public class OutboundTest {
    Depot d;

    @Before public void up() throws Exception { d = new Depot(); d.ready(); }
    @After public void down() { d.stop(); }

    @Test public void claimAPickingCartThenConfirmIt() throws Exception {
        OutChooseOperActivity o = d.screen(R.id.btnChooseOper);
        o.mTxtCartIdView.setText("71");
        click(o, "确认");
        // Claiming a cart shows its totals: 2 orders, 2 kinds of goods, 4 units in all.
        String s = waitText(o.mDetailLayout, "领单成功:71");
        assertTrue(s.contains("订单数:2") && s.contains("物品种类:2") && s.contains("总数量:4"));
        // Scanning the claimed cart on the same screen shows its state and item lines.
        scan("71");
        s = waitText(o.mDetailLayout, "当前状态:拣选中");
        assertTrue(s.contains("物品名称:蓝牙耳机") && s.contains("数量:3个"));
        // A licensed screen, started directly. It loads the cart from the scan, and its confirm
        // records the typed mark.
        OutChooseActivity c = Depot.started(OutChooseActivity.class);
        scan("71");
        waitText(c.mDetailLayout, "拣货车ID:71");
        c.mTxtMarkView.setText("齐");
        click(c, "确认");
        assertTrue(waitText(c.mDetailLayout, "确认拣货完成:71").contains("标签:齐"));
        o.mTxtCartIdView.setText("71");
        click(o, "查询");
        // A later query on the first screen shows the cart finished and names its picker.
        assertTrue(waitText(o.mDetailLayout, "当前状态:已完成").contains("拣货者:张三["));
    }

    @Test public void shipAnOrderOnceByNumberOrTransferNumber() throws Exception {
        OutConfirmActivity o = d.screen(R.id.btnOutConfirm);
        // A scanned order number ships at once, without pressing the button.
        scan("SO0001");
        String s = waitText(o.mMessView, "出库成功");
        assertTrue(s.contains("内单号:SO0001") && s.contains("目的地:美国"));
        o.mTxtNumView.setText("SO0001");
        click(o, "出库");
        assertTrue(waitText(o.mMessView, "尝试出库[SO0001]").contains("订单已出库"));
        // The second attempt on the same order is refused and plays the fail sound.
        assertTrue(d.played(R.raw.fail));
        // With this radio button checked, the typed number is read as a transfer number; EMS0002
        // resolves to order SO0002.
        o.mRgNumType.check(R.id.rdo_nox);
        o.mTxtNumView.setText("EMS0002");
        click(o, "出库");
        assertTrue(waitText(o.mMessView, "出库成功").contains("内单号:SO0002"));
    }

    @Test public void cartDetailsWithItsOrders() throws Exception {
        QueryCartActivity q = d.screen(R.id.btnQueryCart);
        q.mTxtCartIdView.setText("71");
        click(q, "查询");
        String s = waitText(q.mDetailLayout, "拣货车ID:71");
        assertTrue(s.contains("当前状态:已打印") && s.contains("SO0001") && s.contains("SO0002") && s.contains("充电器"));
    }

    @Test public void orderDetails() throws Exception {
        QueryOrderActivity q = d.screen(R.id.btnQueryOrder);
        q.mTxtNumView.setText("SO0003");
        click(q, "查询");
        String s = waitText(q.mDetailLayout, "客户名称:东方电子");
        assertTrue(s.contains("当前状态:包装完成") && s.contains("物品名称:数据线") && s.contains("收件人:Sato"));
        // The customs-number line must not simply repeat the order number.
        assertFalse(s.contains("报关号:SO0003"));
    }

    @Test public void orderCheckCountsEachCodeAgainstItsLine() throws Exception {
        OutCheckActivity o = d.screen(R.id.btnOutChek);
        o.mTxtNumView.setText("SO0001");
        click(o, "查询");
        waitText(o.mDetailLayout, "单号:SO0001");
        o.mTxtCodeView.setText("978710000001");
        click(o, "验货");
        // The first unit of a line plays a digit sound. The test waits for it because the reply
        // arrives in the background.
        waitFor(() -> shadowOf(d.main.get().mDigitPool).wasResourcePlayed(R.raw.d1));
        o.mTxtCodeView.setText("978710000001");
        click(o, "验货");
        // The second unit completes that line, which plays "ok" and counts 1 of the order's 2
        // lines.
        assertTrue(d.played(R.raw.ok));
        assertTrue(text(o.mDetailLayout).contains("已验货:1/2"));
        o.mTxtCodeView.setText("978710000002");
        click(o, "验货");
        // Completing the last line plays the order-complete sound instead.
        assertTrue(d.played(R.raw.chkok));
        assertTrue(text(o.mDetailLayout).contains("已验货:2/2"));
        click(o, "重验");
        assertFalse(text(o.mDetailLayout).contains("已验货"));
        // 重验 hides the progress and sets every count back to 0.
        assertEquals(0, (int) o.mOutCheck.aiCheck.get(0));
    }
}
