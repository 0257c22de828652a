/*
 * Looks up one stored item on a server and shows its details. Scanner broadcasts are sorted by
 * barcode mask into the goods code, account or customer code field. The query button then checks
 * that either a goods code, or both a customer code and an account, are present, and starts
 * GoodsQueryTask. That task posts a JSON request to xData.getPdaApi() in the background, then
 * renders the reply as a text block in mGoodsInfoLayout on the UI thread. mGoodsQueryTask works as
 * a busy flag: while it is set, query and clear are ignored, and it is reset in onPostExecute and
 * onCancelled.
 */
package cn.welrotia.www.emsdepot;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class GoodsInfoActivity extends Activity implements View.OnClickListener {
    Button mbtnQuery,mbtnBack;

    /**
     * Non-null only while a request is running, so at most one query is in flight at a time.
     */
    private GoodsQueryTask mGoodsQueryTask = null;

    public LinearLayout mGoodsInfoLayout;
    public Intent mIt;
    public EditText mTxtgCodeView,mTxtcCodeView,mTxtcAccountView,mTxtScanView;
    /**
     * Set from the reply's iwGiid on success and reset to 0 by TryClear.
     */
    public int migID = 0;

    /**
     * Holds the last request body built in doInBackground, which is exactly the text that is
     * posted.
     */
    public String mDebug = "@";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_info);

        // Receivers registered this way deliver on the main thread, so onReceive cannot run before
        // the view fields below are assigned.
        registerBoradcastReceiver();

        mbtnQuery = (Button)this.findViewById(R.id.btn_query);
        mbtnBack = (Button)this.findViewById(R.id.btn_close);
        mbtnBack.setOnClickListener(this);
        mbtnQuery.setOnClickListener(this);

        mGoodsInfoLayout = (LinearLayout)this.findViewById(R.id.goods_detail);
        mTxtgCodeView = (EditText)this.findViewById(R.id.edt_gcode);
        mTxtcCodeView = (EditText)this.findViewById(R.id.edt_ccode);
        mTxtcAccountView = (EditText)this.findViewById(R.id.edt_c_account);
        mTxtScanView = (EditText)this.findViewById(R.id.edt_scan);

        mIt = this.getIntent();

        String sTitle = "物品查询["+xData.getDepot()+"]";
        this.setTitle(sTitle);
        // Focus starts on the scan field, which leaves the three code fields unfocused so scanner
        // broadcasts can write into them.
        mTxtScanView.requestFocus();
    }

    private  void registerBoradcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        // This action string must match the one checked in onReceive.
        myIntentFilter.addAction("com.android.server.scannerservice.broadcast");
        registerReceiver(receiver, myIntentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This pairs with the registration in onCreate, so the receiver does not outlive the
        // activity.
        unregisterReceiver(receiver);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("com.android.server.scannerservice.broadcast")) {
                String barcode = intent.getExtras().getString("scannerdata");

                // The goods-code mask is tried first, then the account mask, and anything else is
                // taken as a customer code. A field that has focus is left alone so a scan does
                // not overwrite typing, and that scan is dropped.
                if(xTool.isMaskMatch(barcode,xData.getMskGGCODE())){
                    if(!mTxtgCodeView.hasFocus()) mTxtgCodeView.setText(barcode);
                }else if(xTool.isMaskMatch(barcode,xData.getMskACCOUNT())){
                    if(!mTxtcAccountView.hasFocus()) mTxtcAccountView.setText(barcode);
                }else{
                    if(!mTxtcCodeView.hasFocus()) mTxtcCodeView.setText(barcode);
                }
            }
        }
    };


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                this.finish();
                break;
            case R.id.btn_query:
                this.TryQuery();
                break;
            default:
                break;
        }
    }

    /**
     * DoClear and DoBack take a View, which is the signature used by android:onClick handlers
     * declared in layout XML.
     */
    public void DoClear(View view) {
        this.TryClear();
    }

    public void TryClear() {
        // Clearing is ignored while a query runs.
        if (mGoodsQueryTask != null) {
            return;
        }else {
            migID=0;
            mTxtgCodeView.setError(null);
            mTxtcCodeView.setError(null);
            mTxtcAccountView.setError(null);

            mTxtgCodeView.setText("");
            mTxtcCodeView.setText("");
            mTxtcAccountView.setText("");

            // Without this, each successful query would add another result block below the earlier
            // ones.
            mGoodsInfoLayout.removeAllViews();
            mTxtScanView.setText("");
            mTxtScanView.requestFocus();
        }
    }

    public void DoBack(View view) { this.finish(); }

    private void TryQuery() {
        if (mGoodsQueryTask != null) {
            return;
        }else {
            mTxtgCodeView.setError(null);
            mTxtcCodeView.setError(null);
            mTxtcAccountView.setError(null);
            // Each value is trimmed, so whitespace-only input counts as empty.
            String cgCode = mTxtgCodeView.getText().toString();
            cgCode = cgCode.trim();

            String ccCode = mTxtcCodeView.getText().toString();
            ccCode = ccCode.trim();

            String ccAccount = mTxtcAccountView.getText().toString();
            ccAccount = ccAccount.trim();

            boolean cancel = false;
            View focusView = mTxtScanView;

            // A goods code alone is enough; without one, both customer code and account are
            // required. For example, goods "", customer "A1" and account "" cancels the query.
            if (cgCode.length() < 1) {
                if(ccCode.length() < 1 || ccAccount.length()<1) {
                    cancel = true;
                }
            }

            if (cancel) {
                // On a failed check only the focus moves back to the scan field, and no field
                // error is shown.
                focusView.requestFocus();
            } else {
                mGoodsQueryTask = new GoodsQueryTask(cgCode, ccCode, ccAccount);
                // doInBackground runs off the UI thread, and onPostExecute later runs on the UI
                // thread.
                mGoodsQueryTask.execute((Void) null);
            }
        }
    }

    /**
     * Builds and posts one query request in the background, then turns the reply into a toast or a
     * result block on the UI thread.
     */
    public class GoodsQueryTask extends AsyncTask<Void, Void, JSONObject> {
        private final String tgCode;
        private final String tcCode;
        private final String tcAccount;

        GoodsQueryTask(String gCode, String cCode, String cAccount) {
            tgCode = gCode;
            tcCode = cCode;
            tcAccount = cAccount;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // The timestamp and GUID go into the request header together with the account and PDA
            // key from xData.
            int iTimeStamp = xTool.getTimeStampUTC();
            String cGuid = xTool.getGUID();

            StringBuilder pam = new StringBuilder();
            pam.append(xTool.MadeJsonHead("pdawGoodsInfo", iTimeStamp, cGuid, xData.getAccount(), xData.getPdaKey()));
            // The third argument is true for each field that is followed by another and false for
            // the last one, which is followed by the closing brace added below.
            pam.append(xTool.MadeJsonStrEx("cDepot", xData.getDepot(), true));

            // The goods code takes priority; when it is present, the customer code and account are
            // not sent even if filled.
            if(tgCode.length() > 0) {
                pam.append(xTool.MadeJsonStrEx("cqgCode", tgCode, false));
            }else{
                pam.append(xTool.MadeJsonStrEx("cqcCode", tcCode,true));
                pam.append(xTool.MadeJsonStrEx("cqAccount", tcAccount,false));
            }

            pam.append("}");
            mDebug = pam.toString();

            JSONParser jsonParser = new JSONParser();
            // A null result is handled in onPostExecute as a connection failure.
            JSONObject json = jsonParser.getJSONFromPost(xData.getPdaApi(), mDebug);
            return json;
        }

        @Override
        protected void onPostExecute(final JSONObject jsonObject) {
            // The flag is cleared first, so querying and clearing work again even if parsing below
            // throws.
            mGoodsQueryTask = null;

            try {
                // Turning a null reply into a JSONException sends it down the same path as bad
                // data: a toast, then the screen closes.
                if (jsonObject == null) throw new JSONException("no data available");
                jsonObject.keys();
                int iRet = jsonObject.getInt("ReturnValue");

                // A ReturnValue of zero or less means failure: the fail sound plays and the
                // server's cMess is shown. Focus returns to the scan field only for -2 or 0.
                if (iRet <= 0) {
                    MainActivity.getDefault().TrySoundWav(xData.SysWav.fail);
                    String sMess = jsonObject.getString("cMess");
                    Toast.makeText(GoodsInfoActivity.this, sMess, Toast.LENGTH_LONG).show();
                    if(iRet == -2 || iRet == 0) mTxtScanView.requestFocus();
                } else {
                    MainActivity.getDefault().TrySoundWav(xData.SysWav.ok);

                    // Every field is read with a get method, so one missing key throws, aborts the
                    // whole display and closes the screen through the catch.
                    migID = jsonObject.getInt("iwGiid");
                    int iIn = jsonObject.getInt("iIn");
                    int iOut = jsonObject.getInt("iOut");
                    int iStoryB = jsonObject.getInt("iStoryB");
                    int iStoryE = jsonObject.getInt("iStoryE");
                    int iColumnB = jsonObject.getInt("iColumnB");
                    int iColumnE = jsonObject.getInt("iColumnE");

                    int iUnitb = jsonObject.getInt("iUnitb");
                    boolean bSerial = jsonObject.getBoolean("bSerial");         //序列号
                    double fWeight = jsonObject.getDouble("fWeight");

                    String ss = "物品ID:" + Integer.toString(migID);

                    ss += "\n品名:";
                    ss += jsonObject.getString("cgName");

                    //数量
                    int iQuantity = iIn - iOut;
                    // The quantity shown is iIn minus iOut; for example, 120 in and 45 out shows
                    // 75.
                    ss += "\n数量:";
                    ss += Integer.toString(iQuantity);

                    //单位
                    ss += "\n计量单位:";
                    ss += jsonObject.getString("cUnit");

                    // The batch-unit line appears only when iUnitb is above 1. For example, iUnitb
                    // 12 with cUnitb "box" and cUnit "pc" shows "1box = 12pc".
                    if (iUnitb > 1) {
                        ss += "\n批单位:1";
                        ss += jsonObject.getString("cUnitb");
                        ss += " = ";
                        ss += Integer.toString(iUnitb);
                        ss += jsonObject.getString("cUnit");
                    }

                    ss += "\n净重:";
                    // Double.toString prints 2 as "2.0" and 2.5 as "2.5".
                    ss += Double.toString(fWeight);

                    //col,story
                    ss += "\n架位:";
                    // The shelf text combines cShelf with the column range iColumnB to iColumnE
                    // and the story range iStoryB to iStoryE.
                    ss += xTool.ShelfMade(jsonObject.getString("cShelf"),iColumnB,iColumnE,iStoryB,iStoryE);

                    //客商
                    ss += "\n客户:";
                    ss += jsonObject.getString("cUnitName");

                    //【账号】
                    ss += "\n账号:";
                    ss += jsonObject.getString("cAccount");

                    //【物品通用编码】
                    ss += "\n\n物品统一编码:";
                    ss += jsonObject.getString("cgCode");

                    //【物品客户编码】
                    ss += "\n物品客户编码:";
                    ss += jsonObject.getString("ccCode");

                    //【物品英文品名】
                    ss += "\n英文品名:";
                    ss += jsonObject.getString("cgNameE");

                    //【颜色】
                    ss += "\n颜色:";
                    ss += jsonObject.getString("cColor");

                    //【尺码】
                    ss += "\n尺码:";
                    ss += jsonObject.getString("cSize");

                    //【商标】
                    ss += "\n商标:";
                    ss += jsonObject.getString("cBrand");

                    //【型号】
                    ss += "\n型号:";
                    ss += jsonObject.getString("cModel");

                    //【标签】
                    ss += "\n标签:";
                    ss += jsonObject.getString("cMark");

                    //【备注】
                    ss += "\n备注:";
                    ss += jsonObject.getString("cMemo");

//扩展
                    ss += "\n\n字串扩展\n扩展1:";
                    ss += jsonObject.getString("cEx1");

                    ss += "\n扩展2:";
                    ss += jsonObject.getString("cEx2");

                    ss += "\n扩展3:";
                    ss += jsonObject.getString("cEx3");

                    ss += "\n扩展4:";
                    ss += jsonObject.getString("cEx4");

                    ss += "\n扩展5:";
                    ss += jsonObject.getString("cEx5");

                    // Each success adds a new TextView, and earlier results stay visible until
                    // TryClear.
                    final TextView textView = new TextView(GoodsInfoActivity.this);
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    textView.setLayoutParams(params);
                    textView.setText(ss);
                    // Sizing in sp makes the text follow the user's font scale.
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    mGoodsInfoLayout.addView(textView);

                    // The scan field is emptied and refocused, ready for the next scan.
                    mTxtScanView.setText("");
                    mTxtScanView.requestFocus();
                }
            } catch (JSONException e) {
                // Any JSON failure, including a null reply or a missing key, shows the message and
                // then closes the screen.
                Toast.makeText(GoodsInfoActivity.this, "服务器连接异常:"+e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
                finish();
            }
        }

        @Override
        protected void onCancelled() {
            // The flag is also cleared on cancel, so the screen is not locked out of further
            // queries.
            mGoodsQueryTask = null;
        }
    }
}
