/*
 * Records putting a goods item onto a shelf. Scanner broadcasts are sorted by barcode mask into
 * the shelf, goods-code or other-code field. TryConfirm checks that goods code and shelf are
 * filled before ShelfPutTask posts them to the PDA API with the depot and the optional other code.
 * On success the server's record ID and echo are shown and only the goods-code field is emptied,
 * so the same shelf can take several items in a row. While mShelfPutTask is non-null, confirm and
 * clear do nothing until the reply arrives.
 */
package cn.welrotia.www.emsdepot;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class ShelfPutActivity extends Activity {

    public Intent mIt;
    public EditText mTxtScanView;
    public EditText mTxtgCodeView;
    public EditText mTxtShelfView;
    public EditText mTxtsCodeView;
    public CheckBox mChkConfirm;
    public TextView mMessView;

    /**
     * Busy flag for the one outstanding put request; it is reset in onPostExecute and onCancelled.
     */
    private ShelfPutTask mShelfPutTask = null;
    public String mDebug = "@";
    /**
     * Record ID returned by the last successful put; TryClear resets it to 0.
     */
    public int miID = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shelf_put);
        registerBoradcastReceiver();

        mTxtScanView = (EditText) findViewById(R.id.edt_scan);
        mTxtgCodeView = (EditText) findViewById(R.id.edt_gcode);
        mTxtShelfView = (EditText) findViewById(R.id.edt_shelf);
        mTxtsCodeView = (EditText) findViewById(R.id.edt_scode);
        mMessView = (TextView) findViewById(R.id.txt_mess);
        mChkConfirm = (CheckBox) findViewById(R.id.chk_confirm);

        mIt = getIntent();
        String sTitle = "物品上架[" + xData.getDepot()+"]";
        setTitle(sTitle);

        mTxtScanView.requestFocus();
    }

    private void registerBoradcastReceiver(){
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("com.android.server.scannerservice.broadcast");
        //注册广播
        registerReceiver(receiver, myIntentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    /**
     * Routes each scan by mask, checking shelf first and goods code second; a code matching
     * neither goes to the other-code field without any format check. The receiver never overwrites
     * a field that has focus. When the confirm checkbox is ticked, a goods-code scan submits at
     * once. For example, with a shelf already set, scanning an item posts the put with no button
     * press; with an empty shelf, TryConfirm only moves focus to the shelf field.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.android.server.scannerservice.broadcast")) {
                String barcode = intent.getExtras().getString("scannerdata");
                if (xTool.isMaskMatch(barcode, xData.getMskSHELF())) {
                    if (!mTxtShelfView.hasFocus()) {
                        mTxtShelfView.setText(barcode);
                    }
                } else if (xTool.isMaskMatch(barcode, xData.getMskGGCODE())) {
                    if (!mTxtgCodeView.hasFocus()) {
                        mTxtgCodeView.setText(barcode);
                    }
                    // This runs even when the goods-code field had focus and kept its typed text,
                    // so that text is what gets submitted.
                    if (mChkConfirm.isChecked()) {
                        TryConfirm();
                    }
                }else {
                    //其他条码不检查格式，直接放入sCode栏
                    if (!mTxtsCodeView.hasFocus()) {
                        mTxtsCodeView.setText(barcode);
                    }
                }
            }
        }
    };

    @Override
    public void onBackPressed(){
        // Back sends the whole task to the background rather than finishing; only DoBack closes
        // this screen.
        moveTaskToBack(true); // 屏蔽后退键
    }

    /*
      * 关闭
      */
    public void DoBack(View v){
        finish(); }

    /*
      * 清零
      */
    public void TryClear(){
        // Skipped while a put is in flight, so the fields the reply relates to stay intact.
        if (mShelfPutTask == null) {
            miID = 0;
            mTxtgCodeView.setError(null);
            mTxtShelfView.setError(null);
            mTxtsCodeView.setError(null);
            mTxtgCodeView.setText("");
            mTxtShelfView.setText("");
            mTxtsCodeView.setText("");
            mMessView.setText("");
            mTxtScanView.setText("");
            mTxtScanView.requestFocus();
        }

    }

    /*
      * 清零
      */
    public void DoClear(View v){
        TryClear();
    }
    /*
      * 确认上架
      */
    public void DoConfirm(View v){
        TryConfirm();
    }

    /**
     * Fields are not trimmed here. Goods code is checked before shelf, so when both are empty
     * focus goes to the goods-code field. The other code may be empty and is still sent.
     */
    private void TryConfirm(){
        if (mShelfPutTask == null) {
            mTxtgCodeView.setError(null);
            mTxtShelfView.setError(null);
            mTxtsCodeView.setError(null);
            String cgCode = mTxtgCodeView.getText().toString();
            String cShelf = mTxtShelfView.getText().toString();
            String csCode = mTxtsCodeView.getText().toString();

            boolean cancel = false;
            View focusView = mTxtScanView;

            if (cgCode.length() < 1) {
                cancel = true;
                focusView = mTxtgCodeView;
            } else if (cShelf.length() < 1) {
                cancel = true;
                focusView = mTxtShelfView;
            }

            if (cancel) {
                focusView.requestFocus();
            } else {
                mShelfPutTask = new ShelfPutTask(cgCode, cShelf, csCode);
                mShelfPutTask.execute((Void) null);
            }
        }
    }

    public class ShelfPutTask extends AsyncTask<Void, Void, JSONObject> {
        private final String mgCode;
        private final String mShelf;
        private final String msCode;
        ShelfPutTask(String gCode, String Shelf,String sCode) {
            mgCode = gCode;
            mShelf = Shelf;
            msCode = sCode;
        }
        @Override
        protected JSONObject doInBackground(Void... params) {

            String cGuid = xTool.getGUID();
            int iTimeStamp = xTool.getTimeStampUTC();

            String s = xTool.MadeJsonHead("pdawShelfPut",iTimeStamp,cGuid,xData.getAccount(),xData.getPdaKey());
            String s1 = xTool.MadeJsonStrEx("cDepot",xData.getDepot(),true);
            String s2 = xTool.MadeJsonStrEx("cgCode",mgCode,true);
            String s3 = xTool.MadeJsonStrEx("cShelf",mShelf,true);
            String s4 = xTool.MadeJsonStrEx("csCode",msCode,false);

            // The body is kept in mDebug and posted to the PDA API URL; a null result is handled
            // as an error in onPostExecute.
            mDebug = s + s1+ s2+ s3 + s4+"\"}";
            return (new JSONParser()).getJSONFromPost(xData.getPdaApi(), mDebug);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // Cleared before parsing, so a later put can start even if this reply is bad.
            mShelfPutTask = null;
            try {
                if (jsonObject == null) {
                    throw (new JSONException("no data available"));
                }
                jsonObject.keys();
                int iRet = jsonObject.getInt("ReturnValue");
                // A ReturnValue of zero or below is a refusal: a fail sound plays and the server
                // message from cMess is shown. Focus goes to the shelf field for -13 and to the
                // goods-code field for every other code.
                if (iRet <= 0) {
                    MainActivity.getDefault().TrySoundWav(xData.SysWav.fail);
                    String sMess = jsonObject.getString("cMess");
                    Toast.makeText(ShelfPutActivity.this, sMess, Toast.LENGTH_LONG).show();
                    if (iRet == -13){
                        mTxtShelfView.requestFocus();
                    }else{
                        mTxtgCodeView.requestFocus();
                    }
                }else{
                    MainActivity.getDefault().TrySoundWav(xData.SysWav.ok);
                    // iwsioID is kept in miID and shown with the echoed cgCode and cShelf; the
                    // shelf and other-code fields keep their values for the next item.
                    miID=jsonObject.getInt("iwsioID");
                    mTxtgCodeView.setText("");

                    String ss="上架成功\n记录ID:";
                    ss+=Integer.toString(miID);
                    ss+="\n编码:";ss+=jsonObject.getString("cgCode");
                    ss+="\n架位:"; ss+=jsonObject.getString("cShelf");
                    ss+="\n\n请继续...";
                    mMessView.setText(ss);

                    mTxtScanView.setText("");
                    mTxtScanView.requestFocus();
                }
            }
            catch (JSONException e) {
                // A JSON failure plays the stop sound and shows the error, but unlike the query
                // screen it leaves the activity open and every field as it was.
                MainActivity.getDefault().TrySoundWav(xData.SysWav.stop);
                Toast.makeText(ShelfPutActivity.this,
                        "服务器连接异常:"+e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
        /**
         * Cancellation also frees the busy flag.
         */
        @Override
        protected void onCancelled() { mShelfPutTask = null; }
    }
}
