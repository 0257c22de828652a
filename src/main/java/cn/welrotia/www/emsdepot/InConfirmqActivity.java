/*
 * Runs the stock-in confirmation screen on a handheld device. Query fields are typed or filled
 * from scanner broadcasts. InQueryqTask posts them to the PDA API and turns each returned record
 * into a touchable card backed by the same position in mDepotInData. Touching a card loads its
 * reference number and quantity into the edit fields. TryConfirm then sends InConfirmqTask with
 * the reference number, shelf, quantity and an optional Base64 photo taken by the camera; on
 * success that card is hidden and the fields reset. While mInQueryqTask or mInConfirmqTask is
 * non-null, Clear, Query and Confirm do nothing, so only one request runs at a time.
 */
package cn.welrotia.www.emsdepot;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is itself the OnTouchListener for every result card, so one onTouch method handles
 * selection for all of them.
 */
public class InConfirmqActivity extends Activity implements OnTouchListener {

    public  EditText          mTxtScanView;
    public  EditText          mTxtRNoView;
    public  EditText          mTxtShelfView;
    public  EditText          mTxtQuantityView;
    public  EditText          mTxtMemoView;
    public  LinearLayout      mQueryLayout;
    public  LinearLayout      mDetailLayout;
    public  EditText          mTxtAccountView;
    public  EditText          mTxtGCodeView;
    public  EditText          mTxtCCodeView;
    public  EditText          mTxtBatchView;
    public  Button            mBtnAdd;
    public  Button            mBtnCut;
    public  Intent            mIt;
    /**
     * Holds the last request body built by either task; it is assigned in doInBackground and
     * posted in the same call.
     */
    public  String            mDebug          = "@";
    private InConfirmqTask    mInConfirmqTask = null;
    private InQueryqTask      mInQueryqTask   = null;
    /**
     * Server id and list position of the selected record; 0 and -1 mean nothing is selected, and
     * TryConfirm refuses while miIndex is negative.
     */
    public  int               miID            = 0;
    public  int               miIndex         = -1;
    public  Bitmap            mBmpBlank       = null;
    /**
     * Base64 text of the last photo, or "" when there is none; it is sent as the vPic value and
     * cleared after a successful confirm.
     */
    public  String            mPicData        = "";
    private ImageView         mImageView;
    private String            sdPath          = null;
    /**
     * Stays null when no SD path is found or the folder check fails on a device without a scanner;
     * DoTakePic then asks the camera for a thumbnail only.
     */
    private String            picPath         = null;
    public  Bitmap mBitmap = null;

