package cn.welrotia.www.emsdepot;

import static cn.welrotia.www.emsdepot.Depot.click;
import static cn.welrotia.www.emsdepot.Depot.scan;
import static cn.welrotia.www.emsdepot.Depot.waitText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 5 to 10: goods and shelves. */
@RunWith(RobolectricTestRunner.class)
public class ShelfTest {
    Depot d;

    @Before public void up() throws Exception { d = new Depot(); d.ready(); }
    @After public void down() { d.stop(); }

    @Test public void goodsInfoByCodeOrByCustomerCode() throws Exception {
        GoodsInfoActivity g = d.screen(R.id.btnQueryGoodsInfo);
        assertEquals("物品查询[SZ1]", g.getTitle().toString());
        g.mTxtgCodeView.setText("978710000001");
        click(g, "查询");
        String s = waitText(g.mGoodsInfoLayout, "品名:蓝牙耳机");
        assertTrue(s.contains("数量:10") && s.contains("客户:华南贸易") && s.contains("架位:A01-01:01"));
        assertTrue(d.played(R.raw.ok));
        click(g, "清除");
        g.mTxtcCodeView.setText("HN-02");
        g.mTxtcAccountView.setText("C00001");
        click(g, "查询");
        assertTrue(waitText(g.mGoodsInfoLayout, "品名:充电器").contains("物品统一编码:978710000002"));
    }

    @Test public void shelvesOfAGoodsCode() throws Exception {
        GoodsShelfActivity g = d.screen(R.id.btnQueryGoodsShelf);
        g.mTxtgCodeView.setText("978710000003");
        click(g, "查询");
        String s = waitText(g.mDetailLayout, "B02-03:01");
        assertTrue(s.contains("数据线") && s.contains("20"));
    }

    @Test public void putOnAShelfShowsInTheShelfQuery() throws Exception {
        ShelfPutActivity p = d.screen(R.id.btnShelfPut);
        scan("C01-02:03");
        scan("978710000001");
        assertEquals("C01-02:03", p.mTxtShelfView.getText().toString());
        click(p, "确认");
        assertTrue(waitText(p.mMessView, "上架成功").contains("架位:C01-02:03"));
        assertEquals(1, d.server.stockOn("978710000001", "C01-02:03"));
        ShelfGoodsActivity q = d.screen(R.id.btnQueryShelfGoods);
        scan("C01-02:03");
        click(q, "查询");
        String s = waitText(q.mDetailLayout, "978710000001");
        assertTrue(s.contains("架位:C01-02:03") && s.contains("蓝牙耳机"));
    }

    @Test public void takeOffAShelfAndNoMoreThanItHolds() throws Exception {
        ShelfGetActivity g = Depot.started(ShelfGetActivity.class);
        g.mTxtgCodeView.setText("978710000001");
        g.mTxtShelfView.setText("A01-01:01");
        click(g, "确认");
        waitText(g.mMessView, "下架成功");
        assertEquals(9, d.server.stockOn("978710000001", "A01-01:01"));
        g.mTxtgCodeView.setText("978710000001");
        g.mTxtShelfView.setText("C09-09:09");
        click(g, "确认");
        assertEquals("架位库存不足", Depot.waitToast());
        assertTrue(g.mTxtShelfView.hasFocus());
        assertTrue(d.played(R.raw.fail));
    }

    @Test public void changeTheShelfOfAGoodsCode() throws Exception {
        ShelfChangeActivity c = d.screen(R.id.btnShelfChange);
        c.mTxtgCodeView.setText("978710000002");
        c.mTxtShelfView.setText("C01-01:01");
        click(c, "确认");
        String s = waitText(c.mMessView, "更改架位成功");
        assertTrue(s.contains("原架位:A01-01:02") && s.contains("新架位:C01-01:01"));
        assertEquals(5, d.server.stockOn("978710000002", "C01-01:01"));
        assertEquals(0, d.server.stockOn("978710000002", "A01-01:02"));
    }
}
