/*
 * Main menu screen of a depot handheld app: it wires the operation buttons, preloads two
 * SoundPools (status tones and spoken digits), checks for a scanner setting and opens the login
 * screen for a result. When login returns a positive log ID, DoLoginTask starts a fixed chain:
 * EmsKindTask, then InitSpArc (SpArcTask or skip), then InitSysPlace (GetSysPlaceTask or skip),
 * then InitCheckPoint (GetCheckPointTask or set mbInitOk). Each step starts the next one from its
 * onPostExecute, and all of them append to the shared msMess log. GetFileTask is started
 * separately and loads mask settings. The Exit button and a double Back press go through
 * TryLogout, which ends the whole process.
 */
package cn.welrotia.www.emsdepot;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set in onCreate and cleared in onDestroy, so getDefault returns null before the screen
     * exists and after it is destroyed.
     */
    private static MainActivity defaultActivity = null;

    public Button mBtnTest;
    public Button mBtnLogin;
    public Button mBtnInConfirm;
    public Button mBtnInConfirma;
    public Button mBtnInConfirmq;
    public Button mBtnInSerial;
    public Button mBtnOutConfirm;
    public Button mBtnOutSerial;
    public Button mBtnChoose;
    public Button mBtnChooseOper;
    public Button mBtnQueryGoodsInfo;
    public Button mBtnQueryGoodsShelf;
    public Button mBtnQueryShelfGoods;
    public Button mBtnShelfPut;
    public Button mBtnShelfGet;
    public Button mBtnShelfChange;
    public Button mBtnQueryCart;
    public Button mBtnQueryOrder;
    public Button mBtnOutCheck;

    public Button mBtnExit;
    public TextView mTxtMessView;

    public Intent mIt;

    /**
     * Each task field is non-null only while that task is pending; its onPostExecute or
     * onCancelled clears it, and InitEmsKind, InitSpArc and TryLogout test it so that they do not
     * start a second copy.
     */
    public LogoutTask mLogoutTask = null;
    /**
     * 0 before any login, positive after onActivityResult receives a valid login, and -1 once the
     * app is exiting; InitEmsKind, InitSpArc and TryLogout all branch on it.
     */
    public int miLogID = 0;
    public EmsKindTask mEmsKindTask = null;
    public SpArcTask mSpArcTask = null;
    public GetSysPlaceTask mGetSysPlaceTask = null;
    public GetCheckPointTask mGetCheckPointTask = null;
    public GetFileTask mGetFileTask = null;

    /**
     * Status log shown in mTxtMessView: SetTitle resets it after login, and each init task appends
     * its result line before it calls setText.
     */
    public String msMess = "";

    SoundPool mSoundPool = null;
    /**
     * Maps a SysWav ordinal to the sound ID returned by mSoundPool.load; TrySoundWav plays by this
     * lookup.
     */
    HashMap<Integer,Integer> mapWavId = new HashMap<Integer,Integer>();
    SoundPool mDigitPool = null;
    /**
     * Maps a DgtWav ordinal to a digit clip ID in mDigitPool; TrySoundDigit reads it once per
     * character.
     */
    HashMap<Integer,Integer> mapWavDgt = new HashMap<Integer,Integer>();
    SoundThread mSoundThread = null;

    private DBManager mgr;

    /**
     * Decides whether onCreate opens the login screen; onActivityResult sets it to false after a
     * successful login.
     */
    public boolean mbFirst = true;
    /**
     * Becomes true only at the end of the init chain: either InitCheckPoint finds no check-scan
     * right, or GetCheckPointTask handles its reply without a JSONException.
     */
    public boolean mbInitOk = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        defaultActivity = this;

        mTxtMessView = (TextView) findViewById(R.id.txtMess);
        mBtnTest = (Button) findViewById(R.id.btnTest);
        mBtnInConfirm = (Button) findViewById(R.id.btnInConfirm);
        mBtnInConfirma = (Button) findViewById(R.id.btnInConfirm_a);
        mBtnInConfirmq = (Button) findViewById(R.id.btnInConfirm_q);
        mBtnInSerial = (Button) findViewById(R.id.btnInSerial);
        mBtnOutConfirm = (Button) findViewById(R.id.btnOutConfirm);
        mBtnOutSerial = (Button) findViewById(R.id.btnOutSerial);
        mBtnChoose = (Button) findViewById(R.id.btnChoose);
        mBtnChooseOper = (Button) findViewById(R.id.btnChooseOper);
        mBtnQueryGoodsInfo = (Button) findViewById(R.id.btnQueryGoodsInfo);
        mBtnQueryGoodsShelf = (Button) findViewById(R.id.btnQueryGoodsShelf);
        mBtnQueryShelfGoods = (Button) findViewById(R.id.btnQueryShelfGoods);
        mBtnShelfPut = (Button) findViewById(R.id.btnShelfPut);
        mBtnShelfGet = (Button) findViewById(R.id.btnShelfGet);
        mBtnShelfChange = (Button) findViewById(R.id.btnShelfChange);
        mBtnQueryCart = (Button) findViewById(R.id.btnQueryCart);
        mBtnQueryOrder = (Button) findViewById(R.id.btnQueryOrder);
        mBtnOutCheck = (Button) findViewById(R.id.btnOutChek);

        mBtnExit = (Button) findViewById(R.id.btnExit);
        mBtnLogin = (Button) findViewById(R.id.btnLogin);

        mBtnTest.setOnClickListener(this);
        mBtnExit.setOnClickListener(this);
        mBtnLogin.setOnClickListener(this);

        mBtnInConfirm.setOnClickListener(this);
        mBtnInConfirma.setOnClickListener(this);
        mBtnInConfirmq.setOnClickListener(this);
        mBtnInSerial.setOnClickListener(this);
        mBtnOutConfirm.setOnClickListener(this);
        mBtnOutSerial.setOnClickListener(this);
        mBtnQueryGoodsInfo.setOnClickListener(this);
        mBtnQueryGoodsShelf.setOnClickListener(this);
        mBtnQueryShelfGoods.setOnClickListener(this);
        mBtnShelfPut.setOnClickListener(this);
        mBtnShelfGet.setOnClickListener(this);
        mBtnShelfChange.setOnClickListener(this);
        mBtnChoose.setOnClickListener(this);
        mBtnChooseOper.setOnClickListener(this);
        mBtnQueryCart.setOnClickListener(this);
        mBtnQueryOrder.setOnClickListener(this);
        mBtnOutCheck.setOnClickListener(this);

        // Up to 6 status tones can play at once on the music stream; load returns each ID at once
        // while the clip keeps loading in the background.
        mSoundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
        if( mSoundPool != null ){
            mapWavId.put(xData.SysWav.ok.ordinal(),mSoundPool.load(this,R.raw.ok, 1) );
            mapWavId.put(xData.SysWav.fail.ordinal(),mSoundPool.load(this,R.raw.fail, 1));
            mapWavId.put(xData.SysWav.notify.ordinal(),mSoundPool.load(this,R.raw.notify, 1));
            mapWavId.put(xData.SysWav.sms.ordinal(),mSoundPool.load(this,R.raw.sms, 1));
            mapWavId.put(xData.SysWav.chkok.ordinal(),mSoundPool.load(this,R.raw.chkok, 1));
            mapWavId.put(xData.SysWav.stop.ordinal(),mSoundPool.load(this,R.raw.stop, 1));
        }

        // 11 streams, one per clip: ten digits plus dd, which is used for the '.' character.
        mDigitPool = new SoundPool(11, AudioManager.STREAM_MUSIC, 0);
        if( mDigitPool != null ){
            mapWavDgt.put(xData.DgtWav.d0.ordinal(),mDigitPool.load(this,R.raw.d0, 1) );
            mapWavDgt.put(xData.DgtWav.d1.ordinal(),mDigitPool.load(this,R.raw.d1, 1));
            mapWavDgt.put(xData.DgtWav.d2.ordinal(),mDigitPool.load(this,R.raw.d2, 1));
            mapWavDgt.put(xData.DgtWav.d3.ordinal(),mDigitPool.load(this,R.raw.d3, 1));
            mapWavDgt.put(xData.DgtWav.d4.ordinal(),mDigitPool.load(this,R.raw.d4, 1));
            mapWavDgt.put(xData.DgtWav.d5.ordinal(),mDigitPool.load(this,R.raw.d5, 1));
            mapWavDgt.put(xData.DgtWav.d6.ordinal(),mDigitPool.load(this,R.raw.d6, 1));
            mapWavDgt.put(xData.DgtWav.d7.ordinal(),mDigitPool.load(this,R.raw.d7, 1));
            mapWavDgt.put(xData.DgtWav.d8.ordinal(),mDigitPool.load(this,R.raw.d8, 1));
            mapWavDgt.put(xData.DgtWav.d9.ordinal(),mDigitPool.load(this,R.raw.d9, 1));
            mapWavDgt.put(xData.DgtWav.dd.ordinal(),mDigitPool.load(this,R.raw.dd, 1));
        }

        // Runs before login, so the scanner flag is already set when any operation screen opens.
        TestScanner();

        mgr = new DBManager(this);

        // With no login yet and mbFirst true, the login screen opens with request code 99. mbFirst
        // is then set back to true, so after onCreate it is true whatever branch ran.
        if(miLogID <= 0) {
            if (mbFirst) {
                mbFirst = false;
                Intent it99 = new Intent(this, LoginActivity.class);
                startActivityForResult(it99, 99);
            }
            mbFirst = true;
        }
    }

    /**
     * Called from onActivityResult once miLogID is positive. SetTitle must run first because it
     * resets msMess, which every later init step appends to.
     */
    public void DoLoginTask(){
        SetTitle();
        InitEmsKind();
        new GetFileTask("app_dptUser.txt").execute((Void) null);
    }

    /**
     * Example: name "A", depot "B" and an empty station give the title "e仓库[A]B"; a station "S"
     * would add " << S".
     */
    private void SetTitle(){
        String sTitle = "e仓库[" +xData.getName() + "]" +xData.getDepot();
        if( xData.getStation().length() > 0 ){
            sTitle += " << ";
            sTitle += xData.getStation();
        }
        setTitle(sTitle);

        // Replaces msMess instead of appending to it, so older log text is cleared and the init
        // messages that follow start from the login line and validity number.
        msMess = "登入成功![v:";
        msMess += Integer.toString(xData.getValiDate());
        msMess += "]\n";
        mTxtMessView.setText(msMess);
    }

    /**
     * Entry to the init chain; if a task is still pending or miLogID is not positive, nothing runs
     * and none of the later steps start.
     */
    public void InitEmsKind(){
        if( mEmsKindTask == null && miLogID > 0) {
            mEmsKindTask = new EmsKindTask();
            mEmsKindTask.execute((Void) null);
        }
    }

    /**
     * Users with the rec-send right fetch the list through SpArcTask, whose onPostExecute then
     * calls InitSysPlace; other users go straight to InitSysPlace.
     */
    public void InitSpArc(){
        if( mSpArcTask == null && miLogID > 0) {
            if( xData.HasRightRecSend() ) {
                mSpArcTask = new SpArcTask();
                mSpArcTask.execute((Void) null);
            }
            else{
                InitSysPlace();
            }
        }
    }

    public void InitSysPlace(){
        // The lookup needs a departure address of at least 2 characters and the check-scan right;
        // a one-character or empty address goes straight to InitCheckPoint.
        if( xData.getAddrFrom().length() > 1 && xData.HasRightCheckScan() ) {
            msMess += "用户默认出发地:";
            msMess += xData.getAddrFrom();
            msMess += "\n查通用地址库...";
            mTxtMessView.setText(msMess);
            mGetSysPlaceTask = new GetSysPlaceTask(xData.getAddrFrom());
            mGetSysPlaceTask.execute((Void) null);
        }
        else{
            InitCheckPoint();
        }
    }

    /**
     * Last step of the chain: without the check-scan right, init counts as finished right away.
     */
    public void InitCheckPoint(){
        if( xData.HasRightCheckScan() ) {
            msMess += "加载检查点定义...";
            mTxtMessView.setText(msMess);
            mGetCheckPointTask = new GetCheckPointTask(xData.getStation());
            mGetCheckPointTask.execute((Void) null);
        }
        else{
            mbInitOk = true;
        }
    }

    private void TestScanner(){
        // Reads the device system setting "SCANNER_TONE"; a null or empty value leaves the scanner
        // flag unchanged.
        String sTone = Settings.System.getString(getContentResolver(), "SCANNER_TONE");
        if( sTone != null && sTone.length() > 0) xData.setHasScanner(true);
    }

    public static MainActivity getDefault() {
        return defaultActivity;
    }

    /**
     * Returns the music-stream volume as a fraction in 0..1 for SoundPool.play; for example 7 of a
     * maximum of 15 gives about 0.467. The maximum is raised to 1 so that it is never used as a
     * zero divisor.
     */
    public float getSoundVolumn(){
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        float maxVolumn = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if(maxVolumn < 1) maxVolumn = 1;
        float currentVolumn = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        float volumnRatio=currentVolumn/maxVolumn;
        return volumnRatio;
    }

    /**
     * Plays the tone at the current volume ratio on both channels, with priority 0, no loop and
     * normal rate 1.
     */
    public void TrySoundWav(xData.SysWav wav){
        if( mSoundPool != null) {
            float volumn = getSoundVolumn();
            mSoundPool.play(mapWavId.get(wav.ordinal()),volumn, volumn, 0, 0, 1);
        }
    }

    /**
     * Builds a new SoundThread only when none exists or the old one has its stop flag set, so a
     * call made while digits are still queued is dropped. Characters other than 0-9 and '.' are
     * skipped; for example "12.5" queues d1, d2, dd and d5, each with its time from xData.DgtTime.
     */
    public void TrySoundDigit(String s){
        if( mDigitPool != null ) {
            if( mSoundThread == null || mSoundThread.stop) {
                mSoundThread = new SoundThread(mDigitPool, getSoundVolumn());
                for (int i = 0; i < s.length(); i++) {
                    char c = s.charAt(i);
                    switch (c) {
                        case '0':
                            mSoundThread.AddItem(mapWavDgt.get(xData.DgtWav.d0.ordinal()), xData.DgtTime(0));
                            break;
                        case '1':
                            mSoundThread.AddItem(mapWavDgt.get(xData.DgtWav.d1.ordinal()), xData.DgtTime(1));
                            break;
                        case '2':
                            mSoundThread.AddItem(mapWavDgt.get(xData.DgtWav.d2.ordinal()), xData.DgtTime(2));
                            break;
                        case '3':
                            mSoundThread.AddItem(mapWavDgt.get(xData.DgtWav.d3.ordinal()), xData.DgtTime(3));
                            break;
                        case '4':
                            mSoundThread.AddItem(mapWavDgt.get(xData.DgtWav.d4.ordinal()), xData.DgtTime(4));
                            break;
                        case '5':
                            mSoundThread.AddItem(mapWavDgt.get(xData.DgtWav.d5.ordinal()), xData.DgtTime(5));
                            break;
                        case '6':
                            mSoundThread.AddItem(mapWavDgt.get(xData.DgtWav.d6.ordinal()), xData.DgtTime(6));
                            break;
                        case '7':
                            mSoundThread.AddItem(mapWavDgt.get(xData.DgtWav.d7.ordinal()), xData.DgtTime(7));
                            break;
                        case '8':
                            mSoundThread.AddItem(mapWavDgt.get(xData.DgtWav.d8.ordinal()), xData.DgtTime(8));
                            break;
                        case '9':
                            mSoundThread.AddItem(mapWavDgt.get(xData.DgtWav.d9.ordinal()), xData.DgtTime(9));
                            break;
                        case '.':
                            mSoundThread.AddItem(mapWavDgt.get(xData.DgtWav.dd.ordinal()), xData.DgtTime(10));
                            break;
                    }
                }
                // Added after the last digit and before start, so the thread has its full queue
                // before it runs.
                mSoundThread.AddStop();
                // The queued clips play on the sound thread, so the screen does not wait for them.
                mSoundThread.start();
            }
        }
    }

    /**
     * Exit is handled on its own so that its "closing" text is not overwritten by ss. Every other
     * button sets ss, opens its screen with a request code above 100 and then shows ss; the login
     * button and any unknown ID leave it at "...". Four buttons check xData.isValidate first and
     * play the fail tone instead of opening their screen.
     */
    @Override
    public void onClick(View v) {
        if( v.getId() == R.id.btnExit ){
            TryLogout();
        } else {
            String ss = "...";
            switch (v.getId()) {
                case R.id.btnTest:
                    ss = "测试...";
                    // Test sequence that queues 12 clips: the ten digits, then the dot and 1.
                    TrySoundDigit("1234567890.1");
                    break;
                case R.id.btnLogin: {
                    // Reuses request code 99, so a login opened from here is handled in
                    // onActivityResult just like the first login.
                    Intent it99 = new Intent(this, LoginActivity.class);
                    startActivityForResult(it99, 99);
                }
                break;
                case R.id.btnInConfirm: {
                    ss = "入库...";
                    Intent it1 = new Intent(this, InConfirmActivity.class);
                    startActivityForResult(it1, 101);
                }
                break;
                case R.id.btnInConfirm_a: {
                    if (!xData.isValidate()) {
                        ss = "需要App授权!";
                        TrySoundWav(xData.SysWav.fail);
                    } else {
                        ss = "一体入库...";
                        Intent it11 = new Intent(this, InConfirmaActivity.class);
                        startActivityForResult(it11, 111);
                    }
                }
                break;
                case R.id.btnInConfirm_q: {
                    if (!xData.isValidate()) {
                        ss = "需要App授权!";
                        TrySoundWav(xData.SysWav.fail);
                    } else {
                        ss = "查询入库...";
                        Intent it12 = new Intent(this, InConfirmqActivity.class);
                        startActivityForResult(it12, 112);
                    }
                }
                break;
                case R.id.btnQueryGoodsInfo: {
                    ss = "物品查询...";
                    Intent it2 = new Intent(this, GoodsInfoActivity.class);
                    startActivityForResult(it2, 102);
                }
                break;
                case R.id.btnShelfPut: {
                    ss = "物品上架...";
                    Intent it3 = new Intent(this, ShelfPutActivity.class);
                    startActivityForResult(it3, 103);
                }
                break;
                case R.id.btnShelfGet: {
                    if (!xData.isValidate()) {
                        ss = "需要App授权!";
                        TrySoundWav(xData.SysWav.fail);
                    } else {
                        ss = "物品下架...";
                        Intent it4 = new Intent(this, ShelfGetActivity.class);
                        startActivityForResult(it4, 104);
                    }
                }
                break;
                case R.id.btnShelfChange: {
                    ss = "更改架位...";
                    Intent it5 = new Intent(this, ShelfChangeActivity.class);
                    startActivityForResult(it5, 105);
                }
                break;
                case R.id.btnQueryGoodsShelf: {
                    ss = "查物品架位...";
                    Intent it6 = new Intent(this, GoodsShelfActivity.class);
                    startActivityForResult(it6, 106);
                }
                break;
                case R.id.btnQueryShelfGoods: {
                    ss = "查架位物品...";
                    Intent it7 = new Intent(this, ShelfGoodsActivity.class);
                    startActivityForResult(it7, 107);
                }
                break;
                case R.id.btnChooseOper: {
                    ss = "拣货领单...";
                    Intent it20 = new Intent(this, OutChooseOperActivity.class);
                    startActivityForResult(it20, 120);
                }
                break;
                case R.id.btnChoose: {
                    if (!xData.isValidate()) {
                        ss = "需要App授权!";
                        TrySoundWav(xData.SysWav.fail);
                    } else {
                        ss = "拣货确认...";
                        Intent it21 = new Intent(this, OutChooseActivity.class);
                        startActivityForResult(it21, 121);
                    }
                }
                break;
                case R.id.btnInSerial: {
                    ss = "序列号入库...";
                    startActivityForResult(new Intent(this, InSerialActivity.class), 108);
                }
                break;
                case R.id.btnOutSerial: {
                    ss = "序列号出库...";
                    startActivityForResult(new Intent(this, OutSerialActivity.class), 131);
                }
                break;
                case R.id.btnOutConfirm:
                    ss = "出库确认...";
                    Intent it30 = new Intent(this, OutConfirmActivity.class);
                    startActivityForResult(it30, 130);
                    break;
                case R.id.btnQueryCart: {
                    ss = "查拣货车...";
                    Intent it40 = new Intent(this, QueryCartActivity.class);
                    startActivityForResult(it40, 140);
                }
                break;
                case R.id.btnQueryOrder: {
                    ss = "查订单...";
                    Intent it41 = new Intent(this, QueryOrderActivity.class);
                    startActivityForResult(it41, 141);
                }
                break;
                case R.id.btnOutChek: {
                    ss = "订单验货...";
                    Intent it42 = new Intent(this, OutCheckActivity.class);
                    startActivityForResult(it42, 142);
                }
                break;
            }

            mTxtMessView.setText(ss);
        }
    }

    /**
     * Two-button exit dialog: the positive button finishes the activity, and the negative button
     * has an empty handler, so the dialog just closes.
     */
    private void showTips() {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle("退出程序")
                .setMessage("是否退出程序")
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                finish();
                            }
                        })
                .setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {

                            }
                        }).create();
        alertDialog.show();
    }

    /**
     * Returns false for every key, so no key is reported as handled here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getRepeatCount() == 0)) {

            showTips();

        }
        return false;
    }

    /**
     * Time of the last first press of Back; it starts at 0, so the first press always only shows
     * the toast.
     */
    private long exitTime = 0;

    /**
     * Every Back event is consumed here. Only the first down event (repeat count 0) calls exitApp,
     * so key-up and repeats do nothing, and every other key goes to the normal dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getRepeatCount() == 0) {
                exitApp();
            }
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Second press within 2000 ms logs out. Example: a press at 10000 ms shows the toast and
     * stores 10000; a press at 11500 ms (difference 1500) calls TryLogout, while one at 12500 ms
     * (difference 2500) shows the toast again and stores the new time.
     */
    private void exitApp() {
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            TryLogout();
        }
    }

    /**
     * First task of the init chain: it posts the list request in the background, and onPostExecute
     * on the UI thread stores the names and always calls InitSpArc, even after a failure.
     */
    public class EmsKindTask extends AsyncTask<Void, Void, JSONObject> {
        EmsKindTask(){}

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONParser jParser = new JSONParser();
            // Unlike the other requests, the body is a fixed JSON literal without the account
            // header.
            JSONObject json = jParser.getJSONFromPost(xData.getPdaApi(), "{\"RequestName\":\"EmsKindList\"}");
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            msMess += "初始化快递类别:";
            // Cleared before InitSpArc so that InitEmsKind can later start a new request.
            mEmsKindTask = null;
            try {
                // A null reply throws into the local catch, which logs only the stack trace; the
                // status refresh and InitSpArc below still run, and the same holds for a missing
                // JSON field.
                if (json != null) {
                    int iRet = json.getInt("ReturnValue");
                    // ReturnValue above 0 means success; otherwise the server text in cMess is
                    // appended to the log instead of a count.
                    if (iRet > 0) {
                        JSONArray ja = json.getJSONArray("List");
                        ArrayList<String> aEmsKind = new ArrayList<String>();
                        // Collects the oName of each element; for example 3 elements append "3个"
                        // and replace the stored list.
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject cs = ja.getJSONObject(i);
                            String s = cs.getString("oName");
                            aEmsKind.add(s);
                        }

                        msMess += Integer.toString(aEmsKind.size());
                        msMess += "个\n";

                        xData.setListEmsKind(aEmsKind);
                    } else {
                        msMess += json.getString("cMess");
                        msMess += "\n";
                    }

                } else {
                    throw new JSONException("no EmsKind available");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mTxtMessView.setText(msMess);
            InitSpArc();
        }

        @Override
        protected void onCancelled() {
            mEmsKindTask = null;
        }
    }

    /**
     * Fetches records with three fields each into three lists kept index-aligned: entry i of
     * aSpArc, aSpId and aSpBatch all come from element i. InitSysPlace runs next whether or not
     * the reply parsed.
     */
    public class SpArcTask extends AsyncTask<Void, Void, JSONObject> {
        SpArcTask(){}

        @Override
        protected JSONObject doInBackground(Void... params) {
            String cGuid = xTool.getGUID();
            int iTimeStamp = xTool.getTimeStampUTC();
            String s = xTool.MadeJsonHead("pdaSpInfo", iTimeStamp, cGuid, xData.getAccount(), xData.getPdaKey());
            String s1 = xTool.MadeJsonInt("iqType", 1, false);
            JSONParser jParser = new JSONParser();
            // The request body is the header from MadeJsonHead, then the field string, then the
            // closing brace added here; the other tasks build their bodies the same way.
            JSONObject json = jParser.getJSONFromPost(xData.getPdaApi(), s + s1 + "}");
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            mSpArcTask = null;
            msMess += "初始化下家:";

            try {
                if (json != null) {
                    int iRet = json.getInt("ReturnValue");
                    if (iRet > 0) {
                        JSONArray ja = json.getJSONArray("RecList");
                        ArrayList<String> aSpArc = new ArrayList<String>();
                        ArrayList<Integer> aSpId = new ArrayList<Integer>();
                        ArrayList<Integer> aSpBatch = new ArrayList<Integer>();
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject cs = ja.getJSONObject(i);
                            aSpArc.add(cs.getString("cName"));
                            aSpId.add(cs.getInt("isID"));
                            aSpBatch.add(cs.getInt("iBatch"));
                        }
                        msMess += Integer.toString(aSpArc.size());
                        msMess += "个\n";
                        xData.setSp(aSpArc, aSpId, aSpBatch);
                    } else {
                        msMess += json.getString("cMess");
                        msMess += "\n";
                    }

                } else {
                    throw new JSONException("no SpArc available");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mTxtMessView.setText(msMess);
            InitSysPlace();
        }

        @Override
        protected void onCancelled() {
            mSpArcTask = null;
        }
    }

    /**
     * Looks up the departure address captured at construction. mcDes is final, so the value is
     * fixed when the task is created, not when it runs.
     */
    public class GetSysPlaceTask extends AsyncTask<Void, Void, JSONObject> {
        private final String mcDes;

        GetSysPlaceTask(String cDes) {
            mcDes = cDes;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            String cGuid = xTool.getGUID();
            int iTimeStamp = xTool.getTimeStampUTC();
            String s = xTool.MadeJsonHead("GetSysPlace", iTimeStamp, cGuid, xData.getAccount(), xData.getPdaKey());
            String s1 = xTool.MadeJsonStr("cqDes", mcDes, false);
            JSONParser jParser = new JSONParser();
            JSONObject json = jParser.getJSONFromPost(xData.getPdaApi(), s + s1 + "}");
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            mGetSysPlaceTask = null;
            try {
                if (json != null) {
                    int iRet = json.getInt("ReturnValue");
                    if (iRet > 0) {
                        JSONArray ja = json.getJSONArray("RecList");
                        // Only the first record's cNameE is kept; with an empty list the stored
                        // value stays as it was but is still written to the log.
                        if (ja.length() > 0) {
                            JSONObject cs = ja.getJSONObject(0);
                            xData.setAddrFrome(cs.getString("cNameE"));
                        }
                        msMess += "出发地[英文]:";
                        msMess += xData.getAddrFrome();
                        msMess += "\n";
                    } else {
                        msMess += json.getString("cMess");
                        msMess += "\n";
                    }
                } else {
                    throw new JSONException("no SysPlace available");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mTxtMessView.setText(msMess);
            // Runs after both success and failure, so the chain always reaches the check-point
            // step.
            InitCheckPoint();
        }

        @Override
        protected void onCancelled() {
            mGetSysPlaceTask = null;
        }
    }

    /**
     * Loads the check-point definitions and ends the init chain; no further step is called.
     */
    public class GetCheckPointTask extends AsyncTask<Void, Void, JSONObject> {
        private final String mcName;

        GetCheckPointTask(String cName) {
            mcName = cName;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            String cGuid = xTool.getGUID();
            int iTimeStamp = xTool.getTimeStampUTC();
            String s = xTool.MadeJsonHead("pdaCheckPointGet", iTimeStamp, cGuid, xData.getAccount(), xData.getPdaKey());
            // The query name sent is the empty string; mcName is stored but not read in this task.
            String s1 = xTool.MadeJsonStr("cqName", "", false);
            JSONParser jParser = new JSONParser();
            JSONObject json = jParser.getJSONFromPost(xData.getPdaApi(), s + s1 + "}");
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            mGetCheckPointTask = null;
            try {
                if (json != null) {
                    int iRet = json.getInt("ReturnValue");
                    if (iRet > 0) {
                        JSONArray ja = json.getJSONArray("RecList");
                        ArrayList<CheckPoint> aList = new ArrayList<CheckPoint>();
                        // Each record fills the seven string fields of a new CheckPoint; any
                        // missing key throws and the whole list is dropped.
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject cs = ja.getJSONObject(i);
                            CheckPoint o = new CheckPoint();
                            o.sName = cs.getString("cName");
                            o.sPlace = cs.getString("cPlace");
                            o.sNext = cs.getString("cNext");
                            o.sPhone = cs.getString("cPhone");
                            o.sLinkMan = cs.getString("cLinkMan");
                            o.sNameE = cs.getString("cNameE");
                            o.sPlaceE = cs.getString("cPlaceE");
                            aList.add(o);
                        }
                        xData.setListCheckPoint(aList);
                        // The count shown is read from xData.miTotalCheckPoint after the list is
                        // stored, not taken from aList.size().
                        msMess += Integer.toString(xData.miTotalCheckPoint);
                        msMess += "个\n";
                    } else {
                        msMess += json.getString("cMess");
                        msMess += "\n";
                    }
                } else {
                    throw new JSONException("no CheckPoint available");
                }
                // setText and mbInitOk are inside the try, so a null reply or a parse error leaves
                // the screen text stale and init unfinished.
                mTxtMessView.setText(msMess);
                mbInitOk = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            mGetCheckPointTask = null;
        }
    }

    /**
     * Fetches a named text file from the server and applies the mask values found in it; this task
     * runs outside the init chain and does not start any other step.
     */
    public class GetFileTask extends AsyncTask<Void, Void, JSONObject> {
        private final String mcTitle;

        GetFileTask(String cTitle) {
            mcTitle = cTitle;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            String cGuid = xTool.getGUID();
            int iTimeStamp = xTool.getTimeStampUTC();
            String s = xTool.MadeJsonHead("pdaFileGet", iTimeStamp, cGuid, xData.getAccount(), xData.getPdaKey());
            String s1 = xTool.MadeJsonStr("cTitle", mcTitle, false);
            JSONParser jParser = new JSONParser();
            JSONObject json = jParser.getJSONFromPost(xData.getPdaApi(), s + s1 + "}");
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            mGetFileTask = null;
            try {
                if (json != null) {
                    int iRet = json.getInt("ReturnValue");
                    if (iRet > 0) {
                        String s = json.getString("vData");
                        // vData is Base64 text; it is decoded to bytes and read as UTF-8. The
                        // UTF-8 name can raise UnsupportedEncodingException, an IOException, which
                        // is caught below.
                        String s64=new String(Base64.decode(s, Base64.DEFAULT),"UTF-8");
                        String sm = xParser.ParseXMLValue("DPT_SHELF_MASK", s64,3,30,true);
                        if( sm != "" ) xData.setMskSHELF(sm);
                        // The mask text is written to the log even when it is empty.
                        msMess += "架位掩码:"; msMess += sm;msMess += "\n";

                        // Passes 0 as the default, so when INIT_CLIENT is missing or below 100 the
                        // current miMaxClient stays; for example a value of 250 replaces it.
                        int ii=xParser.ParseXMLValueInt("INIT_CLIENT", s64, 0);
                        if( ii >= 100 ) xData.miMaxClient = ii;

                        //DPT_GCODE_MASK
                        sm = xParser.ParseXMLValue("DPT_GCODE_MASK", s64,3,60,true);
                        if( sm != "" ) xData.setMskGGCODE(sm);
                        msMess += "物品统一编码掩码:"; msMess += sm;msMess += "\n";
                        //DPT_AC_MASK
                        sm = xParser.ParseXMLValue("DPT_AC_MASK", s64,3,30,true);
                        if( sm != "" ) xData.setMskACCOUNT(sm);
                        msMess += "客户帐号编码掩码:"; msMess += sm;msMess += "\n";
                    }
                    else{
                        msMess += "\n";
                    }
                    mTxtMessView.setText(msMess);
                } else {
                    throw new JSONException("no txt available");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }catch(IOException e){
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            mGetFileTask = null;
        }
    }

    /**
     * Clears the static reference, closes the database and releases both sound pools that onCreate
     * created.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        defaultActivity = null;
        mgr.closeDB();
        mSoundPool.release();
        mDigitPool.release();
    }

    /**
     * Ignored while a logout task is pending. With ID 0 (never logged in) the process exits at
     * once through System.exit(0); with a positive ID the server is told first; with -1 nothing
     * happens.
     */
    public void TryLogout(){
        if( mLogoutTask == null ) {
            if (miLogID == 0) {
                miLogID = -1;
                finish();
                onDestroy();
                System.exit(0);
            }
            else if( miLogID >= 0 ) {
                mTxtMessView.setText("正在关闭...");
                mLogoutTask = new LogoutTask(miLogID);
                mLogoutTask.execute((Void) null);
            }
        }
    }

    /**
     * Sends the log ID in the background. onPostExecute ignores the reply, so the process exits
     * even when the post failed and json is null.
     */
    public class LogoutTask extends AsyncTask<Void, Void, JSONObject> {
        private final int tiLogID;

        LogoutTask(int iLogID){
            tiLogID = iLogID;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            int iTimeStamp = xTool.getTimeStampUTC();
            String cGuid = xTool.getGUID();
            String s = xTool.MadeJsonHead("pdaSpInfo", iTimeStamp, cGuid, xData.getAccount(), xData.getPdaKey());
            String s1 = xTool.MadeJsonInt("iLogID", tiLogID, false);
            JSONParser jParser = new JSONParser();
            JSONObject json = jParser.getJSONFromPost(xData.getPdaApi(), s + s1 + "}");
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            miLogID = -1;
            finish();
            onDestroy();
            System.exit(0);
        }

        @Override
        protected void onCancelled() {
            // Clearing the field lets a later TryLogout start a new logout task.
            mLogoutTask = null;
        }
    }


    /**
     * Every feature screen uses a request code above 100, so returning from any of them only
     * resets the status text. Code 99 is the login: no result data or a missing iLogID gives 0 and
     * closes the screen, while a positive ID starts the init chain. Other codes, 1 to 98 and 100,
     * are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if( requestCode > 100 ) {
            mTxtMessView.setText("选择操作继续...");
        }
        else if( 99 == requestCode ){
            // Stores the login result intent, which may be null, before the ID is read from it.
            mIt = data;
            miLogID = (data == null) ? 0 : data.getIntExtra("iLogID", 0);
            if( miLogID > 0 ) { DoLoginTask();mbFirst = false;}
            else{
                finish();
            }
        }
    }

    /**
     * Only calls the superclass: the new intent is not stored, and mIt keeps the login result.
     */
    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
    }

}
