/*
 * Checks the pure rules behind the jobs without a server: weight parsing of scale lines,
 * order-check counting, tag reading of the settings text, release of the scanner receiver when a
 * screen is destroyed, and the routing of scanned text by masks. Only the routing test sets masks
 * itself. Each test builds its own objects or screens, so none depends on another's state.
 */
package cn.welrotia.www.emsdepot;

import static cn.welrotia.www.emsdepot.Depot.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test public void scaleTextGivesTheWeight() {
        ScaleData w = new ScaleData();
        assertTrue(xData.parseWeight("ST,NT,  1.25kg", w));
        // iEnd is 14, the length of the whole line: 6 for "ST,NT,", 2 spaces, 4 for "1.25" and 2
        // for "kg".
        assertEquals(1.25, w.fWeight, 0);
        assertEquals(14, w.iEnd);
        assertTrue(xData.parseWeight("ST,NT,  3.5lb", w));
        assertEquals(3.5, w.fWeight, 0);
        // A leading plus sign is accepted, and so is "lb" as well as "kg".
        assertTrue(xData.parseWeight("ST,NT,+  2.5kg", w));
        assertEquals(2.5, w.fWeight, 0);
        assertTrue(xData.parseWeight("ST,NT, -0.40kg", w));
        // A negative reading parses but gives weight 0.
        assertEquals(0, w.fWeight, 0);
        // A line with no unit is rejected, as is one without NT in the second field.
        assertFalse(xData.parseWeight("ST,NT,  1.2", w));
        assertFalse(xData.parseWeight("ST,GS,  1.2kg", w));
    }

    @Test public void orderCheckCountsByGoodsOrCustomerCode() {
        zOutCheck c = new zOutCheck();
        c.SetBase(1, "SO1", "N1", "C00001", "客户");
        c.AddItem("耳机", "978710000001", "HN-01", "A01-01:01", 3);
        c.AddItem("充电器", "978710000002", "HN-02", "A01-01:02", 1);
        // Counting by goods code returns the running count: 2 of the line's 3.
        assertEquals(2, c.SetCheck("978710000001", 2));
        // The customer code finds the same line. The third unit completes it, and completion
        // returns 0.
        assertEquals(0, c.SetCheck("HN-01", 1));
        // A fourth unit goes past the line's 3 and returns the count, 4.
        assertEquals(4, c.SetCheck("HN-01", 1));
        // An unknown code returns -1, and the next line shows it changed no count.
        assertEquals(-1, c.SetCheck("978719999999", 1));
        assertEquals(0, (int) c.aiCheck.get(1));
        c.ResetCheck();
        assertEquals(0, (int) c.aiCheck.get(0));
    }

    @Test public void settingsTextIsReadByTag() {
        // Cover trimmed and untrimmed values, a tag with attributes, an empty tag, a missing tag
        // and properties, one of them single-quoted with a space.
        String s = "<AA>  x1 </AA><BB k=\"v\">long text</BB><CC></CC><E>e1</E><P>x=1 n='a b' P=2 m=</P>";
        assertEquals("e1", xParser.ParseXMLValue("E", s, 1, 10, true));
        assertEquals("a b", xParser.ParseXMLProperty("P", "n", s, 1, 30));
        assertEquals("", xParser.ParseXMLProperty("P", "m", s, 1, 30));
        assertEquals("x1", xParser.ParseXMLValue("AA", s, 1, 10, true));
        // Without trimming, the value keeps its spaces: 5 characters.
        assertEquals("  x1 ", xParser.ParseXMLValue("AA", s, 1, 10, false));
        assertEquals("long text", xParser.ParseXMLValue("BB", s, 3, 30, true));
        // The 9-character value comes back with the numbers 3 and 30 but is empty with 1 and 4.
        assertEquals("", xParser.ParseXMLValue("BB", s, 1, 4, true));
        assertEquals("", xParser.ParseXMLValue("CC", s, 0, 10, true));
        assertEquals("", xParser.ParseXMLValue("DD", s, 0, 10, true));
        // A missing tag gives the default, 7.
        assertEquals(7, xParser.ParseXMLValueInt("DD", s, 7));
    }

    @Test public void closedScreensTakeNoMoreScans() {
        int before = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
        // Every screen that takes scans is built and destroyed. An unchanged receiver count shows
        // that each one unregisters its scanner receiver.
        for (Class<? extends Activity> c : Arrays.asList(GoodsInfoActivity.class, GoodsShelfActivity.class,
                InConfirmActivity.class, InConfirmaActivity.class, InConfirmqActivity.class, OutChooseActivity.class,
                OutConfirmActivity.class, ShelfGoodsActivity.class))
            Robolectric.buildActivity(c).setup().destroy();
        assertEquals(before, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
    }

    @Test public void scannerRoutesByTheMasks() {
        // The goods mask is 97871 followed by 7 digits, and the account mask is a letter followed
        // by 5 digits.
        xData.setMskGGCODE("97871#######");
        xData.setMskACCOUNT("@#####");
        GoodsInfoActivity g = Depot.started(GoodsInfoActivity.class);
        scan("978710000001");
        scan("C00001");
        // HN-01 matches neither mask and goes to the customer-code field.
        scan("HN-01");
        assertEquals("978710000001", g.mTxtgCodeView.getText().toString());
        assertEquals("C00001", g.mTxtcAccountView.getText().toString());
        assertEquals("HN-01", g.mTxtcCodeView.getText().toString());
        g.mTxtcCodeView.requestFocus();
        // Even with the customer-code field focused, XY-99 changes nothing.
        scan("XY-99");
        assertEquals("HN-01", g.mTxtcCodeView.getText().toString());
        // The final letter fails the goods mask's last '#', so this code changes neither field.
        scan("97871000000A");
        assertEquals("HN-01", g.mTxtcCodeView.getText().toString());
        assertEquals("978710000001", g.mTxtgCodeView.getText().toString());
    }
}