    /**
     * Static, but recreated in every onCreate; entry i belongs to the card whose view id is
     * xTool.getDynamicId(i).
     */
    public static ArrayList<DepotInData> mDepotInData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_confirmq);
        registerBoradcastReceiver();

        mTxtScanView            = (EditText) findViewById(R.id.edt_scan);

        mTxtRNoView             = (EditText) findViewById(R.id.edt_rno);
        mTxtShelfView           = (EditText) findViewById(R.id.edt_shelf);
        mTxtQuantityView        = (EditText) findViewById(R.id.edt_quantity);
        mTxtMemoView            = (EditText) findViewById(R.id.edt_memo);
        mDepotInData            = new ArrayList<>();
        mQueryLayout            = (LinearLayout) findViewById(R.id.line_query);
        mTxtAccountView         = (EditText) findViewById(R.id.edt_account);
        mTxtGCodeView           = (EditText) findViewById(R.id.edt_ggcode);
        mTxtCCodeView           = (EditText) findViewById(R.id.edt_gccode);
        mTxtBatchView           = (EditText) findViewById(R.id.edt_batch);
        mBtnAdd                 = (Button) findViewById(R.id.btn_add);
        mBtnCut                 = (Button) findViewById(R.id.btn_cut);
        mDetailLayout           = (LinearLayout) findViewById(R.id.detail_layout);
        mImageView              = (ImageView) findViewById(R.id.img_pic);

        // Picks the photo file: emsphoto/temp.jpg when that folder can be used, temp.jpg in the SD
        // root when it cannot but xData reports a scanner, and otherwise no file, with sdPath
        // reset to null.
        sdPath   = xTool.getSdCardPath();
        if (sdPath != null) {
            picPath = sdPath + "/emsphoto";
            if (xTool.checkCreateDir(picPath))
                picPath = picPath + "/temp.jpg";
            else {
                if (xData.getHasScanner())
                    picPath = (sdPath + "/temp.jpg");
                else
                    sdPath = null;
            }
        }

        // default blank pic
        BitmapDrawable bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.chkbox_normal);
        // Kept so the image view can be reset to this placeholder after a confirmed photo is
        // recycled.
        mBmpBlank = bitmapDrawable.getBitmap();
        mImageView.setImageBitmap(mBmpBlank);

        // With no key listener these two fields cannot be typed into; they are filled only by
        // touching a card.
        mTxtRNoView.setKeyListener  (null);
        mTxtMemoView.setKeyListener (null);
        mIt     = getIntent();
        // Both task fields are still null here, so TryClear always resets the list, the errors and
        // the texts, and shows the query panel.
        TryClear();
        mTxtScanView.requestFocus();
    }

    // 自定义广播接收器，接收条形码信息
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registers only this action, but the compare still guards against any
            // other intent reaching the receiver.
            if (intent.getAction().equals("com.android.server.scannerservice.broadcast")) {
                String barcode = intent.getExtras().getString("scannerdata");
                if (xTool.isMaskMatch(barcode, xData.getMskSHELF())) {
                    if (!mTxtShelfView.hasFocus())
                        mTxtShelfView.setText(barcode);
                } else if (xTool.isMaskMatch(barcode, xData.getMskGGCODE())) {
                    if (!mTxtGCodeView.hasFocus())
                        mTxtGCodeView.setText(barcode);
                } else if (!mTxtCCodeView.hasFocus())
                    mTxtCCodeView.setText(barcode);
            }
        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy; each call must stay paired with the
     * other, or the second one fails or the receiver leaks.
     */
    public void registerBoradcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("com.android.server.scannerservice.broadcast");
        // 注册广播
        registerReceiver(receiver, myIntentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    // Back key sends the task to the background instead of finishing
    public void onBackPressed() {
        // Moving the task to the back keeps this activity and its loaded list alive; only DoBack
        // finishes it.
        this.moveTaskToBack(true);
    }

    public void DoBack(View v) {
        finish();
    }

    /**
     * The query panel and the Cut button are always shown together while Add is hidden, and the
     * reverse holds when bShow is false.
     */
    public void xQueryShow(boolean bShow) {
        if (bShow){
            mQueryLayout.setVisibility(View.VISIBLE);
            mBtnCut.setVisibility(View.VISIBLE);
            mBtnAdd.setVisibility(View.GONE);
        } else {
            mQueryLayout.setVisibility(View.GONE);
            mBtnCut.setVisibility(View.GONE);
            mBtnAdd.setVisibility(View.VISIBLE);
        }
    }

    public void DoAdd(View v){
        xQueryShow(true);
    }

    public void DoCut(View v){
        xQueryShow(false);
    }

    /**
     * Returns true, consuming the touch, only when the id maps to a valid list position. The
     * card's reference number, quantity and memo are copied into the fields. The shelf field is
     * left as it is.
     */
    public boolean onTouch(View v, MotionEvent e) {
        boolean bRet = false;
        int iIndex = xTool.getDynamicIndex(v.getId());
        if (iIndex >= 0 && iIndex < mDepotInData.size()){
            mTxtRNoView.setError        (null);
            mTxtQuantityView.setError   (null);
            mTxtShelfView.setError      (null);
            mTxtMemoView.setError       (null);
            DepotInData o = mDepotInData.get(iIndex);
            mTxtRNoView.setText    (o.sRNo);
            mTxtQuantityView.setText    (Integer.toString(o.iQuantity));
            mTxtMemoView.setText        (o.sMemo);
            miID = o.iID;
            miIndex = iIndex;
            bRet = true;
        }
        return bRet;
    }

    public void DoClear(View v){
        TryClear();
    }

    /**
     * Does nothing while a request is pending, so the list cannot be emptied before that request's
     * result handler runs.
     */
    public void TryClear(){
        if (mInConfirmqTask == null && mInQueryqTask == null) {
            mDepotInData.clear();
            mDetailLayout.removeAllViews();
            miID      = 0;
            miIndex   = -1;
            xQueryShow(true);

            mTxtRNoView.setError        (null);
            mTxtQuantityView.setError   (null);
            mTxtShelfView.setError      (null);
            mTxtAccountView.setError    (null);
            mTxtGCodeView.setError      (null);
            mTxtCCodeView.setError      (null);
            mTxtBatchView.setError      (null);
            mTxtMemoView.setError       (null);

            mTxtRNoView.setText        ("");
            mTxtQuantityView.setText   ("");
            mTxtShelfView.setText      ("");
            mTxtAccountView.setText    ("");
            mTxtGCodeView.setText      ("");
            mTxtCCodeView.setText      ("");
            mTxtBatchView.setText      ("");
            mTxtMemoView.setText       ("");
            mTxtScanView.requestFocus();
        }
    }

    public void DoConfirm(View v) {
        TryConfirm();
    }

    /**
     * Parses the quantity only for 1 to 9 characters, so the value always fits an int. "12" gives
     * 12. An empty field or one with 10 or more characters gives 0 and is rejected. When both
     * checks fail, the quantity check runs second, so focus goes to the quantity field.
     */
    private void TryConfirm() {
        if (mInConfirmqTask == null && mInQueryqTask == null) {
            // Reset errors.
            mTxtRNoView.setError        (null);
            mTxtQuantityView.setError   (null);
            mTxtShelfView.setError      (null);

            String  cTextRNo      = mTxtRNoView.getText().toString();
            String  cShelf        = mTxtShelfView.getText().toString();
            String  ss            = mTxtQuantityView.getText().toString(); int iQuantity = 0;
            if (ss.length() > 0 && ss.length() < 10 ) iQuantity = Integer.parseInt(ss);

            boolean cancel = false;
            View focusView = null;

            // A record must be selected
            if (cTextRNo.length() < 1 || miIndex < 0) {
                focusView   = mTxtRNoView;
                cancel      = true;
            }

            // Quantity must be positive
            if (iQuantity <= 0) {
                focusView   = mTxtQuantityView;
                cancel      = true;
            }

            if (cancel) {
                focusView.requestFocus();
            } else {
                // The photo data is captured at this moment, so a photo taken while the request
                // runs is not part of it.
                mInConfirmqTask = new InConfirmqTask(cTextRNo, cShelf, iQuantity, mPicData);
                mInConfirmqTask.execute((Void) null);
            }
        }
    }

    public void DoQuery(View v) { TryQuery(); }

    /**
     * Only a non-blank account is required; the batch and both codes may be empty. On a blank
     * account, focus goes to the scan field and no error text is set.
     */
    private void TryQuery() {
        if (mInConfirmqTask == null && mInQueryqTask == null) {
            // Reset errors.
            mTxtAccountView.setError    (null);
            mTxtBatchView.setError      (null);
            mTxtGCodeView.setError      (null);
            mTxtCCodeView.setError      (null);
            String  cAccount   = mTxtAccountView.getText().toString(); cAccount = cAccount.trim();
            boolean cancel     = false;
            View focusView     = mTxtScanView;
            // Customer account must not be empty
            if (cAccount.length() < 1) {
                cancel = true;
            }

            String  cBatch      = mTxtBatchView.getText().toString();
            String  cGGCode     = mTxtGCodeView.getText().toString();
            String  cGCCode     = mTxtCCodeView.getText().toString();

            if (cancel) {
                focusView.requestFocus();
            } else {
                mInQueryqTask = new InQueryqTask(cAccount, cBatch, cGGCode, cGCCode);
                mInQueryqTask.execute((Void) null);
            }
        }
    }

    /**
     * With a temp file, request 0 asks the camera to write the full image there through
     * EXTRA_OUTPUT. Without one, request 1 gets a small bitmap back in the "data" extra.
     */
    public void DoTakePic(View v) {
        Intent takePictureFromCameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
        Uri imageUri = null;
        File file = null;
        if (picPath != null) file = xTool.MadeTempFile(picPath);
        if (file == null)
            startActivityForResult(takePictureFromCameraIntent, 1);
        else {
            imageUri = Uri.fromFile(file);
            takePictureFromCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(takePictureFromCameraIntent, 0);
        }
    }

    /**
     * Result codes other than RESULT_OK change nothing. Request code 2 is handled the same way as
     * 0.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled captures leave the current picture.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1 ) {
                // Thumbnail returned in the intent extras
                Bundle extras = data.getExtras();
                // The previous photo bitmap is recycled before it is replaced, so only one
                // captured bitmap is held at a time.
                if (mBitmap != null) mBitmap.recycle();
                mBitmap = (Bitmap) extras.get("data");
                mImageView.setImageBitmap(mBitmap);
                mPicData = xTool.bitmapToBase64(mBitmap);
            } else if (requestCode == 2
                    || requestCode == 0) {
                // Full picture written to picPath
                if (mBitmap != null) mBitmap.recycle();
                // Reads the image the camera wrote to picPath, with 700 passed to
                // xTool.TreatTakePic, and both displays it and encodes it as the photo to send.
                mBitmap = xTool.TreatTakePic(picPath, 700);
                mImageView.setImageBitmap(mBitmap);
                mPicData = xTool.bitmapToBase64(mBitmap);
            }
        }
    }

    /**
     * Fetches stock-in records that match the query fields; its non-null field in the activity
     * marks a query in progress.
     */
    public class InQueryqTask extends AsyncTask<Void, Void, JSONObject> {
        private final String cAccount;
        private final String cBatch;
        private final String cGGCode;
        private final String cGCCode;

        InQueryqTask(String Account, String Batch, String GGCode, String GCCode) {
            cAccount    = Account;
            cBatch      = Batch;
            cGGCode     = GGCode;
            cGCCode     = GCCode;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            String cGuid        = xTool.getGUID();
            int iTimeStamp      = xTool.getTimeStampUTC();
            // The body is built by joining string fragments; each helper gets true for every field
            // except the last one, iPagePer, and the closing text is appended after it.
            String ssHead       = xTool.MadeJsonHead("pdawInQuery", iTimeStamp, cGuid, xData.getAccount(), xData.getPdaKey());
            String ssDepot      = xTool.MadeJsonStrEx("cDepot",     xData.getDepot(),   true);
            String ssAccount    = xTool.MadeJsonStrEx("cqAccount",  cAccount,           true);
            String ssBatch      = xTool.MadeJsonStrEx("cqBatch",    cBatch,             true);
            String ssGGCode     = xTool.MadeJsonStrEx("cqgCode",    cGGCode,            true);
            String ssGCCode     = xTool.MadeJsonStrEx("cqcCode",    cGCCode,            true);
            // Asks only for unconfirmed records, page 1 with 50 per page, so no more than that one
            // page is turned into cards.
            String ssConfirmed  = xTool.MadeJsonBool ("bqConfirmed",false,              true);
            String ssPage       = xTool.MadeJsonInt  ("iPage",      1,                  true);
            String ssPagePer    = xTool.MadeJsonInt  ("iPagePer",   50,                 false);

            mDebug =
                    ssHead      + ssDepot   + ssAccount + ssBatch +
                    ssGGCode    + ssGCCode  + ssConfirmed   +
                    ssPage      + ssPagePer +
                    "\"}";

            JSONParser jsonParser = new JSONParser();
            return jsonParser.getJSONFromPost(xData.getPdaApi(), mDebug);
        }

        @Override
        protected void onPostExecute(final JSONObject jsonObject) {
            // The busy flag is cleared before parsing, so even a failed reply lets the next query
            // or confirm start.
            mInQueryqTask = null;
            try {
                // A null reply becomes a JSONException, so it reaches the same catch as a
                // malformed reply.
                if (jsonObject == null) {
                    throw new JSONException("no data available");
                }
                jsonObject.keys();
                int iRet =      jsonObject.getInt("ReturnValue");
                // A ReturnValue of zero or less is a failure: the fail sound plays and the
                // server's cMess is shown. Codes -2 and 0 also move focus to the scan field.
                if (iRet <= 0) {
                    MainActivity.getDefault().TrySoundWav(xData.SysWav.fail);
                    String cMess =  jsonObject.getString("cMess");
                    Toast.makeText(InConfirmqActivity.this, cMess, Toast.LENGTH_LONG).show();
                    if (iRet == -2 || iRet == 0)
                        mTxtScanView.requestFocus();
                }
                else {
                    MainActivity.getDefault().TrySoundWav(xData.SysWav.ok);
                    int iTotalRec       =      jsonObject.getInt("iTotalRec");
                    JSONArray RecList   =      jsonObject.getJSONArray("RecList");

                    // The list and the layout are cleared together to keep list positions in step
                    // with the cards. A heading showing iTotalRec is added first, so layout child
                    // indexes are one ahead of list positions; this is why cards are found by view
                    // id.
                    mDepotInData.clear();
                    mDetailLayout.removeAllViews();
                    String ss = "查询结果:" + Integer.toString(iTotalRec);
                    TextView txtVNN = new TextView(InConfirmqActivity.this);
                    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    txtVNN.setLayoutParams(lp);
                    txtVNN.setText(ss);
                    txtVNN.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    mDetailLayout.addView(txtVNN);

                    for (int i = 0; i < RecList.length(); i += 1) {
                        JSONObject cs = RecList.getJSONObject(i);
                        DepotInData o = new DepotInData();
                        o.icID          = cs.getInt("icID");
                        o.igID          = cs.getInt("iwGiid");
                        o.iID           = cs.getInt("iID");
                        o.iQuantity     = cs.getInt("iQuantity");
                        // The card's view id comes from its list position, and onTouch turns that
                        // id back into the position.
                        o.iViewID       = xTool.getDynamicId(i);
                        o.sRNo          = cs.getString("cRNo");
                        o.sMemo         = cs.getString("cMemo");
                        o.sShelf        = cs.getString("cShelf");
                        mDepotInData.add(o);

                        LinearLayout linear = new LinearLayout(InConfirmqActivity.this);
                        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        ll.topMargin    = 5;
                        ll.bottomMargin = 5;
                        ll.rightMargin  = 2;
                        ll.leftMargin   = 2;
                        linear.setLayoutParams(ll);
                        linear.setId(o.iViewID);
                        linear.setOrientation(LinearLayout.VERTICAL);
                        linear.setOnTouchListener(InConfirmqActivity.this);

                        ss = "\n物品名称:";     ss += cs.getString("cgName");
                        ss += "\n统一编码:";    ss += cs.getString("cgCode");
                        ss += "\n客户编码:";    ss += cs.getString("ccCode");

                        TextView txtTop = new TextView(InConfirmqActivity.this);
                        ViewGroup.LayoutParams lp1 = new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        txtTop.setLayoutParams(lp1);
                        txtTop.setText(ss);
                        txtTop.setTextColor(getResources().getColor(R.color.green));
                        txtTop.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        linear.addView(txtTop);

                        ss = "数量:";         ss += Integer.toString(o.iQuantity);
                        ss += cs.getString("cUnit");
                        ss += "\n参考号:";    ss += cs.getString("cRNo");

                        TextView txtFocus = new TextView(InConfirmqActivity.this);
                        ViewGroup.LayoutParams lp2 = new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        txtFocus.setLayoutParams(lp2);
                        txtFocus.setText(ss);
                        txtFocus.setTextColor(getResources().getColor(R.color.red));
                        txtFocus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                        linear.addView(txtFocus);

                        ss = "架位:"; ss += o.sShelf;
                        ss += "\n标签:";     ss += cs.getString("cMark");
                        ss += "\n备注:";     ss += cs.getString("cMemo");

                        TextView txtBtn = new TextView(InConfirmqActivity.this);
                        ViewGroup.LayoutParams lp3 = new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        txtBtn.setLayoutParams(lp3);
                        txtBtn.setText(ss);
                        txtBtn.setTextColor(getResources().getColor(R.color.white));
                        txtBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        linear.addView(txtBtn);

                        mDetailLayout.addView(linear);
                    }
                    // After results arrive, the query panel is hidden and Add is shown so the user
                    // can reopen it.
                    xQueryShow(false);
                    mTxtScanView.setText("");
                    mTxtScanView.requestFocus();
                }
            } catch (JSONException e) {
                Toast.makeText(InConfirmqActivity.this, "服务器连接异常:" + e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
                // A query failure closes the whole screen, not just the request.
                InConfirmqActivity.this.finish();
            }
        }

        @Override
        protected void onCancelled() {
            mInQueryqTask = null;
        }
    }

    /**
     * Confirms one record with the shelf, quantity and photo; its non-null field in the activity
     * marks a confirm in progress.
     */
    public class InConfirmqTask extends AsyncTask<Void, Void, JSONObject> {
        private final int mQuantity;
        private final String mRNo;
        private final String mShelf;
        private final String mcPicData;

        InConfirmqTask(String RNo, String Shelf, int Quantity, String cPicData) {
            mRNo        = RNo;
            mShelf      = Shelf;
            mQuantity   = Quantity;
            mcPicData   = cPicData;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            String cGuid        = xTool.getGUID();
            int iTimeStamp      = xTool.getTimeStampUTC();
            String ssHead       = xTool.MadeJsonHead("pdawInConfirm", iTimeStamp, cGuid, xData.getAccount(), xData.getPdaKey());
            String ssDepot      = xTool.MadeJsonStrEx("cDepot", xData.getDepot(), true);
            String ssRNo        = xTool.MadeJsonStrEx("cRNo", mRNo, true);
            String ssShelf      = xTool.MadeJsonStrEx("cShelf", mShelf, true);
            // The quantity is sent under the key iNormal.
            String ssQuantity   = xTool.MadeJsonInt  ("iNormal", mQuantity, true);
            String ssPicType    = xTool.MadeJsonStrEx("cPicType", "JPG", true);
            String ssPicData    = mcPicData;

            // The photo text is placed directly as the vPic string value, and is "" when no photo
            // was taken.
            mDebug =
                    ssHead      + ssDepot   + ssRNo     + ssShelf +
                    ssQuantity  + ssPicType +
                    "\"vPic\":\"" + ssPicData + "\"}";

            JSONParser jsonParser = new JSONParser();
            return jsonParser.getJSONFromPost(xData.getPdaApi(), mDebug);
        }

        @Override
        protected void onPostExecute(final JSONObject jsonObject) {
            mInConfirmqTask = null;
            try {
                if (jsonObject == null) {
                    throw new JSONException("no data available");
                }
                jsonObject.keys();
                int iRet =      jsonObject.getInt("ReturnValue");
                if (iRet <= 0) {
                    MainActivity.getDefault().TrySoundWav(xData.SysWav.fail);
                    String cMess =  jsonObject.getString("cMess");
                    Toast.makeText(InConfirmqActivity.this, cMess, Toast.LENGTH_LONG).show();
                    // Code -13 sends focus to the quantity field; any other failure code sends it
                    // to the reference number field.
                    if (iRet == -13)
                        mTxtQuantityView.requestFocus();
                    else
                        mTxtRNoView.requestFocus();
                }
                else {
                    MainActivity.getDefault().TrySoundWav(xData.SysWav.ok);
                    // If a photo was sent, the displayed bitmap is recycled, the placeholder is
                    // restored and mPicData is cleared, so the next confirm carries no picture.
                    if (mPicData.length() > 0) {
                        BitmapDrawable bitmapDrawable = (BitmapDrawable) mImageView.getDrawable();
                        Bitmap bitmap = bitmapDrawable.getBitmap();
                        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
                        mImageView.setImageBitmap(mBmpBlank);
                        mPicData = "";
                    }
                    Toast.makeText(InConfirmqActivity.this, "入库成功", Toast.LENGTH_LONG).show();
                    // Only the card's view is hidden; its entry stays in mDepotInData until the
                    // next query or clear.
                    if (miIndex >= 0) {
                        LinearLayout vView = (LinearLayout) findViewById(xTool.getDynamicId(miIndex));
                        if (vView != null) vView.setVisibility(View.GONE);
                    }
                    miIndex = -1;
                    miID = 0;
                    mTxtRNoView.setText         ("");
                    // Quantity is reset to "0" rather than "", so a repeat confirm fails
                    // validation until a card is chosen and a quantity entered.
                    mTxtQuantityView.setText    ("0");
                    mTxtShelfView.setText       ("");
                    mTxtScanView.setText        ("");
                    mTxtScanView.requestFocus();
                }
            } catch (JSONException e) {
                // Unlike a query failure, a confirm failure plays the stop sound and leaves the
                // screen open.
                MainActivity.getDefault().TrySoundWav(xData.SysWav.stop);
                Toast.makeText(InConfirmqActivity.this, "服务器连接异常:" + e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            mInConfirmqTask = null;
        }
    }
}
