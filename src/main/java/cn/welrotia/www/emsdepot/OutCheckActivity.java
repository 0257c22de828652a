/*
 * Looks up an outgoing order by its number, then checks the order's goods as codes are scanned one
 * at a time. OrderQueryTask posts the query using the account and key that login stored in xData.
 * Its reply fills the zOutCheck model with the order's base fields and one item per goods entry,
 * and sets miID. Each scanned code goes to zOutCheck.SetCheck with a quantity, sounds are played
 * through MainActivity, and UpdateDetailView rebuilds the whole detail area from the model.
 * mDefaultView picks the field that gets focus after a refresh: the code field while checking, and
 * the number field once every line matches or a query fails.
 */
package cn.welrotia.www.emsdepot;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OutCheckActivity extends Activity{

    public EditText mTxtNumView;
    public EditText mTxtQuantityView;
    public EditText mTxtCodeView,mDefaultView;
    public LinearLayout mDetailLayout;
    public RadioGroup mRgNumType;


    /**
     * Holds the loaded order and its parallel per-line lists (asGoods, asgCode, aiQuantity,
     * aiCheck), which UpdateDetailView reads by the same index i.
     */
    public zOutCheck mOutCheck = new zOutCheck();

    public Intent mIt;
    public String mDebug = "@";
    /**
     * Set while a query is running; it blocks new queries and makes TryClear do nothing until the
     * reply arrives.
     */
    private OrderQueryTask mOrderQueryTask = null;

    /**
     * ID of the loaded order, 0 when none is loaded; UpdateDetailView draws nothing while it is 0.
     */
    public int miID = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_out_check);

        mDetailLayout = (LinearLayout) findViewById(R.id.detail_layout);

        mTxtNumView = (EditText) findViewById(R.id.edt_num);
        mTxtQuantityView = (EditText) findViewById(R.id.edt_quantity);
        mTxtCodeView = (EditText) findViewById(R.id.edt_gcode);
        mRgNumType=(RadioGroup) findViewById(R.id.rg_numtype);
        // Starts on rdo_numx; choosing rdo_nox makes TryQuery send bNo as true.
        mRgNumType.check(R.id.rdo_numx);

        mDetailLayout = (LinearLayout) findViewById(R.id.detail_layout);

        mDefaultView=mTxtNumView;
        mIt = getIntent();

        TryClear();

        // Enter starts a query only when at least 6 characters have been typed; shorter input
        // returns false, so the key is handled normally.
        mTxtNumView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    mTxtNumView.setError(null);
                    String cstr=mTxtNumView.getText().toString();
                    if (cstr.length() >= 6) {
                        TryQuery();
                        return true;
                    }
                }
                return false;
            }
        });

        // Enter with at least 3 characters calls TryCheck and consumes the key, but TryCheck only
        // acts on 6 or more characters, so a code of 3 to 5 characters is swallowed without being
        // checked.
        mTxtCodeView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    mTxtCodeView.setError(null);
                    String cstr=mTxtCodeView.getText().toString();
                    if (cstr.length() >= 3) {
                        TryCheck();
                        return true;
                    }
                }
                return false;
            }
        });
    }
    /**
     * The clear and focus are posted to the UI thread from a new thread, so they run in a later UI
     * message rather than inside the current call. The target field's text is emptied as well as
     * focused.
     */
    public void setDefaultFocus() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDefaultView.setText("");
                        mDefaultView.requestFocus();
                    }
                });
            }
        }).start();
    }

    @Override
    public void onBackPressed(){
        // Back moves the whole task to the background instead of finishing; only DoBack closes
        // this screen.
        this.moveTaskToBack(true);
    }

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
        // Does nothing while a query is in flight. Otherwise it forgets the order (miID 0), resets
        // the quantity to 1 and returns focus to the number field; the zOutCheck model itself is
        // not touched here.
        if (mOrderQueryTask==null){
            miID=0;
            mTxtQuantityView.setText("1");
            mDetailLayout.removeAllViews();
            mTxtCodeView.setError(null);
            mTxtCodeView.setText("");
            mTxtNumView.setError(null);
            mTxtNumView.setText("");
            mTxtNumView.requestFocus();
        }
    }

    public void TryCheck()
    {
        String cCode = mTxtCodeView.getText().toString();
        mTxtCodeView.setError(null);
        // Codes shorter than 6 characters are ignored. The quantity defaults to 1 when empty, and
        // values below 1 are raised to 1, so for example "0" counts as 1.
        if (cCode.length() >= 6) {

            int iQ = 1;
            String ss = mTxtQuantityView.getText().toString();
            if (ss.length() > 0) {
                iQ = Integer.parseInt(ss);
            }
            if (iQ < 1) {
                iQ = 1;
            }

            // A result of -1 plays the fail sound and keeps the code in the field for correction.
            // Any other result clears the field: 0 plays the ok sound, and other values are spoken
            // as digits (3 speaks "3"). The view is then redrawn.
            int iRet = mOutCheck.SetCheck(cCode, iQ);
            if (-1 == iRet) {
                MainActivity.getDefault().TrySoundWav(xData.SysWav.fail);

            } else {
                mTxtCodeView.setText("");
                if (iRet == 0) {
                    MainActivity.getDefault().TrySoundWav(xData.SysWav.ok);
                } else {
                    String s = Integer.toString(iRet);
                    MainActivity.getDefault().TrySoundDigit(s);
                }
                UpdateDetailView();
            }
        }
    }

    public void DoQuery(View v)
    {
        TryQuery();
    }

    public void DoReset(View v)
    {
        // Resets the model's check counts and redraws, without querying the order again.
        mOutCheck.ResetCheck();
        UpdateDetailView();
    }

    public void DoCheck(View v)
    {
        TryCheck();
    }

    private void TryQuery() {
        boolean bNo=false;
        if (mOrderQueryTask != null) {
            return;
        }
        mTxtNumView.setError(null);

        if (mRgNumType.getCheckedRadioButtonId()==R.id.rdo_nox)
            bNo=true;
        // Store values at the time of the query attempt.
        String cNum = mTxtNumView.getText().toString();
        boolean cancel = false;
        View focusView = mTxtNumView;
        // Only an empty number is refused here; the Enter handler separately requires 6
        // characters, but the DoQuery button has no such limit.
        if (cNum.length() < 1) {
            cancel = true;
        }

        if (cancel) {
            // Nothing entered; don't query and focus the number field.
            focusView.requestFocus();
        } else {
            // Kick off a background task to query the order.
            mOrderQueryTask = new OrderQueryTask(cNum,bNo);
            mOrderQueryTask.execute((Void) null);
        }
    }

    /**
     * Rebuilds the detail area from nothing on every call. It adds a header with number, ID, unit
     * name and account, then a table with a title row and one row per item. When at least one line
     * is fully checked, it also adds a summary such as 2/3.
     */
    public void UpdateDetailView() {
        String ss;
        TableLayout tablelayout;
        TableRow tableRow;
        TextView textView;
        LinearLayout linear;
        LinearLayout.LayoutParams tps;
        LinearLayout.LayoutParams tpst;
        mDetailLayout.removeAllViews();

        if (miID > 0) {
            linear = new LinearLayout(this);
            tps = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tps.topMargin = 5;
            tps.bottomMargin = 5;
            tps.rightMargin = 2;
            tps.leftMargin = 2;
            linear.setLayoutParams(tps);
            linear.setOrientation(LinearLayout.VERTICAL);

            ss = "单号:" + mOutCheck.sNum;
            ss += "[ID:";
            ss += Integer.toString(mOutCheck.ioID);
            ss += "]\n" ;
            ss += "客户:";
            ss += mOutCheck.sUnitName;
            ss += "[" ;
            ss += mOutCheck.sAccount;
            ss += "]";
            textView= new TextView(this);
            // Create a LayoutParams for TextView
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, // Width of TextView
                    ViewGroup.LayoutParams.WRAP_CONTENT); // Height of TextView
            textView.setLayoutParams(params);
            textView.setText(ss);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            textView.setTextColor(getResources().getColor(R.color.inkblue));

            linear.addView(textView);

            mDetailLayout.addView(linear);

            tablelayout = new TableLayout(this);
            tpst = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tpst.topMargin = 10;
            tpst.bottomMargin = 10;
            tpst.rightMargin = 10;
            tpst.leftMargin = 10;
            tablelayout.setLayoutParams(tpst);
            tablelayout.setStretchAllColumns(true);

            tableRow = new TableRow(this);
            textView= new TextView(this);
            textView.setText("物品编码");
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            textView.setWidth(100);
            textView.setTextColor(getResources().getColor(R.color.black));
            tableRow.addView(textView);

            textView= new TextView(this);
            textView.setText("数量");
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            textView.setWidth(60);
            textView.setTextColor(getResources().getColor(R.color.black));
            tableRow.addView(textView);

            textView= new TextView(this);
            textView.setText("验货");
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            textView.setWidth(60);
            textView.setTextColor(getResources().getColor(R.color.red));
            tableRow.addView(textView);

            tablelayout.addView(tableRow);

            int iColor,iOk;
            iOk=0;
            for (int i = 0; i < mOutCheck.asGoods.size(); i++)
            {

                tableRow = new TableRow(this);

                // Integer values are unboxed with intValue so that the counts are compared
                // numerically, not as object references. Since equality is tested first, a line
                // with quantity 0 and check 0 shows green. Quantity 5 with check 2 is red, and
                // check 0 with quantity 5 is blue.
                if (mOutCheck.aiCheck.get(i).intValue() == mOutCheck.aiQuantity.get(i).intValue())
                {
                    iColor=getResources().getColor(R.color.green);
                    iOk++;
                }
                else if (mOutCheck.aiCheck.get(i) > 0)
                {
                    iColor=getResources().getColor(R.color.red);
                }
                else
                {
                    iColor=getResources().getColor(R.color.blue);
                }
                textView= new TextView(this);
                textView.setText(mOutCheck.asgCode.get(i));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                textView.setTextColor(iColor);
                tableRow.addView(textView);

                textView= new TextView(this);
                textView.setText(Integer.toString(mOutCheck.aiQuantity.get(i)));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                textView.setTextColor(iColor);
                tableRow.addView(textView);

                textView= new TextView(this);
                textView.setText( Integer.toString(mOutCheck.aiCheck.get(i)));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                textView.setTextColor(iColor);

                tableRow.addView(textView);

                tablelayout.addView(tableRow);
            }
            mDetailLayout.addView(tablelayout);

            // While lines remain unchecked, the next focus goes to the code field. Once every line
            // matches, the chkok sound plays and focus returns to the number field for the next
            // order.
            mDefaultView=mTxtCodeView;
            // The summary line appears only when at least one line is complete; for example, 2 of
            // 3 matching lines shows 2/3 in large red text.
            if (iOk>0){
                if (mOutCheck.asGoods.size()==iOk){
                    MainActivity.getDefault().TrySoundWav(xData.SysWav.chkok);
                    mDefaultView=mTxtNumView;
                }
                linear = new LinearLayout(this);
                linear.setLayoutParams(tps);
                linear.setOrientation(LinearLayout.VERTICAL);

                ss="已验货:";
                ss +=Integer.toString(iOk);
                ss+="/";
                ss+=Integer.toString(mOutCheck.asGoods.size());

                textView= new TextView(this);
                // Create a LayoutParams for TextView
                ViewGroup.LayoutParams params1 = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, // Width of TextView
                        ViewGroup.LayoutParams.WRAP_CONTENT); // Height of TextView
                textView.setLayoutParams(params1);
                textView.setText(ss);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,30);
                iColor=getResources().getColor(R.color.red);
                textView.setTextColor(iColor);
                linear.addView(textView);

                mDetailLayout.addView(linear);
            }
            // Reached only when an order is loaded, so a redraw with miID 0 leaves focus where it
            // is.
            setDefaultFocus();
        }

    }


    //============================================================================================================
    //===================================== 查询订单 =============================================================
    //============================================================================================================
    public class OrderQueryTask extends AsyncTask<Void, Void, JSONObject> {

        private final String mNum;
        private final boolean bNo;

        OrderQueryTask(String Num,boolean No) {
            mNum = Num;
            bNo=No;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            String cGuid, sRequest,sHead,sNum,sDepot,sNo,sList;
            cGuid = xTool.getGUID();
            int iTimeStamp = xTool.getTimeStampUTC();

            // Build the order query request
            sHead = xTool.MadeJsonHead("pdawOrderInfo", iTimeStamp, cGuid, xData.getAccount(), xData.getPdaKey());
            sDepot = xTool.MadeJsonStrEx("cDepot", xData.getDepot(), true);
            sNum = xTool.MadeJsonStrEx("cNum", mNum, true);
            sNo = xTool.MadeJsonBool("bNo", bNo, false);
            sList = xTool.MadeJsonBool("bListGoods", true, false);
            sRequest = sHead + sDepot + sNum + sNo + sList + "\"}";
            mDebug = sRequest;

            JSONParser jParser = new JSONParser();
            return jParser.getJSONFromPost(xData.getPdaApi(), sRequest);

        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // Cleared first, so a new query or clear is allowed after any outcome.
            mOrderQueryTask = null;

            try {
                if (jsonObject != null) {
                    int iRet;
                    String cMess;
                    iRet = jsonObject.getInt("ReturnValue");
                    // On rejection, the fail sound and server message are shown, and focus returns
                    // to a cleared number field; the previously shown order stays on screen.
                    if (iRet <= 0) {
                        MainActivity.getDefault().TrySoundWav(xData.SysWav.fail);
                        cMess = jsonObject.getString("cMess");
                        Toast.makeText(OutCheckActivity.this, cMess, Toast.LENGTH_LONG).show();
                        mDefaultView=mTxtNumView;
                        setDefaultFocus();
                    } else {
                        mDetailLayout.removeAllViews();
                        MainActivity.getDefault().TrySoundWav(xData.SysWav.ok);
                        JSONArray RecList = jsonObject.getJSONArray("GoodsList");
                        // miID is set before SetBase and the items. The items are added in reply
                        // order, so index i in the model matches GoodsList entry i and the table
                        // rows.
                        miID = jsonObject.getInt("ioID");
                        mOutCheck.SetBase(miID,jsonObject.getString("cNum"),jsonObject.getString("cNo"),jsonObject.getString("cAccount"),jsonObject.getString("cUnitName"));
                        if (RecList.length() > 0) {
                            for (int i = 0; i < RecList.length(); i++) {
                                JSONObject cs1 = RecList.getJSONObject(i);
                                mOutCheck.AddItem(cs1.getString("cgName"), cs1.getString("cgCode"), cs1.getString("ccCode"),cs1.getString("cShelf"),cs1.getInt("iQuantity"));
                            }
                        }
                        UpdateDetailView();
                    }
                } else {
                    // A null reply shares the JSONException path: any missing key or null reply
                    // shows a toast and finishes this activity.
                    throw new JSONException("no data available");
                }
            } catch (JSONException e) {
                Toast.makeText(OutCheckActivity.this, "服务器连接异常:" + e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
                finish();
            }
        }

        @Override
        protected void onCancelled() {
            // Cleared so that a later query is not blocked by a cancelled task.
            mOrderQueryTask = null;
        }
    }
}
