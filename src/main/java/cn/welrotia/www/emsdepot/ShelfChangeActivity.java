/*
 * Takes an item off a shelf at the current depot. An item code and a shelf are required, and an
 * extra code is optional; each can be typed or filled in from scanner broadcasts. TryConfirm
 * checks the two required fields and starts a ShelfChangeTask, which posts a JSON request on a
 * background thread and reports the server's reply on the UI thread. The mShelfChangeTask field
 * acts as a busy flag shared by confirm, clear and the task callbacks: it is set when a request
 * starts and cleared when the request finishes or is cancelled.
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

public class ShelfChangeActivity extends  Activity {
    // UI references.
    public EditText mTxtScanView;
    /**
     * mTxtsCodeView is never assigned in this activity, so it stays null and the null checks in
     * TryClear skip it.
     */
    public EditText mTxtgCodeView,mTxtShelfView,mTxtsCodeView;
    public TextView mMessView;
    public CheckBox mChkConfirm;
    public Intent mIt;
    // last request body sent to the server
    public String mDebug="@";
    /**
     * Non-null exactly while a request is in flight; TryConfirm and TryClear both return early
     * while it is set.
     */
    private ShelfChangeTask mShelfChangeTask = null;
    /**
     * Item ID taken from the last successful reply; TryClear resets it to 0.
     */
    public int miID=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shelf_change);
        // Registering before the fields are looked up is fine, because broadcasts are delivered on
        // the main thread, which stays in onCreate until every field below is assigned.
        registerBoradcastReceiver();

        mTxtScanView   = (EditText) findViewById(R.id.edt_scan);
        mTxtgCodeView  = (EditText) findViewById(R.id.edt_gcode);
        mTxtShelfView  = (EditText) findViewById(R.id.edt_shelf);
        mMessView   = (TextView) findViewById(R.id.txt_mess);
        mChkConfirm = (CheckBox) findViewById(R.id.chk_confirm);
        mIt=getIntent();
        String sTitle="更改物品架位[" + xData.getDepot() +"]";
        setTitle(sTitle);

        mTxtScanView.requestFocus();
    }
    @Override
    public void onBackPressed() {
        // Back only sends the whole task to the background, so this screen and its scanner
        // receiver stay alive; DoBack is what actually closes it.
        moveTaskToBack(true);
    }

    // 按钮：返回事件
    public void DoBack(View v) {
        finish();
    }
    // clears the inputs and the message
    public void TryClear(){
        // Does nothing while a request is running, so the fields stay as they were until the reply
        // arrives.
        if (mShelfChangeTask == null) {
            miID=0;
            mTxtgCodeView.setError(null);
            mTxtShelfView.setError(null);
            if (mTxtsCodeView != null) {
                mTxtsCodeView.setError(null);
            }

            mTxtgCodeView.setText("");
            mTxtShelfView.setText("");
            if (mTxtsCodeView != null) {
                mTxtsCodeView.setText("");
            }
            mMessView.setText("");
            mTxtScanView.setText("");
            mTxtScanView.requestFocus();;
        }
    }
    public void DoClear(View v) {
        TryClear();
    }
    // 按钮：Confirm confirm
    public void DoConfirm(View v) {
        TryConfirm();
    }
    private void TryConfirm() {
        // Drops a second confirm, such as one from a repeated scan with auto-confirm on, while the
        // first request is pending.
        if (mShelfChangeTask!= null) {
            return;
        }

        // Reset errors.
        mTxtgCodeView.setError(null);
        mTxtShelfView.setError(null);

        String cgCode=mTxtgCodeView.getText().toString();
        String cShelf =mTxtShelfView.getText().toString();

        boolean cancel = false;
        View focusView = mTxtScanView;

        // The item code is checked first, so if both fields are empty the focus goes to the item
        // code field. No error text is set; only the focus moves.
        if (cgCode.length()<1){
            focusView = mTxtgCodeView;
            cancel = true;
        } else if (cShelf.length()<1){
            focusView = mTxtShelfView;
            cancel = true;
        }

        if (cancel) {
            // reset focus on error
            focusView.requestFocus();
        } else {
            // kick off a background task to change the shelf
            mShelfChangeTask = new ShelfChangeTask(cgCode,cShelf);
            // An AsyncTask can run only once, so each confirm builds a new instance.
            mShelfChangeTask.execute((Void) null);
        }
    }
    /**
     * Asynchronous task that asks the server to move an item to another shelf.
     */
    public class ShelfChangeTask extends AsyncTask<Void, Void, JSONObject> {

        private final String mgCode;
        private final String mShelf;

        ShelfChangeTask(String gCode,String Shelf) {
            mgCode   = gCode;
            mShelf = Shelf;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            String cGuid=xTool.getGUID();
            int  iTimeStamp=xTool.getTimeStampUTC();
            // The body is built by concatenation: a header naming the pdawShelfChange action with
            // a fresh GUID, a UTC timestamp, the account and the PDA key, then the depot, the item
            // code (sent under the key cqgCode) and the target shelf.
            String s   =xTool.MadeJsonHead("pdawShelfChange",iTimeStamp,cGuid, xData.getAccount(), xData.getPdaKey());
            String s1  =xTool.MadeJsonStrEx("cDepot", xData.getDepot(),true);
            String s2  =xTool.MadeJsonStrEx("cqgCode",mgCode,true);
            String s3  =xTool.MadeJsonStrEx("cShelf", mShelf,false);

            // Every field except the last is built with true. The last one is built with false,
            // and the body is then closed here by appending a quote and a brace.
            mDebug=s+s1+s2+s3+"\"}";

            JSONParser jsonParser = new JSONParser();
            // The result may be null; onPostExecute treats that as a connection error.
            JSONObject json = jsonParser.getJSONFromPost(xData.getPdaApi(),mDebug);
            return json;
        }

        @Override
        protected void onPostExecute(final JSONObject jsonObject) {
            // Cleared before any parsing, so even a reply that throws leaves the screen able to
            // confirm again.
            mShelfChangeTask = null;

            try{
                if(jsonObject==null) {
                    throw new JSONException("no data available");
                }

                jsonObject.keys();
                int iRet=jsonObject.getInt("ReturnValue");
                // A ReturnValue of zero or below is a rejection. The server's cMess is shown, and
                // a value of -13 puts focus on the shelf field while any other value puts it on
                // the item code field; for example, -5 focuses the item code field.
                if (iRet<=0){
                    MainActivity.getDefault().TrySoundWav(xData.SysWav.fail);
                    String sMess=jsonObject.getString("cMess");
                    Toast.makeText(ShelfChangeActivity.this, sMess, Toast.LENGTH_LONG).show();
                    if (iRet==-13){
                        mTxtShelfView.requestFocus();
                    } else{
                        mTxtgCodeView.requestFocus();
                    }
                } else {
                    MainActivity.getDefault().TrySoundWav(xData.SysWav.ok);
                    miID=jsonObject.getInt("iwGiid");
                    // On success only the item code is cleared and the shelf is kept, so the next
                    // scanned item goes to the same shelf.
                    mTxtgCodeView.setText("");
                    String ss="更改架位成功\n物品ID:";
                    ss=ss + Integer.toString(miID);
                    ss=ss+ "\n品名:" + jsonObject.getString("cgName");
                    ss=ss+ "\n统一编码:" + jsonObject.getString("cgCode");
                    ss=ss+ "\n原架位:" + jsonObject.getString("cShelf_o");
                    ss=ss+ "\n新架位:" + jsonObject.getString("cShelf");
                    ss=ss + "\n\n请继续...";
                    mMessView.setText(ss);
                    mTxtScanView.setText("");
                    mTxtScanView.requestFocus();;
                }
            }catch (JSONException e) {
                MainActivity.getDefault().TrySoundWav(xData.SysWav.stop);
                Toast.makeText(ShelfChangeActivity.this, "服务器连接异常:" + e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            // Releases the busy flag so that confirm and clear work again after a cancel.
            mShelfChangeTask = null;
        }
    }
    // routes scanner broadcasts to the shelf or item code field
    private BroadcastReceiver receiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.android.server.scannerservice.broadcast")) {
                Bundle bundle = intent.getExtras();
                String scanResult=bundle.getString("scannerdata");
                // The shelf mask is tested first, so a value that matches both masks counts as a
                // shelf. A field that has focus is never overwritten.
                if (xTool.isMaskMatch(scanResult,xData.getMskSHELF())){
                    // it is  shelf
                    if (!mTxtShelfView.hasFocus()){
                        mTxtShelfView.setText(scanResult);
                    }
                } else if (xTool.isMaskMatch(scanResult,xData.getMskGGCODE())){
                    if (!mTxtgCodeView.hasFocus()){
                        mTxtgCodeView.setText(scanResult);
                    }
                    // With the box ticked, scanning an item code submits it at once with whatever
                    // shelf is already entered. TryConfirm still stops on empty fields or a
                    // pending request. Scans matching neither mask are ignored in this activity.
                    if (mChkConfirm.isChecked()){
                        TryConfirm();
                    }
                }
            }
        }
    };
    private void registerBoradcastReceiver(){
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("com.android.server.scannerservice.broadcast");
        registerReceiver(receiver, myIntentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; unregistering a receiver that is not registered
        // throws.
        unregisterReceiver(receiver);
    }
}
