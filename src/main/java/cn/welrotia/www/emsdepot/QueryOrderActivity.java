/*
 * Looks up a depot order by a number that is typed or scanned, and shows the order's header and
 * its goods list. Input arrives through the Enter key, the DoConfirm handler or a scanner
 * broadcast, and each path calls TryQuery. TryQuery rejects empty text and starts an
 * OrderQueryTask only when mOrderQueryTask is null, so at most one query is in flight. The task
 * posts a JSON request built with xTool and xData to the PDA API off the UI thread. onPostExecute
 * then rebuilds mDetailLayout from the reply and stores the order id in miID, which TryClear
 * resets.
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
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryOrderActivity extends Activity
{
    public EditText mTxtNumView;
    public RadioGroup mRgNumType;
    public LinearLayout mDetailLayout;
    /**
     * Non-null only while a query runs; TryQuery and TryClear do nothing while it is set, and
     * onPostExecute and onCancelled set it back to null.
     */
    private OrderQueryTask mOrderQueryTask = null;
    public Intent mIt;
    /**
     * Receives the full request body built in doInBackground, the same string that is posted to
     * the API; it is written on the background thread.
     */
    public String mDebug = "@";
    /**
     * Order id taken from the ioID field of the last successful reply; it is 0 before any success
     * and after TryClear.
     */
    public int miID = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query_order);

        // Registered here and unregistered in onDestroy, so scanner broadcasts reach this screen
        // for the whole activity lifetime, including while it sits in the background after
        // onBackPressed.
        registerBoradcastReceiver();

        mTxtNumView = (EditText) findViewById(R.id.edt_num);
        mTxtNumView.setOnKeyListener(onKey);

        mRgNumType = (RadioGroup) findViewById(R.id.rg_numtype);
        // Defaults the number type to rdo_numx, so queries send bNo false unless the user picks
        // rdo_nox.
        mRgNumType.check(R.id.rdo_numx);

        mDetailLayout = (LinearLayout) findViewById(R.id.detail_layout);
        mIt = this.getIntent();

        mTxtNumView.requestFocus();
    }

    View.OnKeyListener onKey = new View.OnKeyListener()
    {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event)
        {
            // Any extra call made while a query is already running is dropped by the guard in
            // TryQuery; returning false still lets the EditText handle the key itself.
            if(keyCode == KeyEvent.KEYCODE_ENTER)
            {
                TryQuery();
            }
            return false;
        }
    };

    public void registerBoradcastReceiver()
    {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("com.android.server.scannerservice.broadcast");
        registerReceiver(receiver, myIntentFilter);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Pairs with the registration in onCreate; without it the receiver would stay registered
        // after the activity is gone.
        unregisterReceiver(receiver);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent.getAction().equals("com.android.server.scannerservice.broadcast"))//扫描结果
            {
                Bundle bundle = intent.getExtras();
                // The scanned text is read from the scannerdata extra of the broadcast.
                String barcode = bundle.getString("scannerdata");
                // A scan is applied only when the number field lacks focus: it replaces the field
                // text and queries at once. When the field has focus, this receiver ignores the
                // scan.
                if(!mTxtNumView.hasFocus())
                {
                    mTxtNumView.setText(barcode);
                    TryQuery();
                }
            }

        }
    };

    @Override
    public void onBackPressed()
    {
        // Sends the whole task to the background instead of finishing, so the Back key keeps this
        // screen and its shown result alive; DoBack is the handler that actually finishes it.
        this.moveTaskToBack(true);
    }

    /**
     * The View parameter is unused, and the same holds for DoClear and DoConfirm.
     */
    public void DoBack(View v)
    {
        finish();
    }

    public void DoClear(View v)
    {
        TryClear();
    }

    public void TryClear()
    {
        // Clearing is skipped while a query runs, so the screen and miID are reset only when no
        // reply is pending.
        if(mOrderQueryTask == null)
        {
            miID = 0;
            mDetailLayout.removeAllViews();
            mTxtNumView.setError(null);
            mTxtNumView.setText("");
            mTxtNumView.requestFocus();
        }
    }

    public void DoConfirm(View v)
    {
        TryQuery();
    }

    private void TryQuery()
    {
        if (mOrderQueryTask == null)
        {
            mTxtNumView.setError(null);

            boolean bNo = false;
            // bNo is true only when the rdo_nox button is checked; any other checked id sends
            // false.
            if(mRgNumType.getCheckedRadioButtonId() == R.id.rdo_nox)
            {
                bNo = true;
            }
            String cNum = mTxtNumView.getText().toString();

            boolean cancel = false;
            View focusView = mTxtNumView;
            // Empty text starts no task; focus returns to the field, and no error message is set
            // because the error was cleared above.
            if (cNum.length() < 1)
            {
                cancel = true;
            }
            if (cancel)
            {
                focusView.requestFocus();
            }
            else
            {
                mOrderQueryTask = new OrderQueryTask(cNum,bNo);
                // AsyncTask runs doInBackground on a worker thread, then onPostExecute on the UI
                // thread with its result.
                mOrderQueryTask.execute((Void) null);
            }
        }
    }

    /**
     * Does one order lookup: it builds and posts the request in the background, then renders the
     * reply on the UI thread; the constructor fixes the number and bNo flag for that request.
     */
    public class OrderQueryTask extends AsyncTask<Void, Void, JSONObject>
    {
        private final String mNum;
        private final boolean bNo;

        OrderQueryTask(String num, boolean no)
        {
            mNum = num;
            bNo = no;
        }

        @Override
        protected JSONObject doInBackground(Void... params)
        {
            // A fresh GUID and UTC timestamp go into the header with the account and PDA key from
            // xData, so each request carries its own id and time.
            String cGuid = xTool.getGUID();
            int iTimeStamp = xTool.getTimeStampUTC();
            String cJsonHead = xTool.MadeJsonHead("pdawOrderInfo",iTimeStamp,cGuid,xData.getAccount(),xData.getPdaKey());
            String cDepot = xTool.MadeJsonStrEx("cDepot",xData.getDepot(),true);
            String cNum = xTool.MadeJsonStrEx("cNum",mNum,true);
            String cNo = xTool.MadeJsonBool("bNo",bNo,false);
            // bListGoods is always sent as true, and onPostExecute reads a GoodsList array from
            // every successful reply.
            String cList = xTool.MadeJsonBool("bListGoods",true,false);

            // The header, depot, number and flag fragments are joined and closed with a quote and
            // brace to form the body posted to xData.getPdaApi().
            mDebug = cJsonHead + cDepot + cNum + cNo + cList + "\"}";
            JSONParser jsonParser = new JSONParser();
            // The result is passed on unchecked; a null result is handled at the start of
            // onPostExecute.
            JSONObject json = jsonParser.getJSONFromPost(xData.getPdaApi(), mDebug);
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject)
        {
            // Reset before any parsing, so the guard is released whatever the reply holds.
            mOrderQueryTask = null;
            String ss;
            try
            {
                if(jsonObject == null)
                {
                    // A null reply is turned into a JSONException so it takes the same path as a
                    // malformed reply: toast, then finish.
                    throw new JSONException("no data available");
                }
                int iRet = jsonObject.getInt("ReturnValue");
                // A ReturnValue of zero or below is a failure: the fail sound plays and the
                // server's cMess text is shown. The previous result views and the typed number
                // stay in place for a retry.
                if (iRet <= 0)
                {
                    MainActivity.getDefault().TrySoundWav(xData.SysWav.fail);
                    String sMess = jsonObject.getString("cMess");
                    Toast.makeText(QueryOrderActivity.this, sMess,Toast.LENGTH_LONG).show();
                    mTxtNumView.requestFocus();
                }
                else
                {
                    // On success the old views are removed first, so each result replaces the
                    // previous one rather than piling up.
                    mDetailLayout.removeAllViews();
                    MainActivity.getDefault().TrySoundWav(xData.SysWav.ok);
                    JSONArray RecList = jsonObject.getJSONArray("GoodsList");
                    miID = jsonObject.getInt("ioID");

                    // The header block stacks three TextViews vertically; the margins are pixel
                    // values of 5 on top and bottom and 2 on each side.
                    LinearLayout zLayout = new LinearLayout(QueryOrderActivity.this);
                    LinearLayout.LayoutParams mLabelLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                    mLabelLayoutParams.topMargin = 5;
                    mLabelLayoutParams.bottomMargin = 5;
                    mLabelLayoutParams.rightMargin = 2;
                    mLabelLayoutParams.leftMargin = 2;
                    zLayout.setLayoutParams(mLabelLayoutParams);
                    zLayout.setOrientation(LinearLayout.VERTICAL);

                    // The first line is the customer name, then the account with icID in brackets,
                    // for example account "abc" and icID 42 give "abc[42]".
                    ss = "客户名称:" + jsonObject.getString("cUnitName");

                    ss += "\n帐号ID:";
                    ss += jsonObject.getString("cAccount");
                    ss += "[";
                    ss += Integer.toString(jsonObject.getInt("icID"));
                    ss += "]";

                    TextView mText = new TextView(QueryOrderActivity.this);
                    ViewGroup.LayoutParams mLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    mText.setLayoutParams(mLayoutParams);
                    mText.setText(ss);
                    mText.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
                    mText.setTextColor(getResources().getColor(R.color.inkblue));
                    zLayout.addView(mText);

                    ss="订单ID:";
                    ss += Integer.toString(miID);

                    int nState = jsonObject.getInt("iState");
                    ss += "\n当前状态:";
                    // The state code is shown as text from xData.getOrderState and also picks the
                    // colour below.
                    ss += xData.getOrderState(nState);

                    TextView mTextState = new TextView(QueryOrderActivity.this);
                    ViewGroup.LayoutParams mLayoutParams2 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    mTextState.setLayoutParams(mLayoutParams2);
                    mTextState.setText(ss);
                    mTextState.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
                    int iColor;
                    // Colour bands by state code: below 10 medium gray, 10–19 black, 20–29 dark
                    // brown, 30–39 dark green, 40 or more red; a state of 25 shows dark brown, and
                    // a negative one shows gray.
                    if(nState < 10)
                    {
                        iColor = getResources().getColor(R.color.gray_med);
                    }
                    else if(nState < 20)
                    {
                        iColor = getResources().getColor(R.color.black);
                    }
                    else if(nState < 30)
                    {
                        iColor = getResources().getColor(R.color.darkbrown);
                    }
                    else if(nState < 40)
                    {
                        iColor = getResources().getColor(R.color.darkgreen);
                    }
                    else
                    {
                        iColor = getResources().getColor(R.color.red);
                    }
                    mTextState.setTextColor(iColor);
                    zLayout.addView(mTextState);

                    ss="内单号:";
                    ss += jsonObject.getString("cNum");

                    // Each optional number is added with its label only when the reply string is
                    // non-empty, so blank fields leave no empty lines.
                    String s2 = jsonObject.getString("cNo");
                    if(s2.length() > 0)
                    {
                        ss += "\n转单号:";
                        ss += s2;
                    }

                    s2 = jsonObject.getString("cRNo");
                    if(s2.length() > 0)
                    {
                        ss += "\n参考号:";
                        ss += s2;
                    }

                    s2 = jsonObject.getString("cCNo");
                    if(s2.length() > 0)
                    {
                        ss += "\n报关号:";
                        ss += s2;
                    }

                    ss += "\n报关号:";
                    ss += jsonObject.getString("cCNo");
                    ss += "\n快递类别:";
                    ss += jsonObject.getString("cEmsKind");
                    ss += "\n目的地:";
                    ss += jsonObject.getString("cDes");

                    TextView mText1 = new TextView(QueryOrderActivity.this);
                    ViewGroup.LayoutParams mLayoutParams3 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    mText1.setLayoutParams(mLayoutParams3);
                    mText1.setText(ss);
                    mText1.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
                    mText1.setTextColor(getResources().getColor(R.color.inkblue));
                    zLayout.addView(mText1);

                    // The third block holds the receiver, then optional packing, transport note,
                    // the five cBy fields, mark and memo, each skipped when empty, shown in black
                    // at 18sp.
                    ss="\n收件人:";
                    ss += jsonObject.getString("cReceiver");

                    s2 = jsonObject.getString("cPack");
                    if(s2.length() > 0)
                    {
                        ss += "\n包装:";
                        ss += s2;
                    }
                    s2 = jsonObject.getString("cTransNote");
                    if(s2.length() > 0)
                    {
                        ss += "\n托运备注:";
                        ss += s2;
                    }

                    s2 = jsonObject.getString("cBy1");
                    if(s2.length() > 0)
                    {
                        ss += "\n备1:";
                        ss += s2;
                    }
                    s2 = jsonObject.getString("cBy2");
                    if(s2.length() > 0)
                    {
                        ss += "\n备2:";
                        ss += s2;
                    }
                    s2 = jsonObject.getString("cBy3");
                    if(s2.length() > 0)
                    {
                        ss += "\n备3:";
                        ss += s2;
                    }
                    s2 = jsonObject.getString("cBy4");
                    if(s2.length() > 0)
                    {
                        ss += "\n备4:";
                        ss += s2;
                    }
                    s2 = jsonObject.getString("cBy5");
                    if(s2.length() > 0)
                    {
                        ss += "\n备5:";
                        ss += s2;
                    }

                    s2 = jsonObject.getString("cMark");
                    if(s2.length() > 0)
                    {
                        ss += "\n标签:";
                        ss += s2;
                    }
                    s2 = jsonObject.getString("cMemo");
                    if(s2.length() > 0)
                    {
                        ss += "\n备注:";
                        ss += s2;
                    }

                    TextView mText2 = new TextView(QueryOrderActivity.this);
                    ViewGroup.LayoutParams mLayoutParams4 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    mText2.setLayoutParams(mLayoutParams4);
                    mText2.setText(ss);
                    mText2.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
                    mText2.setTextColor(getResources().getColor(R.color.black));
                    zLayout.addView(mText2);

                    // The header block is added before the goods loop, so it always appears above
                    // the item blocks.
                    mDetailLayout.addView(zLayout);

                    // One vertical block per GoodsList entry; an empty array leaves only the
                    // header shown.
                    for (int i = 0; i < RecList.length(); i++)
                    {
                        JSONObject cs = RecList.getJSONObject(i);

                        LinearLayout vLayout = new LinearLayout(QueryOrderActivity.this);
                        LinearLayout.LayoutParams mLabelLayoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                        mLabelLayoutParams2.topMargin = 5;
                        mLabelLayoutParams2.bottomMargin = 5;
                        mLabelLayoutParams2.rightMargin = 2;
                        mLabelLayoutParams2.leftMargin = 2;
                        vLayout.setLayoutParams(mLabelLayoutParams2);
                        vLayout.setOrientation(LinearLayout.VERTICAL);

                        ss="\n物品名称:";
                        ss += cs.getString("cgName");

                        ss += "\n统一编码:";
                        ss += cs.getString("cgCode");
                        ss += "\n客户编码:";
                        ss += cs.getString("ccCode");

                        TextView mText3 = new TextView(QueryOrderActivity.this);
                        ViewGroup.LayoutParams mLayoutParams5 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        mText3.setLayoutParams(mLayoutParams5);
                        mText3.setText(ss);
                        mText3.setTextColor(getResources().getColor(R.color.green));
                        mText3.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
                        vLayout.addView(mText3);

                        // The quantity is followed directly by the unit text; iQuantity 3 with
                        // cUnit "pcs" gives "数量:3pcs".
                        int iQuantity = cs.getInt("iQuantity");
                        ss="数量:";
                        ss += Integer.toString(iQuantity);
                        ss += cs.getString("cUnit");

                        TextView mText4 = new TextView(QueryOrderActivity.this);
                        ViewGroup.LayoutParams mLayoutParams6 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        mText4.setLayoutParams(mLayoutParams6);
                        mText4.setText(ss);
                        mText4.setTextColor(getResources().getColor(R.color.red));
                        mText4.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
                        vLayout.addView(mText4);

                        ss="架位:";
                        ss += cs.getString("cShelf");

                        // The item's mark and memo lines appear only when non-empty, as in the
                        // header.
                        String s = cs.getString("cMark");
                        if(s.length() > 0)
                        {
                            ss += "\n标签:";
                            ss += s;
                        }
                        s = cs.getString("cMemo");
                        if(s.length() > 0)
                        {
                            ss += "\n备注:";
                            ss += s;
                        }

                        TextView mText5 = new TextView(QueryOrderActivity.this);
                        ViewGroup.LayoutParams mLayoutParams7 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        mText5.setLayoutParams(mLayoutParams7);
                        mText5.setText(ss);
                        mText5.setTextColor(getResources().getColor(R.color.white));
                        mText5.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        vLayout.addView(mText5);

                        mDetailLayout.addView(vLayout);
                    }
                    // The input is cleared and refocused only after a successful render, ready for
                    // the next number.
                    mTxtNumView.setText("");
                    mTxtNumView.requestFocus();
                }
            }
            catch (JSONException e)
            {
                // Any JSONException, whether from a null reply, a missing key or a wrong value
                // type, shows a toast with the exception message and closes the activity.
                Toast.makeText(QueryOrderActivity.this, "服务器连接异常:" + e.getMessage(),Toast.LENGTH_LONG).show();
                e.printStackTrace();
                finish();
            }
        }

        @Override
        protected void onCancelled()
        {
            // Releasing the guard here lets TryQuery and TryClear work again after a cancelled
            // query.
            mOrderQueryTask = null;
        }
    }
}
