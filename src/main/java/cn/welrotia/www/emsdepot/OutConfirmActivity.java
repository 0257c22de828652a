/*
 * Confirms a parcel's outbound dispatch. A number typed into mTxtNumView, or delivered by the
 * scanner broadcast, is posted to the PDA API as a pdawOrderOut request with the depot and the
 * number-type flag from mRgNumType. TryConfirm is the single entry point for the Enter key, the
 * confirm button and the scanner. It starts at most one OutConfirmTask at a time, using
 * mOutConfirmTask as the busy flag. The task builds the JSON body off the UI thread, and
 * onPostExecute clears the flag, plays a result sound, writes the outcome into mMessView and
 * resets the inputs for the next scan.
 */
package cn.welrotia.www.emsdepot;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class OutConfirmActivity extends Activity {
    public Intent mIt;
    /**
     * Holds the most recent request body assembled in doInBackground, and is written from the
     * background thread.
     */
    public String mDebug = "@";
    /**
     * Non-null while a request is in flight. TryConfirm and TryClear return early while it is set,
     * and onPostExecute and onCancelled reset it to null.
     */
    private OutConfirmTask mOutConfirmTask = null;

    public EditText mTxtScanView;       //包裹条码
    public TextView mMessView;          //消息显示

    public EditText mTxtNumView;        //内单号
    public RadioGroup mRgNumType;

    /**
     * Set from the ioID of the last successful response and reset to 0 by TryClear; a rejected
     * response leaves it unchanged.
     */
    public int miID = 0;                //订单ID

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_out_confirm);

        // Unregistered only in onDestroy, so scans keep arriving while Back has moved the task to
        // the background.
        registerBoradcastReceiver();
        mTxtScanView = (EditText) findViewById(R.id.edt_scan);
        mMessView = (TextView) findViewById(R.id.txt_mess);
        mTxtNumView = (EditText) findViewById(R.id.edt_num);
        mTxtNumView.setOnKeyListener(onKey);
        mRgNumType = (RadioGroup) findViewById(R.id.rg_numtype);
        // Preselects rdo_numx, so requests send bNo false until the user picks rdo_nox.
        mRgNumType.check(R.id.rdo_numx);
        mIt = getIntent();

        mTxtScanView.requestFocus();
    }

    View.OnKeyListener onKey = new View.OnKeyListener(){
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Enter is reported on both key down and key up; the pending-task check in TryConfirm
            // stops the second call from starting another request while the first is running.
            // Returning false leaves the key to the EditText's own handling.
            if (keyCode == KeyEvent.KEYCODE_ENTER) TryConfirm();
            return false;
        }
    };

    //扫码广播接收器
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.android.server.scannerservice.broadcast")) {
                String barcode = intent.getExtras().getString("scannerdata");

                // A scan is written into the number field only when that field lacks focus; a scan
                // arriving while it has focus is ignored here. Codes of 6 or more characters
                // confirm at once, so a 5-character scan such as 12345 only fills the field.
                if (!mTxtNumView.hasFocus()) {
                    mTxtNumView.setText(barcode);
                    if (barcode.length() >= 6) TryConfirm();
                }
            }
        }
    };
    public void registerBoradcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("com.android.server.scannerservice.broadcast");
        registerReceiver(receiver, myIntentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    @Override
    public void onBackPressed(){
        // Back keeps the activity alive instead of finishing it; DoBack is the path that finishes
        // it.
        moveTaskToBack(true);		//设置该activity为后台运行
    }

    public void DoBack(View view) {
        this.finish();
    }

    public void DoClear(View view) {
        TryClear();
    }
    public void TryClear() {
        //尝试清除数据
        if (mOutConfirmTask != null) return;
        // Nothing is cleared while a request is pending (the return above); otherwise the order
        // ID, the error marks, both fields and the message area are reset and focus returns to the
        // scan field.
        miID = 0;
        mTxtNumView.setError(null);
        mTxtScanView.setError(null);
        mTxtNumView.setText("");
        mMessView.setText("");
        mTxtScanView.setText("");
        mTxtScanView.requestFocus();
    }

    public void DoConfirm(View view) {
        TryConfirm();
    }
    private void TryConfirm() {
        if (mOutConfirmTask != null) return;
        mTxtNumView.setError(null);

        boolean bNo = false;
        int cNumType = mRgNumType.getCheckedRadioButtonId();
        // Only rdo_nox sets bNo; any other checked ID, including none (-1), leaves it false.
        if (cNumType == R.id.rdo_nox) bNo = true;

        String cNum = mTxtNumView.getText().toString();

        boolean cancel = false;
        View focusView = null;
        // An empty number sends nothing and only moves focus to the scan field; any non-empty
        // text, even a single character, is sent as is.
        if (cNum.length() < 1) {
            focusView = mTxtScanView;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            // The task is stored before execute, so a second TryConfirm during the request returns
            // at the guard above.
            mOutConfirmTask = new OutConfirmTask(cNum,bNo);
            mOutConfirmTask.execute((Void) null);
        }
    }

    /**
     * Captures the number and flag when created, so edits to the fields during the request do not
     * change what is sent.
     */
    public class OutConfirmTask extends AsyncTask<Void, Void, JSONObject> {
        private final String mNum;
        private final boolean bNo;

        OutConfirmTask(String Num,boolean No) {
            mNum = Num;
            bNo = No;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            String cGuid = xTool.getGUID();
            int iTimeStamp = xTool.getTimeStampUTC();

            // The body is built from string fragments: the pdawOrderOut header with timestamp,
            // GUID, account and PDA key, then depot, number and bNo, then a closing quote and
            // brace appended by hand.
            String s = xTool.MadeJsonHead("pdawOrderOut", iTimeStamp, cGuid, xData.getAccount(), xData.getPdaKey());
            String s1 = xTool.MadeJsonStrEx("cDepot", xData.getDepot(), true);
            String s2 = xTool.MadeJsonStrEx("cNum", mNum, true);
            String s3 = xTool.MadeJsonBool("bNo", bNo, false);
            mDebug = s + s1 + s2 + s3 + "\"}";

            JSONParser jsonParser = new JSONParser();
            JSONObject json = jsonParser.getJSONFromPost(xData.getPdaApi(), mDebug);
            return json;
        }

        @Override
        protected void onPostExecute(final JSONObject jsonObject) {
            // Cleared first so that every exit below, including the JSONException path, lets the
            // next confirm start.
            mOutConfirmTask = null;
            try {
                if (jsonObject == null) throw new JSONException("no data available");

                jsonObject.keys();
                int iRet = jsonObject.getInt("ReturnValue");
                // A ReturnValue of 0 or below is a rejection shown with the server's cMess; 1 or
                // more is success.
                if (iRet<=0) {
                    MainActivity.getDefault().TrySoundWav(xData.SysWav.fail);
                    String sMess = jsonObject.getString("cMess");
                    String ss = "尝试出库[";
                    // Reads the number field before it is cleared below, so the message names the
                    // number that was tried.
                    ss += mTxtNumView.getText().toString();
                    ss += "]\r\n";
                    ss += sMess;
                    mMessView.setText(ss);
                    mTxtNumView.setText("");
                    mTxtScanView.setText("");
                    mTxtScanView.requestFocus();
                } else {
                    MainActivity.getDefault().TrySoundWav(xData.SysWav.ok);
                    Toast.makeText(OutConfirmActivity.this, "出库成功", Toast.LENGTH_LONG).show();
                    miID = jsonObject.getInt("ioID");     //订单ID

                    // Every key here is read strictly. If one is missing, the JSONException path
                    // runs after the success sound and toast have already played, and the fields
                    // are not reset.
                    int irID = jsonObject.getInt("irID");  //快递业务ID
                    mTxtNumView.setText("");
                    String ss = "出库成功";
                    ss += "\n仓库订单ID:";
                    ss += Integer.toString(miID);
                    ss += "\n快递业务ID:";
                    ss += Integer.toString(irID);
                    ss += "\n内单号:";
                    ss += jsonObject.getString("cNum");
                    ss += "\n转单号:";
                    ss += jsonObject.getString("cNo");
                    ss += "\n目的地:";
                    ss += jsonObject.getString("cDes");

                    ss += "\n快递类别:";
                    ss += jsonObject.getString("cEmsKind");

                    ss += "\n重量:";
                    double ff = jsonObject.getDouble("fWeight");    //重量
                    ss += Double.toString(ff);

                    ss += "\n托运备注:";
                    ss += jsonObject.getString("cTransNote");

                    ss += "\n标签:";
                    ss += jsonObject.getString("cMark");

                    ss += "\n备注:";
                    ss += jsonObject.getString("cMemo");

                    ss += "\n\n请继续...";

                    mMessView.setText(ss);
                    mTxtNumView.setText("");
                    mTxtScanView.setText("");
                    mTxtScanView.requestFocus();
                }
            } catch (JSONException e) {
                // Covers a null response, a malformed body and any missing key. The inputs are
                // left as they were, so the same number can be confirmed again.
                MainActivity.getDefault().TrySoundWav(xData.SysWav.stop);
                Toast.makeText(OutConfirmActivity.this, "服务器连接异常:" + e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }

        }

        @Override
        protected void onCancelled() {
            // Reset here too, so a cancelled task does not block later confirms.
            mOutConfirmTask = null;
        }
    }
}
