/*
 * Looks up which goods sit on one warehouse shelf and shows them as a table. The shelf code comes
 * from the shelf field, filled either by typing or by a scanner broadcast whose barcode matches
 * the shelf mask. Pressing query starts ShelfGoodsQueryTask, which posts a JSON request to the PDA
 * API on a background thread and then builds a heading and a code/quantity/name table inside
 * mDetailLayout on the UI thread. The mShelfGoodsQueryTask field doubles as a busy flag: query and
 * clear do nothing while it is set, and the task clears it when it ends or is cancelled.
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
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShelfGoodsActivity extends Activity implements View.OnClickListener{

    public Intent mIt;
    public EditText mTxtShelfView;
    public EditText mTxtScanView;
    public LinearLayout mDetailLayout;
    Button mbtnQuery;
    Button mbtnBack;

    /**
     * Non-null while a query is in flight; TryQuery and TryClear check it, so only one request
     * runs at a time and the results area is not cleared under a running task.
     */
    private ShelfGoodsQueryTask mShelfGoodsQueryTask = null;
    /**
     * Holds the last request body that was posted; it stays "@" until the first query runs.
     */
    public String mDebug = "@";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shelf_goods);

        // The receiver is registered here and unregistered in onDestroy, so scans reach this
        // screen for its whole lifetime, not only while it is in the foreground.
        registerBoradcastReceiver();

        mbtnQuery = (Button)findViewById(R.id.btn_query);
        mbtnBack = (Button) findViewById(R.id.btn_close);

        mbtnBack.setOnClickListener(this);
        mbtnQuery.setOnClickListener(this);

        mDetailLayout = (LinearLayout) findViewById(R.id.detail_layout);
        mTxtShelfView = (EditText) findViewById(R.id.edt_shelf);
        mTxtScanView = (EditText) findViewById(R.id.edt_scan);

        mIt = getIntent();
        String sTitle = "架位物品查询[" + xData.getDepot()+"]";
        setTitle(sTitle);

        // Focus starts on the scan field, which the clear and success paths also return to.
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
     * Takes barcodes from the scanner service broadcast. Only codes that match the shelf mask are
     * used; anything else is ignored here. A matching code is written into the shelf field only
     * when that field lacks focus, so a scan does not overwrite text being typed there. The query
     * does not start on its own; the user still presses query.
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
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                finish();
                break;
            case R.id.btn_query:
                TryQuery();
                break;
            default:
                break;
        }
    }

    public void DoClear(View v){ TryClear(); }

    /*
     * 清零
     */
    public void TryClear(){
        // Ignored while a query runs, so the layout the task is about to fill is not emptied
        // beneath it.
        if (mShelfGoodsQueryTask == null) {
            mTxtShelfView.setError(null);
            mTxtShelfView.setText("");
            // Removes every heading and table added by earlier queries; without this they keep
            // stacking up.
            mDetailLayout.removeAllViews();
            mTxtScanView.setText("");
            mTxtScanView.requestFocus();
        }
    }

    /*
      * 关闭
      */
    public void DoBack(View v){ finish(); }


    /**
     * Reads and trims the shelf field, so "  A01 " is sent as "A01"; an empty or whitespace-only
     * value just sends focus to the scan field and no request is made.
     */
    private void TryQuery(){
        if (mShelfGoodsQueryTask == null) {
            mTxtShelfView.setError(null);
            String cShelf = mTxtShelfView.getText().toString();
            cShelf = cShelf.trim();
            boolean cancel = false;
            View focusView = mTxtScanView;

            if (cShelf.length() < 1){
                cancel = true;
            }

            if (cancel) {
                focusView.requestFocus();
            } else {
                mShelfGoodsQueryTask = new ShelfGoodsQueryTask(cShelf);
                mShelfGoodsQueryTask.execute((Void) null);
            }
        }
    }

    /**
     * Runs one shelf query: the request is built and posted off the UI thread, and the reply is
     * turned into views on the UI thread.
     */
    public class ShelfGoodsQueryTask extends AsyncTask<Void, Void, JSONObject> {
        private final String tShelf;

        ShelfGoodsQueryTask(String cShelf) {
            tShelf = cShelf;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {

            String cGuid = xTool.getGUID();
            int iTimeStamp = xTool.getTimeStampUTC();

            // The header carries the action name, a UTC timestamp, a fresh GUID, and the account
            // and PDA key from xData; depot and shelf follow as the request fields.
            String s = xTool.MadeJsonHead("pdawShelfQuery", iTimeStamp, cGuid, xData.getAccount(), xData.getPdaKey());
            String s1 = xTool.MadeJsonStrEx("cDepot", xData.getDepot(), true);
            String s2 = xTool.MadeJsonStrEx("cqShelf", tShelf, false);
            // The closing brace completes the JSON object; the body is kept in mDebug and posted
            // to the PDA API URL.
            mDebug = s + s1+ s2+"}";
            return (new JSONParser()).getJSONFromPost(xData.getPdaApi(), mDebug);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // Clearing the busy flag first lets a new query start even if the parsing below
            // throws.
            mShelfGoodsQueryTask = null;
            try {
                // A missing reply is turned into a JSONException so it takes the same error path
                // as a malformed one.
                if (jsonObject == null) {
                    throw (new JSONException("no data available"));
                }
                jsonObject.keys();
                int iRet = jsonObject.getInt("ReturnValue");
                // A ReturnValue of zero or below is a refusal: a fail sound plays and the server's
                // cMess text is shown. Only codes -2 and 0 move focus back to the scan field;
                // other non-positive codes leave focus where it is.
                if (iRet <= 0) {
                    MainActivity.getDefault().TrySoundWav(xData.SysWav.fail);
                    String sMess = jsonObject.getString("cMess");
                    Toast.makeText(ShelfGoodsActivity.this, sMess, Toast.LENGTH_LONG).show();
                    if (iRet == -2 || iRet == 0){
                        mTxtScanView.requestFocus();
                    }
                }else{
                    MainActivity.getDefault().TrySoundWav(xData.SysWav.ok);

                    jsonObject.getInt("iTotalRec");
                    // RecList holds one object per goods line with cgCode, iCount and cgName; the
                    // heading uses the shelf name echoed back in cqShelf, not the typed text.
                    JSONArray RecList = jsonObject.getJSONArray("RecList");
                    String cShelfName = jsonObject.getString("cqShelf");

                    String ss = "架位:" + cShelfName;
                    TextView textView = new TextView(ShelfGoodsActivity.this);
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    textView.setLayoutParams(params);
                    textView.setText(ss);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    // Views are appended, not replaced, so the results of a second query appear
                    // below the first until TryClear is called.
                    mDetailLayout.addView(textView);

                    TableLayout tablelayout = new TableLayout(ShelfGoodsActivity.this);
                    LinearLayout.LayoutParams tps = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    tps.topMargin = 10;
                    tps.bottomMargin = 10;
                    tps.rightMargin = 10;
                    tps.leftMargin = 10;
                    tablelayout.setLayoutParams(tps);
                    // All three columns stretch to share the table width; the code and quantity
                    // header cells are also given fixed pixel widths of 150 and 60.
                    tablelayout.setStretchAllColumns(true);

                    TableRow tableRow = new TableRow(ShelfGoodsActivity.this);
                    TextView textView1 = new TextView(ShelfGoodsActivity.this);
                    textView1.setText("统一编码");
                    textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    textView1.setWidth(150);
                    tableRow.addView(textView1);
                    TextView textView2 = new TextView(ShelfGoodsActivity.this);
                    textView2.setText("数量");
                    textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    textView2.setWidth(60);
                    tableRow.addView(textView2);
                    TextView textView3 = new TextView(ShelfGoodsActivity.this);
                    textView3.setText("品名");
                    textView3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    tableRow.addView(textView3);
                    tablelayout.addView(tableRow);

                    // One row per record, in the order the server sent them; an empty RecList
                    // leaves just the shelf heading and the header row.
                    for (int i1 = 0; i1 < RecList.length();i1++){
                        JSONObject cs= RecList.getJSONObject(i1);
                        TableRow tRow = new TableRow(ShelfGoodsActivity.this);

                        TextView tv1 = new TextView(ShelfGoodsActivity.this);
                        String t1 = cs.getString("cgCode");
                        tv1.setText(t1);
                        tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        tRow.addView(tv1);
                        // A value that cannot be read as an int throws here and lands in the catch
                        // block, dropping the whole table.
                        int iQuntity = cs.getInt("iCount");
                        TextView tv2 = new TextView(ShelfGoodsActivity.this);
                        tv2.setText(Integer.toString(iQuntity));
                        tv2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        tRow.addView(tv2);
                        TextView tv3 = new TextView(ShelfGoodsActivity.this);
                        tv3.setText(cs.getString("cgName"));
                        tv3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        tRow.addView(tv3);

                        tablelayout.addView(tRow);
                    }

                    mDetailLayout.addView(tablelayout);
                    // After a successful query the scan field is emptied and refocused for the
                    // next scan.
                    mTxtScanView.setText("");
                    mTxtScanView.requestFocus();
                }
            }
            catch (JSONException e) {
                // Any JSON failure, including a missing reply or a missing key, shows the message
                // and then closes the activity with finish().
                Toast.makeText(ShelfGoodsActivity.this,"服务器连接异常:"+e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
                finish();
            }

        }
        /**
         * Cancellation also clears the busy flag so the screen does not stay locked.
         */
        @Override
        protected void onCancelled() { mShelfGoodsQueryTask = null; }
    }

}
