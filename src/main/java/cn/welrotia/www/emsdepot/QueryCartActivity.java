/*
 * Looks up a picking cart by numeric ID and lists its contents. The ID comes from the Enter key,
 * the confirm button or the scanner broadcast. TryQuery validates it and then starts one
 * CartQueryTask, with mCartQueryTask serving as the busy flag. The task posts a pdawCartInfo
 * request asking for both the goods list and the order list. onPostExecute rebuilds mDetailLayout
 * from scratch with a summary block, one card per goods entry and a table of orders. A rejection
 * shows the server message in red, while a null or malformed response closes the activity.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryCartActivity extends Activity {
    public Intent mIt;
    /**
     * Holds the most recent request body built in doInBackground, and is written from the
     * background thread.
     */
    public String mDebug = "@";
    /**
     * Non-null while a query runs. TryQuery and TryClear return early while it is set, and
     * onPostExecute and onCancelled reset it.
     */
    private CartQueryTask mCartQueryTask = null;

    //界面数据
    public EditText mTxtCartIdView;     //拣货车ID
    /**
     * Emptied and refilled by onPostExecute on every response; TryClear also empties it.
     */
    public LinearLayout mDetailLayout;  //详细信息

    /**
     * Holds the ID parsed by TryQuery, then the iqCartID returned by a successful query; 0 means
     * no valid ID.
     */
    public int miID = 0;                //拣货车ID

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query_cart);

        // Stays registered until onDestroy, including while Back has moved the task to the
        // background.
        registerBoradcastReceiver();
        mTxtCartIdView = (EditText) findViewById(R.id.edt_cartid);
        mDetailLayout = (LinearLayout) findViewById(R.id.detail_layout);
        mTxtCartIdView.setOnKeyListener(onKey);
        mIt = getIntent();

        mTxtCartIdView.requestFocus();
    }

    View.OnKeyListener onKey = new View.OnKeyListener(){
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Enter is reported on key down and key up; the busy check in TryQuery stops a second
            // request while one is running.
            if (keyCode == KeyEvent.KEYCODE_ENTER) TryQuery();
            return false;
        }
    };

    //扫码广播接收器
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.android.server.scannerservice.broadcast")) {
                String barcode = intent.getExtras().getString("scannerdata");

                // Any scan, whatever its length, fills the field and starts a query when the field
                // lacks focus; a scan arriving while it has focus is ignored here.
                if (!mTxtCartIdView.hasFocus()) {
                    mTxtCartIdView.setText(barcode);
                    TryQuery();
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
        // Back only moves the task to the background; DoBack finishes the activity.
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
        if (mCartQueryTask != null) return;
        // Skipped entirely while a query is pending; otherwise the ID, the detail views and the
        // input are reset and focus returns to the input.
        miID = 0;
        mDetailLayout.removeAllViews();
        mTxtCartIdView.setError(null);
        mTxtCartIdView.setText("");

        mTxtCartIdView.requestFocus();
    }

    public void DoConfirm(View view) {
        TryQuery();
    }
    private void TryQuery() {
        if (mCartQueryTask != null) return;
        mTxtCartIdView.setError(null);
        String cCartId = mTxtCartIdView.getText().toString();

        // miID is reset before parsing, so a rejected entry never keeps the previous cart's ID.
        miID=0;
        // Only 1 to 9 characters are parsed, which keeps Integer.parseInt within int range
        // (999999999 fits). Ten or more characters, such as 1234567890, stay at 0 without parsing.
        // Leading zeros are accepted, so 0012 becomes 12, and non-numeric text falls back to 0.
        if (cCartId.length()>0 && cCartId.length()<10) {
            try {
                miID = Integer.parseInt(cCartId);
            } catch (NumberFormatException e) {
                miID = 0;
            }
        }

        boolean cancel = false;
        View focusView = null;
        // Zero and negatives are refused: -5 parses but fails this test. Focus then returns to the
        // ID field and no request is sent.
        if (miID <= 0) {
            focusView = mTxtCartIdView;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            // Stored before execute, so repeated triggers during the query return at the guard.
            mCartQueryTask = new CartQueryTask(miID);
            mCartQueryTask.execute((Void) null);
        }
    }

    public class CartQueryTask extends AsyncTask<Void, Void, JSONObject> {
        /**
         * Fixed when the task is created, so later changes to miID or the field do not alter the
         * request.
         */
        private final int tiID;

        CartQueryTask(int iID) {
            tiID = iID;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            String cGuid = xTool.getGUID();
            int iTimeStamp = xTool.getTimeStampUTC();

            // Builds pdawCartInfo from string fragments: the header with timestamp, GUID, account
            // and PDA key, then depot, the cart ID and both list flags set to true, then a closing
            // quote and brace appended by hand.
            String s = xTool.MadeJsonHead("pdawCartInfo", iTimeStamp, cGuid, xData.getAccount(), xData.getPdaKey());
            String s1 = xTool.MadeJsonStrEx("cDepot", xData.getDepot(), true);
            String s2 = xTool.MadeJsonInt("iqCartID", tiID, true);
            String s3 = xTool.MadeJsonBool("bListOrder", true, true);
            String s4 = xTool.MadeJsonBool("bListGoods", true, false);
            mDebug = s + s1 + s2 + s3 + s4 + "\"}";

            JSONParser jsonParser = new JSONParser();
            // Runs on the worker thread; a null result is turned into a JSONException in
            // onPostExecute.
            JSONObject json = jsonParser.getJSONFromPost(xData.getPdaApi(), mDebug);
            return json;
        }

        @Override
        protected void onPostExecute(final JSONObject jsonObject) {
            // Cleared before parsing, so every outcome, including the exception path that closes
            // the screen, frees the busy flag.
            mCartQueryTask = null;
            try {
                if (jsonObject == null) throw new JSONException("no data available");

                int iRet = jsonObject.getInt("ReturnValue");
                // A ReturnValue of 0 or below means no cart data. The server's cMess is toasted
                // and also shown in red in the emptied detail area, and the input is cleared for
                // the next entry.
                if (iRet<=0) {
                    MainActivity.getDefault().TrySoundWav(xData.SysWav.fail);
                    String sMess = jsonObject.getString("cMess");
                    Toast.makeText(QueryCartActivity.this, sMess, Toast.LENGTH_LONG).show();

                    mDetailLayout.removeAllViews();

                    String ss = "查询拣货车ID:";
                    // Uses miID as parsed by TryQuery, since a rejected response does not
                    // overwrite it.
                    ss += Integer.toString(miID);
                    ss += "\n";
                    ss += sMess;

                    TextView tv = new TextView(QueryCartActivity.this);
                    ViewGroup.LayoutParams tps = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    tv.setLayoutParams(tps);
                    tv.setText(ss);
                    tv.setTextColor(getResources().getColor(R.color.red));
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    mDetailLayout.addView(tv);

                    mTxtCartIdView.setText("");
                    mTxtCartIdView.requestFocus();
                } else {
                    MainActivity.getDefault().TrySoundWav(xData.SysWav.ok);
                    // Both arrays and every summary key are required. A missing one throws into
                    // the catch block, which closes the activity.
                    JSONArray RecList = jsonObject.getJSONArray("GoodsList");

                    JSONArray OrderList = jsonObject.getJSONArray("OrderList");
                    int count1 = OrderList.length();

                    // Replaces the parsed ID with the cart ID the server returned.
                    miID = jsonObject.getInt("iqCartID");     //返回的拣货车ID

                    int iOrder = jsonObject.getInt("iOrder");
                    int iCatgory = jsonObject.getInt("iCatgory");
                    int iQuantity = jsonObject.getInt("iQuantity");

                    mDetailLayout.removeAllViews();

                    String ss = "拣货车ID:";
                    ss += Integer.toString(miID);
                    ss += "\n当前状态:";
                    int iState = jsonObject.getInt("iState");
                    // The numeric iState goes through xData.getCartState, and its result is
                    // appended to the summary.
                    ss += xData.getCartState(iState);

                    ss += "\n订单数:";
                    ss += Integer.toString(iOrder);
                    ss += "\n物品种类:";
                    ss += Integer.toString(iCatgory);
                    ss += "\n总数量:";
                    ss += Integer.toString(iQuantity);

                    TextView tv = new TextView(QueryCartActivity.this);
                    ViewGroup.LayoutParams tps = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    tv.setLayoutParams(tps);
                    tv.setText(ss);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    mDetailLayout.addView(tv);

                    //循环加入布局
                    int count2 = RecList.length();
                    // Builds one vertical card per GoodsList entry, each with three text blocks:
                    // green name and codes, red quantity followed by cUnit, and white shelf with
                    // optional tag and memo.
                    for (int i = 0; i < count2; i++) {
                        JSONObject cs = RecList.getJSONObject(i);

                        //用于放置内容的垂直线性布局
                        LinearLayout linear = new LinearLayout(QueryCartActivity.this);
                        LinearLayout.LayoutParams tps1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        // Margins are in pixels: 5 above and below, 2 at the sides.
                        tps1.topMargin = 5;
                        tps1.bottomMargin = 5;
                        tps1.rightMargin = 2;
                        tps1.leftMargin = 2;

                        linear.setLayoutParams(tps1);
                        linear.setOrientation(LinearLayout.VERTICAL);

                        //----------加入三行描述----------
                        ss = "\n物品名称:";
                        ss += cs.getString("cgName");
                        ss += "\n统一编码:";
                        ss += cs.getString("cgCode");
                        ss += "\n客户编码:";
                        ss += cs.getString("ccCode");

                        tv = new TextView(QueryCartActivity.this);     //创建文本组件
                        tps = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        tv.setLayoutParams(tps);           //设置显示宽度
                        tv.setText(ss);                         //设置显示的文本数据
                        tv.setTextColor(getResources().getColor(R.color.green));
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);  //设置字体大小
                        linear.addView(tv);

                        //----------加入数量描述----------
                        iQuantity = cs.getInt("iQuantity");

                        ss = "数量:";
                        ss += Integer.toString(iQuantity);
                        ss += cs.getString("cUnit");

                        tv = new TextView(QueryCartActivity.this);     //创建文本组件
                        tps = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        tv.setLayoutParams(tps);           //设置显示宽度
                        tv.setText(ss);                         //设置显示的文本数据
                        tv.setTextColor(getResources().getColor(R.color.red));
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);  //设置字体大小
                        linear.addView(tv);

                        //----------加入架位、标签和备注----------
                        ss = "架位:";
                        ss += cs.getString("cShelf");

                        String s = cs.getString("cMark");
                        // Tag and memo lines are added only when non-empty; an entry with empty
                        // cMark and cMemo shows just the shelf line.
                        if (s.length() > 0) {
                            ss += "\n标签:";
                            ss += s;
                        }

                        s = cs.getString("cMemo");
                        if (s.length() > 0) {
                            ss += "\n备注:";
                            ss += s;
                        }

                        tv = new TextView(QueryCartActivity.this);     //创建文本组件
                        tps = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        tv.setLayoutParams(tps);           //设置显示宽度
                        tv.setText(ss);                         //设置显示的文本数据
                        tv.setTextColor(getResources().getColor(R.color.white));
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);  //设置字体大小
                        linear.addView(tv);

                        mDetailLayout.addView(linear);
                    }     //end of for

                    //===加入订单表格===
                    ss = "\n订单共";
                    // The heading uses the server's iOrder count, while the table rows below come
                    // from the length of OrderList.
                    ss += Integer.toString(iOrder);
                    ss += "个,如下:";

                    tv = new TextView(QueryCartActivity.this);
                    ViewGroup.LayoutParams tps1 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    tv.setLayoutParams(tps1);
                    tv.setText(ss);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    mDetailLayout.addView(tv);

                    TableLayout tlayout = new TableLayout(QueryCartActivity.this);
                    LinearLayout.LayoutParams txLPar = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    txLPar.topMargin = 10;
                    txLPar.bottomMargin = 10;
                    txLPar.rightMargin = 10;
                    txLPar.leftMargin = 10;
                    tlayout.setLayoutParams(txLPar);
                    tlayout.setStretchAllColumns(true);   //设置允许自动伸缩单元

                    TableRow row = new TableRow(QueryCartActivity.this);    //创建一个表格行,加入表头
                    TextView txtNo = new TextView(QueryCartActivity.this);
                    txtNo.setText("内单号");
                    txtNo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    // setWidth is in pixels; only this first header cell gets a fixed width of
                    // 150.
                    txtNo.setWidth(150);
                    row.addView(txtNo);

                    TextView txtName = new TextView(QueryCartActivity.this);
                    txtName.setText("物品描述");
                    txtName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    row.addView(txtName);

                    TextView txtNum = new TextView(QueryCartActivity.this);
                    txtNum.setText("数量");
                    txtNum.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    row.addView(txtNum);

                    tlayout.addView(row);

                    // Adds one row per OrderList entry, with cNum, cGoods and iQuantity in the
                    // same column order as the header.
                    for (int i=0; i<count1; i++) {
                        JSONObject cs = OrderList.getJSONObject(i);

                        row = new TableRow(QueryCartActivity.this);
                        TextView txtNo1 = new TextView(QueryCartActivity.this);
                        txtNo1.setText(cs.getString("cNum"));
                        txtNo1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        row.addView(txtNo1);

                        TextView txtName1 = new TextView(QueryCartActivity.this);
                        txtName1.setText(cs.getString("cGoods"));
                        txtName1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        row.addView(txtName1);

                        TextView txtNum1 = new TextView(QueryCartActivity.this);
                        txtNum1.setText(Integer.toString(cs.getInt("iQuantity")));
                        txtNum1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        row.addView(txtNum1);

                        tlayout.addView(row);
                    }

                    // The table is added after the goods cards, so it appears last in the detail
                    // area; the input is then cleared for the next cart.
                    mDetailLayout.addView(tlayout);

                    mTxtCartIdView.setText("");
                    mTxtCartIdView.requestFocus();
                }
            } catch (JSONException e) {
                // A null response or any parse failure toasts the error and then closes the
                // screen, whereas a rejection keeps it open.
                Toast.makeText(QueryCartActivity.this, "服务器连接异常:" + e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();

                QueryCartActivity.this.finish();        //关闭界面
            }
        }

        @Override
        protected void onCancelled() {
            // Reset so a cancelled query does not block later ones.
            mCartQueryTask = null;
        }
    }
}
