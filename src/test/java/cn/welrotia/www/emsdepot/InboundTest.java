/*
 * Drives the inbound screens as a user would, on a fresh logged-in Depot for each test. Scans
 * arrive as scanner broadcasts, while the camera and the scale are played through Robolectric
 * shadows. Every test checks both what the screen shows and what the server then holds: the stock
 * on a shelf and the stored picture. The query screen needs mounted storage and a media provider
 * before it starts, because its photo goes to a file.
 */
package cn.welrotia.www.emsdepot;

import static cn.welrotia.www.emsdepot.Depot.click;
import static cn.welrotia.www.emsdepot.Depot.scan;
import static cn.welrotia.www.emsdepot.Depot.waitText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowEnvironment;

/** Jobs 11 to 13 and 22: inbound goods, with the photo, the scale and the scanner. */
@RunWith(RobolectricTestRunner.class)
public class InboundTest {
    Depot d;

    /**
     * ready() logs in as the data file's user and waits for the settings, so each test starts on a
     * finished main screen.
     */
    @Before public void up() throws Exception { d = new Depot(); d.ready(); }
    /**
     * Stopping the server frees its port for the next test's Depot.
     */
    @After public void down() { d.stop(); }

    /**
     * The system's media scanner, which Android asks for a file that a camera intent names
     * (targetSdk below 30); Robolectric has none. It answers with the file itself.
     */
    public static class MediaScanner extends ContentProvider {
        /**
         * Whatever method is asked, the reply carries arg's path as a file Uri under EXTRA_STREAM,
         * so the caller gets back the very file it named.
         */
        @Override public Bundle call(String method, String arg, Bundle in) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        /**
         * true marks the provider as started; the other operations below answer with nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The camera's answer to the screen's ACTION_IMAGE_CAPTURE. */
    static ShadowActivity.IntentForResult camera(Activity a) {
        click(a, "拍照");
        // This takes the next started activity from the shadow's queue; when the click started
        // none, it is null and the line below fails.
        ShadowActivity.IntentForResult it = shadowOf(a).getNextStartedActivityForResult();
        // The request code is left to each test, because the two photo screens use different ones:
        // 1 with a thumbnail in "data", 0 with a file.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, it.intent.getAction());
        return it;
    }

