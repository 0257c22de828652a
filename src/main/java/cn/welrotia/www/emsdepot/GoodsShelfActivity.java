/*
 * Looks up which shelves hold a goods item in the current depot and how many units each shelf
 * holds. A scanner broadcast puts a matching barcode into the code field. The Query button then
 * starts a background task that posts a JSON request to the PDA API. A successful reply adds the
 * item's ID, its name and a table of shelf and count rows to the detail layout. The
 * mGoodsShelfQueryTask field also works as a busy flag: query and clear do nothing while it is
 * non-null, and the task sets it back to null when it finishes or is cancelled.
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

/**
 * Acts as its own click listener, so the back and query buttons are routed through onClick by view
 * id.
 */
public class GoodsShelfActivity extends Activity  implements View.OnClickListener {

    public EditText mTxtgCodeView;
    public EditText mTxtScanView;

    Button mbtnBack;
    Button mbtnQuery;
    // UI references.

    public LinearLayout mDetailLayout;

    public Intent mIt;
    private GoodsShelfQueryTask mGoodsShelfQueryTask = null;

    /**
     * Holds iwGiid from the first record of the last successful query; TryClear sets it back to 0.
     */
    public int migID = 0;
    /**
     * Keeps the last request body; the background thread writes it and the same string is posted.
     */
    public String mDebug = "@";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_shelf);
        // Paired with unregisterReceiver in onDestroy, so each created screen registers exactly
        // once.
        registerBoradcastReceiver();

        mbtnQuery = (Button) findViewById(R.id.btn_query);
        mbtnBack = (Button) findViewById(R.id.btn_close);

        mbtnBack.setOnClickListener(this);
        mbtnQuery.setOnClickListener(this);

        mDetailLayout = (LinearLayout) findViewById(R.id.detail_layout);

        mTxtgCodeView = (EditText) findViewById(R.id.edt_gcode);

        mTxtScanView = (EditText) findViewById(R.id.edt_scan);

        mIt = getIntent();
        String sTitle = String.format("物品架位查询[%s]", xData.getDepot());
        setTitle(sTitle);
        // Focus starts on the scan field, so the receiver is free to fill the code field.
        mTxtScanView.requestFocus();
    }
    private void registerBoradcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("com.android.server.scannerservice.broadcast");
        // registerReceiver
        registerReceiver(receiver, myIntentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }
    // broadcast receiver
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter only has this action, but the check keeps any other intent from reaching
            // the extras.
            if (intent.getAction().equals("com.android.server.scannerservice.broadcast")) {
                String barcode = intent.getExtras().getString("scannerdata");
                // Barcodes that do not match the goods-code mask are dropped without feedback.
                if (xTool.isMaskMatch(barcode, xData.getMskGGCODE()))
                {
                    // A scan is ignored while the code field has focus, so it does not overwrite
                    // text being typed there. A scan only fills the field; the query still waits
                    // for the button.
                    if (mTxtgCodeView.hasFocus() == false) {
                        mTxtgCodeView.setText(barcode);
                    }
                }
            }
        }
    };
    /**
     * Runs only when no query is in flight, so a late reply cannot add its views to a cleared
     * screen.
     */
    public void TryClear() { //清数据
        if (mGoodsShelfQueryTask == null) {
            migID = 0;
            mTxtgCodeView.setError(null);
            mTxtgCodeView.setText("");
            mDetailLayout.removeAllViews();
            mTxtScanView.setText("");
            mTxtScanView.requestFocus();
        }
    }
    private void TryQuery() {
        if (mGoodsShelfQueryTask == null) {

            // Reset errors.
            mTxtgCodeView.setError(null);

            String cgCode = mTxtgCodeView.getText().toString();
            cgCode = cgCode.trim();
            boolean cancel = false;
            // An empty or all-space code, for example "  " trimmed to "", sends no request and
            // only moves focus back to the scan field.
            View focusView = mTxtScanView;
            if (cgCode.length() < 1) {
                cancel = true;
            }

            if (cancel) {
                focusView.requestFocus();
            } else {
                // The field is set before execute, which blocks a second query until this one
                // ends.
                mGoodsShelfQueryTask = new GoodsShelfQueryTask(cgCode);
                mGoodsShelfQueryTask.execute((Void) null);
            }
        }
    }
    public class GoodsShelfQueryTask extends AsyncTask<Void, Void, JSONObject> {

        private final String tgCode;

        GoodsShelfQueryTask(String gCode) {
            tgCode = gCode;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // Each request gets a fresh GUID and a UTC timestamp, and both go into the head.
            String cGuid = xTool.getGUID();

            int iTimeStamp = xTool.getTimeStampUTC();
            String sHead = xTool.MadeJsonHead("pdawShelfGoods", iTimeStamp, cGuid, xData.getAccount(), xData.getPdaKey());
            String sDepot = xTool.MadeJsonStrEx("cDepot", xData.getDepot(), true);
            String sCode = xTool.MadeJsonStrEx("cqgCode", tgCode, false);
            // The head opens the JSON object, the depot and code fields follow, and the closing
            // brace is added here.
            mDebug = sHead + sDepot + sCode + "}";

            JSONParser jParser = new JSONParser();
            // The result may be null; onPostExecute turns that into the error path.
            JSONObject json = jParser.getJSONFromPost(xData.getPdaApi(),mDebug);
            return json;
        }

        @Override
        protected void onPostExecute(final JSONObject jsonObject) {
            // Cleared first, so the busy flag is reset even when parsing below throws.
            mGoodsShelfQueryTask = null;

            try {

                // A null reply is raised as a JSONException, so it gets the same toast and finish
                // as a malformed one.
                if (jsonObject == null) {
                    throw new JSONException("no data available");
                }

                jsonObject.keys();

                int iRet = jsonObject.getInt("ReturnValue");

                // A ReturnValue of 0 or less means failure and cMess is shown. Only -2 and 0 move
                // focus back to the scan field; for example, -1 leaves focus where it is.
                if (iRet <= 0) {
                    // failed

                    MainActivity.getDefault().TrySoundWav(xData.SysWav.fail);
                    String sMess = jsonObject.getString("cMess");
                    Toast.makeText(GoodsShelfActivity.this, sMess, Toast.LENGTH_LONG).show();
                    if (iRet == -2 || iRet == 0) {

                        mTxtScanView.requestFocus(); //Scan View
                    }
                } else {

                    MainActivity.getDefault().TrySoundWav(xData.SysWav.ok);
                     int iTotalRec = jsonObject.getInt("iTotalRec");
                     JSONArray RecList = jsonObject.getJSONArray("RecList");
                    // The item ID and name come from the first record. An empty RecList throws
                    // here and closes the screen.
                    migID = RecList.getJSONObject(0).getInt("iwGiid");


                    String sDetail = "物品ID:" + Integer.toString(migID);
                    sDetail += "\n品名:";
                    sDetail += RecList.getJSONObject(0).getString("cgName");
                    TextView textView = new TextView(GoodsShelfActivity.this);
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    textView.setLayoutParams(params);
                    textView.setText(sDetail);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    // Results are added, not replaced, so earlier queries stay visible until
                    // TryClear removes them.
                    mDetailLayout.addView(textView);


                    TableLayout tablelayout = new TableLayout(GoodsShelfActivity.this);
                    LinearLayout.LayoutParams tps = new LinearLayout.LayoutParams
                            (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // LayoutParams margins are in pixels, so this is 10 px on each side, not 10
                    // dp.
                    tps.topMargin = 10;
                    tps.bottomMargin = 10;
                    tps.rightMargin = 10;
                    tps.leftMargin = 10;
                    tablelayout.setLayoutParams(tps);
                    tablelayout.setStretchAllColumns(true);
                    TableRow headerRow = new TableRow(GoodsShelfActivity.this);

                    TextView shelfHeader = new TextView(GoodsShelfActivity.this);
                    shelfHeader.setText("架位");
                    shelfHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    headerRow.addView(shelfHeader);

                    TextView countHeader = new TextView(GoodsShelfActivity.this);
                    countHeader.setText("数量");
                    countHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    // setWidth takes pixels, giving the count column a minimum width of 100 px.
                    countHeader.setWidth(100);
                    headerRow.addView(countHeader);

                    tablelayout.addView(headerRow);

                    // One row per record, built from cShelf and iCount. A missing key throws
                    // mid-loop; the name text is already added by then, but the partly built table
                    // is not.
                    for (int i = 0; i < RecList.length(); i++) {
                        JSONObject shelfRec = RecList.getJSONObject(i);
                        TableRow rowData = new TableRow(GoodsShelfActivity.this);

                        TextView textShelf = new TextView(GoodsShelfActivity.this);
                        String sShelf = shelfRec.getString("cShelf");
                        textShelf.setText(sShelf);
                        textShelf.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        rowData.addView(textShelf);

                        int iQuntity = shelfRec.getInt("iCount");
                        TextView textCount = new TextView(GoodsShelfActivity.this);
                        textCount.setText(Integer.toString(iQuntity));
                        textCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        rowData.addView(textCount);

                        tablelayout.addView(rowData);


                    }

                    mDetailLayout.addView(tablelayout);
                    // Empties the scan field and focuses it for the next item.
                    mTxtScanView.setText("");
                    mTxtScanView.requestFocus();
                }

            } catch (JSONException e) {
                //服务器异常
                Toast.makeText(GoodsShelfActivity.this, "服务器连接异常:" + e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
                // Any JSON or server error closes the screen after the toast.
                finish();
            }

        }
            /**
             * Without this reset, a cancelled task would leave the screen unable to query or
             * clear.
             */
            @Override
                    protected void onCancelled() {
                        mGoodsShelfQueryTask = null;
                    }

            }




    /**
     * Takes a View so it can act as a click handler; it does nothing while a query runs, because
     * TryClear checks the busy flag.
     */
    public void DoClear(View v)
    {
        TryClear();

    }



    /**
     * Has the same effect as the btn_close branch in onClick.
     */
    public void DoBack(View v)
    {
        finish();
    }

    @Override
    public void onClick(View v) {
        // Ids other than the two buttons are ignored.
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


}
