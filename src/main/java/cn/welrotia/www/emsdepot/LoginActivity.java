/*
 * Collects an account, password, host and wcid, checks them in order, and posts a JSON login
 * request on a background AsyncTask to a URL built from the host. On success, the reply's user
 * fields are copied into the shared xData store and the form values are saved through PrefsMgr for
 * the next launch. The activity then finishes with result code 2, carrying the log id, timestamp
 * and station. Each rejected login counts down mTry, while a null or malformed reply finishes at
 * once with iLogID 0. Only one login request can be in flight, because TryConfirm returns early
 * while mAuthTask is set.
 */
package cn.welrotia.www.emsdepot;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    /**
     * Keys under which PrefsMgr keeps the values of the last successful login; onCreate reads them
     * back into the form and onPostExecute writes them.
     */
    public final static String LAST_AC = "LAST_AC";
    public final static String LAST_PWD = "LAST_PWD";
    public final static String LAST_SAVEPWD = "LAST_SAVEPWD";
    public final static String LAST_HOST = "LAST_HOST";
    public final static String LAST_WCID = "LAST_WCID";

    public EditText mTxtAccountView;
    public EditText mTxtPasswordView;
    public EditText mTxtHostView;
    public EditText mTxtWcidView;
    public TextView mMessView;
    public CheckBox mChkSavePwd;
    public Intent mIt;

    public String mDebug = "@";
    /**
     * Remaining login attempts; each reply with ReturnValue <= 0 decrements it, so starting at 3
     * the third rejection finishes the activity with iLogID 0.
     */
    public int mTry = 3;
    /**
     * Set while a login request is in flight and cleared in onPostExecute or onCancelled, so
     * repeated confirms are ignored until the reply arrives.
     */
    private UserLoginTask mAuthTask = null;

    /**
     * Returned by getMAC and sent as the cMAC field of every login request.
     */
    public static final String MAC_UNKNOWN        ="020000000000";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mTxtAccountView = (EditText) findViewById(R.id.edt_account);
        mTxtPasswordView = (EditText) findViewById(R.id.edt_password);
        mTxtHostView = (EditText) findViewById(R.id.edt_host);
        mTxtWcidView = (EditText) findViewById(R.id.edt_wcid);
        mMessView = (TextView) findViewById(R.id.txt_mess);
        mChkSavePwd = (CheckBox) findViewById(R.id.chk_savepwd);

        String LastAc = PrefsMgr.getString(this,LAST_AC);
        String LastPwd = PrefsMgr.getString(this,LAST_PWD);
        String LastHost = PrefsMgr.getString(this,LAST_HOST);
        String LastWcid = PrefsMgr.getString(this,LAST_WCID);
        boolean bHasAc=false;

        // Only an explicit stored "0" unchecks the box; any other stored value leaves the checkbox
        // as the layout defines it.
        if (PrefsMgr.getString(this,LAST_SAVEPWD).equals("0")){
            mChkSavePwd.setChecked(false);
        }
        // The account counts as present only when non-null and non-empty; if present, it is filled
        // in and focus goes to the password field instead of the account field.
        if (LastAc!=null) { if( LastAc.length()>0)bHasAc = true; }
        if (LastPwd!=null) mTxtPasswordView.setText(LastPwd);
        if (bHasAc)
        {
            mTxtAccountView.setText(LastAc);
            mTxtPasswordView.requestFocus();
        }
        else
        {
            mTxtAccountView.requestFocus();
        }

        if (LastHost!=null) mTxtHostView.setText(LastHost);
        if (LastWcid!=null) mTxtWcidView.setText(LastWcid);

        mIt = getIntent();
    }

    public void DoConfirm(View v)
    {
       TryConfirm();
    }

    /**
     * Returns the same result code 2 as a successful login, so only iLogID 0, TimeStamp 0 and an
     * empty cStation set a cancel apart from a success.
     */
    public void DoCancel(View v)
    {
        Intent data = new Intent();
        data.putExtra("iLogID", 0);
        data.putExtra("TimeStamp",0);
        data.putExtra("cStation","");
        setResult(2, data);
        finish();
    }

    private void TryConfirm() {
        if (mAuthTask != null) {
            return;
        }
        mTxtAccountView.setError(null);
        mTxtPasswordView.setError(null);
        mTxtHostView.setError(null);
        mTxtWcidView.setError(null);
        // Store values at the time of the login attempt.
        String cAccount = mTxtAccountView.getText().toString();
        String cPassword = mTxtPasswordView.getText().toString();
        String cHost = mTxtHostView.getText().toString();
        String cWcid = mTxtWcidView.getText().toString();
        boolean cancel = false;
        View focusView = null;
        // Check for a valid account, if the user entered one.
        if (cAccount.length()<1) {
            focusView = mTxtAccountView;
            cancel = true;
        }else
        {
            if (cPassword.length()<1) {
                focusView = mTxtPasswordView;
                cancel = true;
            }else
            {
                if (cHost.length()<5){
                    focusView = mTxtHostView;
                    cancel = true;
                }else
                {
                    if (cWcid.length()<1){
                        focusView = mTxtWcidView;
                        cancel = true;
                    }
                }
            }
        }
        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Kick off a background task to perform the user login attempt.
            String sPdaApi="http://";
            sPdaApi+=cHost;
            sPdaApi+="/cgi-bin/EmsData.dll?DoPda";
            xData.setPdaApi(sPdaApi);
            xData.setWcid(cWcid);

            mAuthTask = new UserLoginTask(cAccount, cPassword,cHost,cWcid);
            mAuthTask.execute((Void) null);
        }
    }

    public String getMAC()
    {
        return MAC_UNKNOWN;
    }

    public class UserLoginTask extends AsyncTask<Void, Void, JSONObject> {

        private final String      mAccount;
        private final String      mPassword;
        private final String      mHost;
        private final String      mWcid;
        /**
         * Filled in doInBackground and kept on the task so onPostExecute can reuse the same value
         * to derive the key and return it to the caller.
         */
        public int iTimeStamp=0;

        UserLoginTask(String account, String password,String Host,String Wcid) {
            mAccount = account;
            mPassword = password;
            mHost=Host;
            mWcid=Wcid;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            String cGuid,sRequest;
            cGuid= xTool.getGUID();
            // One timestamp feeds the request's TimeStamp, the app id and the password digest, so
            // all three must come from this single call.
            iTimeStamp= xTool.getTimeStampUTC();

            // Build the login request
            sRequest="{\"RequestName\":\"sUserLogin\",\"TimeStamp\":";
            sRequest+=Integer.toString(iTimeStamp);
            sRequest+=",";
            sRequest+= xTool.MadeJsonStrEx("w", xData.getWcid(), true);
            sRequest+= xTool.MadeJsonStr("cpcMark","PDA_0.9", true);
            sRequest+= xTool.MadeJsonStr("cMAC",getMAC(), true);
            sRequest+= xTool.MadeJsonInt("wOSVer",1, true);
            sRequest+= xTool.MadeJsonInt("iMisVer",100, true);

            sRequest+= xTool.MadeJsonStr("cUniqueMsgID", cGuid, true);
            sRequest+= xTool.MadeJsonStr("cAppName",xData.getAppName(), true);
            sRequest += xTool.MadeJsonStr("cAppID",xTool.xMadeAppID(xData.getAppName(),cGuid,iTimeStamp), true);

            sRequest+= xTool.MadeJsonStrEx("cUserAc",mAccount, true);
            sRequest+= xTool.MadeJsonStr("cUserPwd",xTool.MadeMD5(mAccount,mPassword,iTimeStamp,""), false);
            sRequest+="}";

            JSONParser jParser = new JSONParser();
            return jParser.getJSONFromPost(xData.getPdaApi(), sRequest);

        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // Cleared first, so a new attempt can start whatever the outcome below.
            mAuthTask = null;
            try {
                if (jsonObject!=null)
                {
                    int iRet;
                    String cs,cMess;

                    jsonObject.keys();
                    iRet=jsonObject.getInt("ReturnValue");
                    // A ReturnValue of zero or less is a rejection: the server's cMess is shown
                    // and mTry counts down. A value of -2 sends focus to the account field; any
                    // other rejection sends it to the password field.
                    if (iRet<=0)
                    {
                        cMess=jsonObject.getString("cMess");
                        Toast.makeText(LoginActivity.this,cMess,Toast.LENGTH_LONG).show();
                        mTry--;
                        if (mTry<=0) {
                            Intent data = new Intent();
                            data.putExtra("iLogID", 0);
                            setResult(2, data);
                            finish();
                        }
                        if (iRet==-2)
                        {
                            mTxtAccountView.requestFocus();
                        }else
                        {
                            mTxtPasswordView.requestFocus();
                        }
                    }else
                    {
                        //登录成功;
                        xData.setName(jsonObject.getString("cUserName"));
                        // Any missing key throws JSONException and leads to the catch path, which
                        // finishes with iLogID 0 even if some xData fields were already set.
                        xData.setDepot(jsonObject.getString("cUserDepot"));
                        xData.setStation(jsonObject.getString("cStation"));
                        xData.setPid(jsonObject.getString("cUserPid"));
                        xData.setPhone(jsonObject.getString("cPhone"));
                        xData.setAddrFrom(jsonObject.getString("cAddrFrom"));
                        xData.setRight(jsonObject.getString("xRight"));
                        xData.setRighte(jsonObject.getString("xRighte"));
                        xData.setRighti(jsonObject.getString("xRighti"));
                        xData.setValiDate(jsonObject.getInt("iValiDepot"));
                        xData.setMskSHELF(jsonObject.getString("cMskShelf"));
                        xData.setMskGGCODE(jsonObject.getString("cMskGCode"));
                        xData.setMskACCOUNT(jsonObject.getString("cMskAccount"));

                        // The key is decoded with the MD5 of timestamp, a fixed separator and the
                        // password; for example, timestamp 1000 and password "pw" give
                        // "1000-&SimpleCheck&-pw". It must use the timestamp that was sent in the
                        // request.
                        cs=jsonObject.getString("cPdaKey");
                        String ori=Integer.toString(iTimeStamp);
                        ori +="-&SimpleCheck&-";
                        ori +=mPassword;
                        xData.setAccount(mAccount);
                        xData.setPdaKey(xTool.xDecode(cs,xTool.getMD5(ori)));

                        PrefsMgr.setString(LoginActivity.this,LAST_AC,mAccount);
                        // Saving the password is tied to the checkbox. When the box is unchecked,
                        // an empty password and flag "0" overwrite anything saved earlier.
                        if (mChkSavePwd.isChecked()){
                            PrefsMgr.setString(LoginActivity.this,LAST_SAVEPWD,"1");
                            PrefsMgr.setString(LoginActivity.this,LAST_PWD,mPassword);
                        }else{
                            PrefsMgr.setString(LoginActivity.this,LAST_SAVEPWD,"0");
                            PrefsMgr.setString(LoginActivity.this,LAST_PWD,"");
                        }
                        PrefsMgr.setString(LoginActivity.this,LAST_HOST,mHost);
                        PrefsMgr.setString(LoginActivity.this,LAST_WCID,mWcid);

                        Intent data = new Intent();
                        data.putExtra("iLogID", jsonObject.getInt("iLogID"));
                        data.putExtra("TimeStamp",iTimeStamp);
                        data.putExtra("cStation",xData.getStation());
                        setResult(2, data);
                        finish();
                    }
                }
                else{
                    // A null reply is turned into a JSONException so that it shares the error
                    // path: toast, iLogID 0, finish.
                    throw new JSONException("no data available");
                }
            } catch (JSONException e) {
                Toast.makeText(LoginActivity.this, "服务器连接异常:"+e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
                Intent data = new Intent();
                data.putExtra("iLogID", 0);
                setResult(2, data);
                finish();
            }
        }

        @Override
        protected void onCancelled() {
            // Cleared so that a later confirm is not blocked by a cancelled task.
            mAuthTask = null;
        }
    }
}