    @Test public void confirmByReferenceWithAPhoto() throws Exception {
        InConfirmActivity a = d.screen(R.id.btnInConfirm);
        // A first reference fills the card; the second scan must replace it, so the screen always
        // shows the latest reference.
        scan("RN0003");
        assertTrue(waitText(a.mMessView, "ID:503").contains("品名:数据线"));
        scan("RN0001");
        String s = waitText(a.mMessView, "ID:501");
        assertTrue(s.contains("品名:蓝牙耳机") && s.contains("账号:C00001"));
        // The quantity is taken from the reference (3), not typed.
        assertEquals("3", a.mTxtQuantityView.getText().toString());
        scan("A01-01:01");
        ShadowActivity.IntentForResult cam = camera(a);
        assertEquals(1, cam.requestCode);
        // The camera answers with a small bitmap in the "data" extra instead of a file, and the
        // screen keeps it as text in mPicData.
        shadowOf(a).receiveResult(cam.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
        assertFalse(a.mPicData.isEmpty());
        click(a, "确认");
        waitText(a.mMessView, "入库成功");
        // Receiving RN0001 onto A01-01:01 is expected to give 13 here and in the query test alike.
        assertEquals(13, d.server.stockOn("978710000001", "A01-01:01"));
        assertTrue(d.server.pictureOf("RN0001") > 0);
        // The photo is cleared once the receipt succeeds, so it is not sent again with the next
        // confirm.
        assertEquals("", a.mPicData);
    }

    @Test public void oneStepInboundWithTheScaleAddsNewGoods() throws Exception {
        BluetoothDevice scale = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(scale).setName("Kunhong-S1");
        // The scale is found among the bonded devices by its name.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(scale));
        BluetoothSocket socket = scale.createRfcommSocketToServiceRecord(xData.mBluetoothUiid);
        // The connect blocks until it is unblocked. The thread below unblocks it after 10 s
        // anyway, so a failing test cannot leave it hanging.
        shadowOf(socket).blockConnect();
        Thread late = new Thread(() -> {
            try { Thread.sleep(10000); shadowOf(socket).unblockConnect(); } catch (InterruptedException e) { }
        });
        late.start();
        InConfirmaActivity a = Depot.started(InConfirmaActivity.class);
        // setup() has already returned while the connect is still blocked, so the screen connects
        // off the main thread and starts out unconnected.
        assertFalse(a.connected);
        // The backstop is no longer needed; the connect is released now.
        late.interrupt();
        shadowOf(socket).unblockConnect();
        Depot.waitFor(() -> a.connected);
        // One line from the scale, read as 1.25 kg by the rule checked in RulesTest.
        shadowOf(socket).getInputStreamFeeder().write("ST,NT,  1.25kg\n".getBytes());
        Depot.waitFor(() -> a.mTxtWeightView.getText().toString().equals("1.25"));
        scan("A02-01:01");
        // The shelf code and the new reference each land in their own field by their form, in
        // whatever order they are scanned.
        scan("NEWRN01");
        assertEquals("A02-01:01", a.mTxtShelfView.getText().toString());
        assertEquals("NEWRN01", a.mTxtRNoView.getText().toString());
        a.mTxtAccountView.setText("C00002");
        a.mTxtGCodeView.setText("978710000009");
        // The double quotes in the typed name must survive the JSON request; the goods query at
        // the end reads them back unchanged.
        a.mTxtNameView.setText("新品\"A\"");
        a.mTxtQuantityView.setText("2");
        click(a, "确认");
        waitText(a.mMessView, "入库成功");
        assertEquals(2, d.server.stockOn("978710000009", "A02-01:01"));
        GoodsInfoActivity g = d.screen(R.id.btnQueryGoodsInfo);
        g.mTxtgCodeView.setText("978710000009");
        click(g, "查询");
        // The customer's name is looked up from the account C00002; it is never typed.
        assertTrue(waitText(g.mGoodsInfoLayout, "品名:新品\"A\"").contains("客户:东方电子"));
    }

    @Test public void confirmFromAQueryHidesTheCard() throws Exception {
        // Mounted storage lets the screen find a path for the photo file, and the provider answers
        // the camera intent's media-scanner call.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
        InConfirmqActivity a = Depot.started(InConfirmqActivity.class);
        a.mTxtAccountView.setText("C00001");
        click(a, "查询");
        waitText(a.mDetailLayout, "查询结果:2");
        // Result cards get ids from getDynamicId, so the first card is index 0.
        View card = a.findViewById(xTool.getDynamicId(0));
        long t = SystemClock.uptimeMillis();
        // A bare ACTION_DOWN on the card is enough to copy its reference and quantity into the
        // form.
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals("RN0001", a.mTxtRNoView.getText().toString());
        assertEquals("3", a.mTxtQuantityView.getText().toString());
        scan("A01-01:01");
        assertEquals("A01-01:01", a.mTxtShelfView.getText().toString());
        ShadowActivity.IntentForResult cam = camera(a);
        assertEquals(0, cam.requestCode);
        Uri out = cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream f = new FileOutputStream(out.getPath())) {
            // The test plays the camera by writing a 1400×700 JPEG to the file named in
            // EXTRA_OUTPUT.
            Bitmap.createBitmap(1400, 700, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, f);
        }
        shadowOf(a).receiveResult(cam.intent, Activity.RESULT_OK, null);
        // The photo is scaled down when it is read back: the 1400-pixel width arrives as 700.
        assertEquals(700, a.mBitmap.getWidth());
        click(a, "确认");
        // A confirmed card is hidden (GONE) rather than removed.
        Depot.waitFor(() -> card.getVisibility() == View.GONE);
        assertTrue(d.server.pictureOf("RN0001") > 0);
        assertEquals(13, d.server.stockOn("978710000001", "A01-01:01"));
        click(a, "查询条件");
        click(a, "查询");
        String s = waitText(a.mDetailLayout, "查询结果:1");
        // Run again, the query lists only RN0002, because RN0001 has been received.
        assertTrue(s.contains("RN0002") && !s.contains("RN0001"));
        click(a, "清除");
        // Clearing leaves no text at all under the result area.
        assertEquals("", Depot.text(a.mDetailLayout));
    }
}
