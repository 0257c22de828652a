/*
 * Lets an operator look up a picking cart by ID and then confirm it as picked, using two
 * AsyncTasks that post JSON to the server. A cart ID arrives either from the scanner broadcast or
 * by typing and pressing Enter. When the query checkbox is ticked, either path starts
 * CartQueryTask. Its reply fills mDetailLayout with a cart summary and one block per goods record,
 * and refills the static maWGoodsInfo list. DoConfirm starts OutChooseTask with the cart ID and
 * mark; on success it shows a completion summary and clears the inputs for the next cart. The two
 * task fields act together as a busy flag: query, confirm and clear do nothing while either is
 * non-null, and each task nulls its own field when it finishes or is cancelled.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OutChooseActivity extends Activity {
    /**
     * Set to the full JSON request string in each task's doInBackground, on the background thread,
     * just before it is posted.
     */
    public String mDebug="@";
    // UI 控制元件，custom
    public EditText mTxtScanView;
    public EditText mTxtCartIdView;
    public EditText mTxtMarkView;
    public CheckBox mChkQuery;
    public LinearLayout mDetailLayout;
    public Intent mIt;
    /**
     * Non-null while a confirm request is in flight. TryQuery, TryConfirm and TryClear check it
     * together with mCartQueryTask, so these methods never start a second request while one is
     * running.
     */
    private OutChooseTask mOutChooseTask = null;
    private CartQueryTask mCartQueryTask = null;
    /**
     * Cart ID of the current query. TryQuery sets it from the cart field, or to 0 when the text is
     * rejected, and the server reply overwrites it. TryClear and a successful confirm reset it to
     * 0.
     */
    public int miID=0;
    // 多个列表信息
    public static ArrayList<WGoodsInfo> maWGoodsInfo;          //存放所有Goods列表的arrayList
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_out_choose);
        // 动态注册广播接收器
        registerBoradcastReceiver();
        maWGoodsInfo = new ArrayList<>();
        // UI 控制元件，initial
        mTxtScanView = (EditText) findViewById(R.id.edt_scan);
        mTxtCartIdView = (EditText) findViewById(R.id.edt_cartid);
        mTxtMarkView = (EditText) findViewById(R.id.edt_mark);
        mChkQuery = (CheckBox) findViewById(R.id.chk_query);
        mDetailLayout= (LinearLayout) findViewById(R.id.detail_layout);
        // Only the cart ID field listens for keys, so only Enter typed there can trigger a query.
        mTxtCartIdView.setOnKeyListener(onKey);
        mIt=getIntent();
        mTxtScanView.requestFocus();
    }
    /* 动态注册监听Scan广播的方法 */
    public void registerBoradcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        // Only broadcasts with this scanner action reach the receiver; the barcode is read from
        // the "scannerdata" extra.
        myIntentFilter.addAction("com.android.server.scannerservice.broadcast");
        // 注册广播
        registerReceiver(receiver, myIntentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }
    View.OnKeyListener onKey = new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER: // 回车键
                    // Enter starts a query only when the query checkbox is ticked. Otherwise the
                    // typed ID waits for DoQuery or DoConfirm.
                    if (mChkQuery.isChecked()==true) TryQuery();
                    break;
                default:
                    break;
            }
            // Returning false leaves the key unconsumed, so the EditText still handles it
            // normally.
            return false;
        }
    };
    /* 广播接收器 */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.android.server.scannerservice.broadcast")) {
                String barcode = intent.getExtras().getString("scannerdata");
                // A scan fills the cart ID field only when that field lacks focus and xTool.isaID
                // accepts the barcode; any other scan is dropped.
                if ((!mTxtCartIdView.hasFocus()) && (xTool.isaID(barcode)==true)) {
                    mTxtCartIdView.setText(barcode);
                    if (mChkQuery.isChecked()==true) TryQuery();
                }
            }
        }
    };
    //防止返回键退出程序
    @Override
    public void onBackPressed() {
        // The back key sends the whole task to the background instead of finishing, so this screen
        // and its state survive. DoBack is the button that actually closes it.
        moveTaskToBack(true);
    }

    /* 按钮响应 */
    public void DoBack(View v) {
        finish(); // 关闭窗口
    }
    public  void DoClear(View v) {
        TryClear();
    }
    public void TryClear(){
        // Clearing is skipped while a request is in flight, because that task's onPostExecute
        // would refill the detail area and list afterwards.
        if (mOutChooseTask == null && mCartQueryTask == null) {
            miID=0;
            maWGoodsInfo.clear();
            mDetailLayout.removeAllViews();
            // Reset errors.
            mTxtCartIdView.setError(null);
            mTxtMarkView.setError(null);
            mTxtCartIdView.setText("");
            mTxtMarkView.setText("");
            mTxtScanView.setText("");
            mTxtScanView.requestFocus();
        }
    }
    public void DoConfirm(View v) { TryConfirm(); }
    private void TryConfirm() {
        // Ignored while either task is running, so a second tap cannot start a parallel request.
        if (mOutChooseTask != null || mCartQueryTask != null) {return;}
        // Reset errors.
        mTxtCartIdView.setError(null);
        mTxtMarkView.setError(null);
        String cCartId = mTxtCartIdView.getText().toString();
        String cMark=mTxtMarkView.getText().toString();
        int CartID = 0;
        // Text that xTool.isaID rejects leaves CartID at 0, which fails the check below and moves
        // focus to the cart field. For example, "25" parses to 25 and goes on to the request.
        if (xTool.isaID(cCartId)==true) CartID=Integer.parseInt(cCartId);
        boolean cancel = false;
        View focusView = null;
        //下面检查数据有效性
        if (CartID < 1) {
            focusView = mTxtCartIdView; // 有错者置输入焦点
            cancel = true;
        }
        if (cancel) {
            focusView.requestFocus();
        } else {
            // The mark is sent as typed and may be empty. The task copies both values, so later
            // edits to the fields do not change this request.
            mOutChooseTask = new OutChooseTask(CartID,cMark);
            mOutChooseTask.execute((Void) null);
        }
    }
    public void DoQuery(View v) { TryQuery(); }
    private void TryQuery() {
        // Same busy check as TryConfirm.
        if (mOutChooseTask != null || mCartQueryTask != null) {return;}
        // Reset errors.
        mTxtCartIdView.setError(null);
        String cCartID=mTxtCartIdView.getText().toString();
        miID=0;
        if (xTool.isaID(cCartID)==true) miID= Integer.parseInt(cCartID);
        boolean cancel = false;
        View focusView = mTxtScanView;  //必须非空
        //下面检查数据有效性
        if (miID<=0) {
            focusView = mTxtScanView; // 有错者置输入焦点
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            // 异步查询拣货车信息
            mCartQueryTask = new CartQueryTask(miID);
            mCartQueryTask.execute((Void) null);
        }
    }
    //---------------------------------------------------------------------
    public class CartQueryTask extends AsyncTask<Void, Void, JSONObject> {
        private final int tiID;
        CartQueryTask(int iID) {
            tiID = iID;}
        @Override
        protected JSONObject doInBackground(Void... params) {
            // 向服务器请求数据
            String cGuid=xTool.getGUID();
            int iTimeStamp=xTool.getTimeStampUTC();
            // The request is built by string concatenation. It starts with a header holding the
            // action name, timestamp, GUID, account and PDA key, followed by the depot, the cart
            // ID and bListGoods=true fields.
            String sHead = xTool.MadeJsonHead("pdawCartInfo", iTimeStamp, cGuid, xData.getAccount(), xData.getPdaKey());
            String sDepot = xTool.MadeJsonStrEx("cDepot", xData.getDepot(), true);
            String sCartID = xTool.MadeJsonInt("iqCartID", tiID, true);
            String sListGoods = xTool.MadeJsonBool("bListGoods", true, false);
            // The last piece is the only one built with false, and the fixed suffix is appended
            // after it. New fields should follow this same pattern.
            mDebug = sHead + sDepot + sCartID + sListGoods + "\"}";
            JSONParser jParser = new JSONParser();
            // Runs on the background thread. A null return is handled in onPostExecute as a
            // connection error.
            return  jParser.getJSONFromPost(xData.getPdaApi(), mDebug);
        }

        @Override
        protected void onPostExecute(final JSONObject jsonObject) {
            // Cleared first, so the next query or confirm can start even if parsing below throws.
            mCartQueryTask = null;
            int iRet;
            String sMess;
            String ss,s;

            try {
                // A null reply is turned into a JSONException so it takes the same path as
                // malformed data: a toast, then the screen closes.
                if (jsonObject == null) throw new JSONException("no data available");
                iRet=jsonObject.getInt("ReturnValue");
                // A ReturnValue above zero means success. Zero or negative means failure, and the
                // server's message is read from cMess.
                if (iRet > 0) { // succeed, return Total
                    MainActivity.getDefault().TrySoundWav(xData.SysWav.ok);
                    JSONArray RecList = jsonObject.getJSONArray("GoodsList");
                    int iSum=RecList.length();
                    //主显示
                    miID = jsonObject.getInt("iqCartID");
                    int iOrder = jsonObject.getInt("iOrder");
                    int iCatgory = jsonObject.getInt("iCatgory");
                    int iQuantity = jsonObject.getInt("iQuantity");
                    mDetailLayout.removeAllViews();
                    ss = "拣货车ID:";
                    ss += Integer.toString(miID);
                    ss += "\n当前状态:";
                    ss += xData.getCartState(jsonObject.getInt("iState"));
                    s = jsonObject.getString("dConfirm");
                    // A dConfirm longer than 8 characters is treated as a real confirm time, so
                    // the picker cOper and that time are shown. An empty or shorter value hides
                    // the line.
                    if (s.length()>8) {
                        ss += "\n拣货者:";
                        ss += jsonObject.getString("cOper");
                        ss += "[";
                        ss += s;
                        ss += "]";
                    }
                    ss += "\n订单数:";
                    ss += Integer.toString(iOrder);
                    ss += "\n物品种类:";
                    ss += Integer.toString(iCatgory);
                    ss += "\n总数量:";
                    ss += Integer.toString(iQuantity);
                    // This 18sp header TextView is the first child of mDetailLayout; goods blocks
                    // are appended after it.
                    TextView textView = new TextView(OutChooseActivity.this);   //这里为你要插入控件的类型，如果你找到不到想要的类型，可以写View类型
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    textView.setLayoutParams(params);
                    textView.setText(ss);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18 );//字体大小
                    mDetailLayout.addView(textView);
                    //明细
                    maWGoodsInfo.clear();
                    for (int i=0 ; i<RecList.length(); i++) {
                        JSONObject cs = RecList.getJSONObject(i);
                        WGoodsInfo o = new WGoodsInfo();
                        // Every record starts with iTreat set to 0.
                        o.iTreat=0;
                        o.icID=cs.getInt("icID");
                        o.igID=cs.getInt("iwGiid");
                        o.iQuantity=cs.getInt("iQuantity");
                        o.sName=cs.getString("cgName");
                        o.sCCode=cs.getString("ccCode");
                        o.sGCode=cs.getString("cgCode");
                        maWGoodsInfo.add(o);
                        // 新建 线性布局，套在每一个object外面
                        LinearLayout linear=new LinearLayout(OutChooseActivity.this);
                        LinearLayout.LayoutParams tps;
                        tps = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        tps.topMargin = 5;//设置外部上边框
                        tps.bottomMargin = 5;//设置外部下边框
                        tps.rightMargin=2;
                        tps.leftMargin=2;
                        //设置子布局参数
                        linear.setLayoutParams(tps);
                        linear.setOrientation(LinearLayout.VERTICAL); // 内部垂直布局
                        ss = "\n物品名称:";
                        ss += cs.getString("cgName");
                        ss += "\n统一编码:";
                        ss += cs.getString("cgCode");
                        ss += "\n客户编码:";
                        ss += cs.getString("ccCode");
                        //textView第一部分
                        textView = new TextView(OutChooseActivity.this);   //这里为你要插入控件的类型，如果你找到不到想要的类型，可以写View类型
                        params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        textView.setLayoutParams(params);
                        textView.setText(ss);
                        textView.setTextColor(getResources().getColor(R.color.green));
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18 );//字体大小
                        linear.addView(textView);
                        // iQuantity is reused here for the per-record quantity; the cart total has
                        // already been written into the header. The unit text is appended with no
                        // space, so quantity 3 shows as "数量:3" followed directly by the unit.
                        iQuantity = cs.getInt("iQuantity");
                        ss = "数量:";
                        ss += Integer.toString(iQuantity);
                        ss += cs.getString("cUnit");
                        //textView第二部分
                        textView = new TextView(OutChooseActivity.this);   //这里为你要插入控件的类型，如果你找到不到想要的类型，可以写View类型
                        params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        textView.setLayoutParams(params);
                        textView.setText(ss);
                        textView.setTextColor(getResources().getColor(R.color.red));
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20 );//字体大小+
                        linear.addView(textView);
                        ss = "架位:";
                        ss += cs.getString("cShelf");
                        s = cs.getString("cMark");
                        // The mark line is added only when non-empty.
                        if (s.length()>0) {
                            ss+= "\n标签:";
                            ss+= s;
                        }
                        s = cs.getString("cMemo");
                        // Likewise, the memo line appears only when non-empty.
                        if (s.length()>0) {
                            ss+="\n备注:";
                            ss+=s;
                        }
                        //textView第三部分
                        textView = new TextView(OutChooseActivity.this);   //这里为你要插入控件的类型，如果你找到不到想要的类型，可以写View类型
                        params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        textView.setLayoutParams(params);
                        textView.setText(ss);
                        textView.setTextColor(getResources().getColor(R.color.white));
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);//字体大小
                        linear.addView(textView);
                        mDetailLayout.addView(linear); // 把 上面定义的container线性布局加入detail的主线性布局中
                    }
                    // After a successful query the scan field is emptied and focused for the next
                    // scan. The cart ID field keeps its value, so DoConfirm can use it.
                    mTxtScanView.setText("");
                    mTxtScanView.requestFocus();                    //获取焦点,准备下一次输入
                } else {
                    MainActivity.getDefault().TrySoundWav(xData.SysWav.fail);
                    sMess = jsonObject.getString("cMess");
                    Toast.makeText(OutChooseActivity.this, sMess, Toast.LENGTH_LONG).show();
                    // Focus returns to the scan field only for ReturnValue -2 or 0; other failures
                    // leave focus where it was.
                    if ((iRet==-2) || (iRet==0))mTxtScanView.requestFocus(); //扫描焦点
                }
            } catch (JSONException e) {
                Toast.makeText(OutChooseActivity.this, "服务器连接异常:" + e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
                // Any JSON or connection error closes this screen, unlike OutChooseTask, which
                // stays open.
                finish(); // 关闭窗口
            }
        }

        @Override
        protected void onCancelled() {
            // Cancelling must also free the busy flag; otherwise query, confirm and clear would
            // stay blocked.
            mCartQueryTask = null;
        }
    }
    //---------------------------------------------------------------------
    public class OutChooseTask extends AsyncTask<Void, Void, JSONObject> {
        private final String mMark;
        private final int mCartID;

        /**
         * Holds the cart ID and mark captured when confirm was tapped.
         */
        OutChooseTask(int CartID,String Mark) {
            mMark = Mark;
            mCartID=CartID;
        }
        @Override
        protected JSONObject doInBackground(Void... params) {
            // 向服务器请求数据
            String cGuid=xTool.getGUID();
            int iTimeStamp=xTool.getTimeStampUTC();
            // Uses the same header format as the query, with action pdawCartConfirm. The operator
            // name from xData and the mark are added after the cart ID.
            String sHead = xTool.MadeJsonHead("pdawCartConfirm", iTimeStamp, cGuid, xData.getAccount(), xData.getPdaKey());
            String sDepot = xTool.MadeJsonStrEx("cDepot", xData.getDepot(), true);
            String sCartID = xTool.MadeJsonInt("iqCartID", mCartID, true);
            String sOper = xTool.MadeJsonStrEx("cOper", xData.getName(), true);
            String sMark = xTool.MadeJsonStrEx("cMark", mMark, false);
            mDebug = sHead + sDepot + sCartID + sOper +sMark+"\"}";
            JSONParser jParser = new JSONParser();
            return  jParser.getJSONFromPost(xData.getPdaApi(), mDebug);
        }
        @Override
        protected void onPostExecute(final JSONObject jsonObject) {
            // Cleared first, as in the query task, so a failure below does not leave confirm and
            // query blocked.
            mOutChooseTask = null;
            int iRet;
            String sMess;
            String ss,s;

            try {
                if (jsonObject == null) throw new JSONException("no data available");
                iRet=jsonObject.getInt("ReturnValue");
                if (iRet > 0) { // succeed, return Total
                    MainActivity.getDefault().TrySoundWav(xData.SysWav.ok);
                    Toast.makeText(OutChooseActivity.this, "确认拣货完成", Toast.LENGTH_LONG).show();
                    //定义textView第一部分
                    miID = jsonObject.getInt("iqCartID");
                    int iOrder = jsonObject.getInt("iOrder");
                    int iCatgory = jsonObject.getInt("iCatgory");
                    int iQuantity = jsonObject.getInt("iQuantity");
                    // The detail area is replaced by a single summary block, removing the goods
                    // blocks from the query.
                    mDetailLayout.removeAllViews();
                    ss="确认拣货完成:";
                    ss+=Integer.toString(miID);
                    ss+="\n订单数:";
                    ss+=Integer.toString(iOrder);
                    ss+="\n物品种类:";
                    ss+=Integer.toString(iCatgory);
                    ss+="\n总数量:";
                    ss+=Integer.toString(iQuantity);
                    // The mark echoed back by the server is shown only when non-empty.
                    s=jsonObject.getString("cMark");
                    if (s.length()>0) {
                        ss+= "\n标签:";
                        ss+= s;
                    }
                    TextView textView = new TextView(OutChooseActivity.this);   //这里为你要插入控件的类型，如果你找到不到想要的类型，可以写View类型
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    textView.setLayoutParams(params);
                    textView.setText(ss);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    mDetailLayout.addView(textView);
                    //准备下一单
                    miID = 0;
                    maWGoodsInfo.clear();
                    mTxtCartIdView.setText("");
                    mTxtMarkView.setText("");
                    mTxtScanView.setText("");
                    mTxtScanView.requestFocus();
                } else {
                    // On a server-side failure the inputs are kept, so the operator can correct
                    // them and retry.
                    MainActivity.getDefault().TrySoundWav(xData.SysWav.fail);
                    sMess = jsonObject.getString("cMess");
                    Toast.makeText(OutChooseActivity.this, sMess, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                // Errors here play the stop sound and leave the screen open with inputs untouched.
                MainActivity.getDefault().TrySoundWav(xData.SysWav.stop);
                Toast.makeText(OutChooseActivity.this, "服务器连接异常:" + e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            // Frees the busy flag on cancellation, mirroring CartQueryTask.
            mOutChooseTask = null;
        }
    }
}
