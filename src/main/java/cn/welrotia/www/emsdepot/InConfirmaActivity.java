/*
 * Drives a stock-in confirmation screen. The user fills the item fields, and scanner broadcasts
 * can fill the shelf and receipt fields. TryConfirm validates the input and starts InConfirmaTask,
 * which builds a JSON request string, posts it on a worker thread and reports the reply back on
 * the UI thread. While a request is pending, mInConfirmTask is non-null, and both clear and
 * confirm do nothing until it is reset. Separately, if a paired Bluetooth scale is found,
 * ConnectThread opens an RFCOMM socket. mysocket then reads raw chunks and hands them to mHandler,
 * which collects them and writes each parsed weight into the weight field.
 */
package cn.welrotia.www.emsdepot;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class InConfirmaActivity extends Activity
{

    public EditText mTxtScanView;
    public EditText mTxtRNoView;
    public EditText mTxtQuantityView;
    public EditText mTxtShelfView;
    public EditText mTxtAccountView;
    public EditText mTxtGCodeView;
    public EditText mTxtCCodeView;
    public EditText mTxtMemoView;
    public EditText mTxtNameView;
    public EditText mTxtNameeView;
    public EditText mTxtWeightView;
    public EditText mTxtUnitView;
    public EditText mTxtMarkView;

    /**
     * Overwritten by every confirm with the exact request body that is posted, so after a request
     * it holds the last text sent to the server.
     */
    public String mDebug = "@";

    public TextView mMessView;
    public LinearLayout mMoreLayout;
    public LinearLayout mDetailLayout;

    public Button mBtnAdd;
    public Button mBtnCut;

    public CheckBox mChkQuery;

    private ImageView mImageView;


    /**
     * Busy marker: set when a request starts and cleared in onPostExecute or onCancelled. TryClear
     * and TryConfirm both return at once while it is non-null, so two requests can never be in
     * flight together.
     */
    private InConfirmaTask mInConfirmTask = null;

    /**
     * Reset to 0 by TryClear and after a successful confirm.
     */
    public int miID = 0;
    /**
     * Placeholder bitmap loaded in onCreate. It is shown at start and again after a successful
     * confirm that carried a picture.
     */
    public Bitmap mBmpBlank = null;
    /**
     * Sent as-is as the vPic value. An empty string means no picture; after a successful confirm
     * it is cleared only when it was non-empty.
     */
    public String mPicData = "";
    private String sdPath = null;
    private String picPath = null;

    public Bitmap mBitmap = null;

    public Intent mIt;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_confirma);
        registerBoradcastReceiver();

        mTxtScanView = (EditText) findViewById(R.id.edt_scan);
        mTxtRNoView = (EditText) findViewById(R.id.edt_rno);
        mTxtShelfView = (EditText) findViewById(R.id.edt_shelf);
        mTxtQuantityView = (EditText) findViewById(R.id.edt_quantity);
        mMessView = (TextView) findViewById(R.id.txt_mess);
        mTxtAccountView = (EditText) findViewById(R.id.edt_account);
        mTxtGCodeView = (EditText) findViewById(R.id.edt_ggcode);
        mTxtCCodeView = (EditText) findViewById(R.id.edt_gccode);
        mBtnAdd = (Button) findViewById(R.id.btn_add);
        mBtnCut = (Button) findViewById(R.id.btn_cut);
        mMoreLayout = (LinearLayout) findViewById(R.id.line_more);

        mTxtNameView = (EditText) findViewById(R.id.edt_gname);
        mTxtNameeView = (EditText) findViewById(R.id.edt_gnamee);
        mTxtWeightView = (EditText) findViewById(R.id.edt_weight);
        mTxtUnitView = (EditText) findViewById(R.id.edt_unit);
        mTxtMarkView = (EditText) findViewById(R.id.edt_mark);
        mTxtMemoView = (EditText) findViewById(R.id.edt_memo);
        mImageView = (ImageView) findViewById(R.id.img_pic);

        // Photo path choice, e.g. with an SD path of /mnt/sdcard: if the emsphoto folder can be
        // created, the result is /mnt/sdcard/emsphoto/temp.jpg. Otherwise a scanner device falls
        // back to /mnt/sdcard/temp.jpg, and any other device gets sdPath set to null.
        sdPath = xTool.getSdCardPath();
        if (sdPath != null) {
            picPath = sdPath + "/emsphoto";
            if (xTool.checkCreateDir(picPath)) {
                picPath = picPath + "/temp.jpg";
            } else {//一些厂家出的板子没外置SD卡
                if (xData.getHasScanner()) { //有扫描头就用/mnt/sdcard
                    picPath = sdPath;
                    picPath = picPath + "/temp.jpg";

                } else {
                    sdPath = null;
                }
            }
        }

        // The checkbox drawable doubles as the empty picture, so the image view never starts
        // blank.
        BitmapDrawable bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.chkbox_normal);
        mBmpBlank = bitmapDrawable.getBitmap();
        mImageView.setImageBitmap(mBmpBlank);//默认使用chkbox 的图标填充
        mIt = getIntent();
        // Starts with the optional panel collapsed, so only the Add button shows and Cut stays
        // hidden.
        xMoreShow(false);

        mTxtScanView.requestFocus();

        // getDefaultAdapter returns null on hardware without Bluetooth, and then no scale link is
        // tried. GetBtMac is called for its side effect of setting mBluetoothMac; its return value
        // is ignored here.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            GetBtMac();
            if (mBluetoothMac != null) {
                mBluetootThread = new ConnectThread(mBluetoothMac);
                mBluetootThread.start();
            }
        }
    }

    /**
     * The receiver is registered here and must be unregistered in onDestroy, or the activity would
     * leak it.
     */
    public void registerBoradcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("com.android.server.scannerservice.broadcast");
        // 注册广播
        registerReceiver(receiver, myIntentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    /**
     * Back sends the whole task to the background instead of finishing, so the form contents and
     * the scale connection survive. DoBack is the path that closes the socket and finishes.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    /**
     * Closes the scale socket before finishing so the connect thread does not hold it open.
     */
    public void DoBack(View view) {
        if (mBluetootThread != null)
            mBluetootThread.cancel();
        finish();
    }

    public void DoClear(View view) {
        TryClear();
    }

    /**
     * Ignored while a request is running, so fields that belong to the pending request are not
     * wiped before its reply arrives.
     */
    public void TryClear()
    {
        if ( mInConfirmTask != null ) return;

        miID = 0;
        // Reset errors.
        mTxtRNoView.setError(null);
        mTxtQuantityView.setError(null);
        mTxtShelfView.setError(null);
        mTxtAccountView.setError(null);
        mTxtGCodeView.setError(null);
        mTxtCCodeView.setError(null);
        mTxtMemoView.setError(null);
        mTxtNameView.setError(null);
        mTxtNameeView.setError(null);
        mTxtWeightView.setError(null);
        mTxtUnitView.setError(null);
        mTxtMarkView.setError(null);

        mTxtRNoView.setText("");
        mTxtQuantityView.setText("");
        mTxtShelfView.setText("");
        mMessView.setText("");
        mTxtScanView.setText("");
        mTxtAccountView.setText("");
        mTxtGCodeView.setText("");
        mTxtCCodeView.setText("");
        mTxtMemoView.setText("");
        mTxtNameView.setText("");
        mTxtNameeView.setText("");
        mTxtWeightView.setText("");
        mTxtUnitView.setText("");
        mTxtMarkView.setText("");

        mTxtScanView.requestFocus();
    }

    public void DoConfirm(View view) {
        TryConfirm();
    }

    /**
     * Reads every field into locals first, then validates them. The task receives these copies, so
     * edits made after the request starts do not change what is sent.
     */
    private void TryConfirm()
    {
        if ( mInConfirmTask != null ) return;

        // Reset errors.
        mTxtRNoView.setError(null);
        mTxtQuantityView.setError(null);
        mTxtShelfView.setError(null);
        mTxtAccountView.setError(null);
        mTxtGCodeView.setError(null);
        mTxtCCodeView.setError(null);
        mTxtMemoView.setError(null);
        mTxtNameView.setError(null);
        mTxtNameeView.setError(null);
        mTxtWeightView.setError(null);
        mTxtUnitView.setError(null);
        mTxtMarkView.setError(null);
        // Store values at the time of the confirm attempt.
        String cTextRNo = mTxtRNoView.getText().toString();
        String cShelf = mTxtShelfView.getText().toString();
        String cTextQuantity = mTxtQuantityView.getText().toString();
        int iQuantity = 0;
        // The length under 10 keeps a digit string within int range, e.g. "999999999" parses. An
        // empty or longer string leaves the value at 0, which the check below then rejects.
        if ( cTextQuantity.length()>0 && cTextQuantity.length() < 10 ) {
            iQuantity = Integer.parseInt(cTextQuantity);
        }
        String cAccount = mTxtAccountView.getText().toString();
        String cGCode = mTxtGCodeView.getText().toString();
        String cCCode = mTxtCCodeView.getText().toString();
        String cMemo = mTxtMemoView.getText().toString();
        String cName = mTxtNameView.getText().toString();
        String cNamee = mTxtNameeView.getText().toString();
        String cUnit = mTxtUnitView.getText().toString();
        String cMark = mTxtMarkView.getText().toString();

        String cTextWeight = mTxtWeightView.getText().toString();
        // An empty weight field is sent as 0 rather than blocking the confirm.
        double fWeight = 0;
        if ( cTextWeight.length() > 0 )
            fWeight = Double.parseDouble(cTextWeight);

        boolean cancel = false;
        View focusView = null;

        // Checks run in order and only the first failure gets focus: account, then name, then at
        // least one of the two codes, then quantity. For example, an empty name with quantity 0
        // puts focus on the name field only.
        if ( cAccount.length() < 1 )
        {
            focusView = mTxtAccountView;
            cancel = true;
        }
        else
        if ( cName.length() < 1 )
        {
            focusView = mTxtNameView;
            cancel = true;
        }
        else
        if ( cGCode.length() < 1 && cCCode.length() < 1 )
        {
            focusView = mTxtCCodeView;
            cancel = true;
        }
        else
        if ( iQuantity <= 0 )
        {
            focusView = mTxtQuantityView;
            cancel = true;
        }

        if (cancel)
        {
            // 有错误发生, 设置焦点到第一个出错的控件
            focusView.requestFocus();
        }
        else
        {
            // 启动一个异步入库的后台线程
            mInConfirmTask = new InConfirmaTask(  cTextRNo, cShelf, iQuantity, cAccount, cGCode, cCCode, cName, cNamee, fWeight, cUnit, cMark,
                    cMemo, mPicData);
            // The task passes no arguments of its own; all of its data came through the
            // constructor.
            mInConfirmTask.execute((Void) null);
        }
    }

    /**
     * Toggles the optional panel and swaps Add and Cut, so exactly one of the two buttons is
     * visible at a time.
     */
    public void xMoreShow(boolean bShow)
    {
        if ( bShow ) {
            mMoreLayout.setVisibility(View.VISIBLE);
            mBtnCut.setVisibility(View.VISIBLE);
            mBtnAdd.setVisibility(View.GONE);
        }
        else
        {
            mMoreLayout.setVisibility(View.GONE);
            mBtnCut.setVisibility(View.GONE);
            mBtnAdd.setVisibility(View.VISIBLE);
        }
    }


    public void DoAdd(View view)
    {
        xMoreShow(true);
    }
    public void DoCut(View view)
    {
        xMoreShow(false);
    }


    /**
     * Holds one immutable snapshot of the form and sends it once. A new instance is needed per
     * confirm, because an AsyncTask can only be executed once.
     */
    public class InConfirmaTask extends AsyncTask<Void, Void, JSONObject> {

        private final String mRNo;
        private final String mShelf;
        private final int mQuantity;
        private final double mWeight;
        private final String mAccount;
        private final String mGCode;
        private final String mCCode;
        private final String mName;
        private final String mNamee;
        private final String mUnit;
        private final String mMark;
        private final String mMemo;
        private final String mcPicData;

        InConfirmaTask(
                String RNo, String Shelf, int Quantity,
                String Account, String GCode,String CCode,String Name, String Namee, double Weight,String Unit,
                String Mark, String Memo, String cPicData) {

            mRNo = RNo;
            mShelf = Shelf;
            mQuantity = Quantity;
            mWeight = Weight;
            mAccount = Account;
            mGCode = GCode;
            mCCode = CCode;
            mName = Name;
            mNamee = Namee;
            mUnit = Unit;
            mMark = Mark;
            mMemo = Memo;
            mcPicData = cPicData;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {//backgound意思是后台,此方法由单独的工作线程调用，用来异步执行耗时计算任
            // The header carries a fresh GUID, the current UTC timestamp, the account from xData
            // and the PDA key. Each field helper is called with a trailing true, and the pieces
            // are joined in the order written below.
            String cGuid = xTool.getGUID();

            int iTimeStamp = xTool.getTimeStampUTC();
            String cKey = xData.getPdaKey();
            String vCmd = xTool.MadeJsonHead("pdawInConfirmEx", iTimeStamp, cGuid, xData.getAccount(), cKey);

            String vDepot = xTool.MadeJsonStrEx("cDepot", xData.getDepot(), true);
            String vCheck = xTool.MadeJsonBool("bCheckFirst", true, true);
            String vAccount = xTool.MadeJsonStrEx("cAccount", mAccount, true);
            String vGCode = xTool.MadeJsonStrEx("cgCode", mGCode, true);
            String vCCode = xTool.MadeJsonStrEx("ccCode", mCCode,true );
            String vName =  xTool.MadeJsonStrEx("cgName", mName, true );
            String vNamee = xTool.MadeJsonStrEx("cgNameE", mNamee, true );
            String vWeight = xTool.MadeJsonDouble("fWeight", mWeight,true);
            String vUnit = xTool.MadeJsonStrEx("cUnit", mUnit, true);
            String vMark = xTool.MadeJsonStrEx("cMark", mMark, true);
            String vMemo = xTool.MadeJsonStrEx("cMemo", mMemo, true);
            String vRNo = xTool.MadeJsonStrEx("cRNo", mRNo, true);
            String vShelf = xTool.MadeJsonStrEx("cShelf", mShelf, true);
            String vQuantity = xTool.MadeJsonInt("iQuantity", mQuantity, true);
            // The picture type is always sent as JPG, even when the picture data is empty.
            String vPicType = xTool.MadeJsonStrEx("cPicType", "JPG", true );

            String vPicData = mcPicData;
            // The picture data is placed directly between quotes rather than through a helper, and
            // the final brace closes the object opened by the header.
            mDebug = vCmd + vDepot + vCheck + vAccount + vGCode + vCCode + vName + vNamee + vWeight + vUnit + vMark + vMemo + vRNo +
                    vShelf + vQuantity + vPicType + "\"vPic\":\"" + vPicData + "\"}";

            String url = xData.getPdaApi();
            // A null result reaches onPostExecute, which treats it as a connection failure.
            JSONObject json = new JSONParser().getJSONFromPost(url, mDebug);

            return json;//return给OnPostExecute
        }

        @Override
        protected void onPostExecute(final JSONObject jsonObject) {//在UI线程执行
            // Cleared first so the form is unlocked whatever happens below, including when parsing
            // throws.
            mInConfirmTask = null;

            try {
                if (jsonObject != null) {
                    jsonObject.keys();
                    // A ReturnValue of zero or below means the server rejected the entry, and
                    // cMess is read for the message. For -13 the quantity field gets focus; any
                    // other error focuses the receipt number.
                    int iRet = jsonObject.getInt("ReturnValue");

                    if (iRet <= 0) { // return <= 0 表示有错误
                        MainActivity.getDefault().TrySoundWav(xData.SysWav.fail);

                        String cMess = jsonObject.getString("cMess");//根据iRet是负值, 知道有错误, 所以无论那种错都应该有cMess
                        Toast.makeText( InConfirmaActivity.this, cMess, Toast.LENGTH_LONG).show();
                        if ( iRet == -13 ) {
                            mTxtQuantityView.requestFocus();
                        }
                        else
                        {
                            mTxtRNoView.requestFocus();
                        }
                    }
                    else
                    {
                        MainActivity.getDefault().TrySoundWav(xData.SysWav.ok);
                        // After a successful upload with a picture, the shown bitmap is recycled,
                        // unless it is already recycled or null, and replaced by the placeholder.
                        if (mPicData.length() > 0) {
                            mPicData = "";
                            BitmapDrawable bitmapDrawable = (BitmapDrawable) mImageView.getDrawable();
                            Bitmap b_temp = bitmapDrawable.getBitmap();
                            if ( b_temp != null && !b_temp.isRecycled() ) {
                                b_temp.recycle();
                                b_temp = null;
                            }

                            mImageView.setImageBitmap( mBmpBlank );
                        }

                        Toast.makeText(InConfirmaActivity.this, "入库成功", Toast.LENGTH_LONG).show();

                        // Clears the item fields for the next entry but keeps the account field.
                        // Quantity is set to "0" rather than emptied.
                        miID = 0;
                        mTxtRNoView.setText("");
                        mTxtQuantityView.setText("0");
                        mTxtShelfView.setText("");
                        mTxtGCodeView.setText("");
                        mTxtCCodeView.setText("");
                        mTxtMemoView.setText("");
                        mTxtNameView.setText("");
                        mTxtNameeView.setText("");
                        mTxtWeightView.setText("");
                        mTxtUnitView.setText("");
                        mTxtMarkView.setText("");
                        mMessView.setText( "入库成功\n请继续..." );
                        mTxtScanView.setText("");
                        mTxtScanView.requestFocus();
                    }
                }
                else
                {
                    // 网络故障
                    throw new JSONException("no data available");
                }
            } catch (JSONException e) {
                MainActivity.getDefault().TrySoundWav(xData.SysWav.stop);
                Toast.makeText(InConfirmaActivity.this, "服务器连接异常:" + e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            // Clearing the marker here also unlocks the form when the task is cancelled.
            mInConfirmTask = null;
        }
    }



    // 广播接收器
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A barcode matching the shelf mask goes to the shelf field; any other code is taken
            // as a receipt number. A field that has focus is left alone so the scan does not
            // overwrite what the user is typing.
            if ( intent.getAction().equals("com.android.server.scannerservice.broadcast")){
                Bundle bundle = intent.getExtras();
                String barcode=bundle.getString("scannerdata");
                if ( xTool.isMaskMatch(barcode, xData.getMskSHELF()) ) {
                    if (!mTxtShelfView.hasFocus()) {
                        mTxtShelfView.setText(barcode);
                    }
                } else { // 如果是入库/出库单号
                    if (!mTxtRNoView.hasFocus()) {
                        mTxtRNoView.setText(barcode);
                    }
                }
            }
        }
    };

    /**
     * State shared by the UI thread, the connect thread and the reader thread. ConnectThread fills
     * mBluetoothDevice and mSocket, and mysocket later reads from the same socket.
     */
    BluetoothSocket mSocket = null;
    String mBluetoothMac = null;
    BluetoothAdapter mBluetoothAdapter = null;
    BluetoothDevice mBluetoothDevice = null;
    boolean connecting = false;
    boolean connected = false ;
    ConnectThread mBluetootThread = null;

    private class ConnectThread extends Thread {

        String macAddress = "";

        public ConnectThread(String mac) {
            macAddress = mac;
        }

        @Override
        public void run() {
            // The device comes from the MAC found by GetBtMac. Discovery is cancelled before
            // connecting, and a socket creation failure leaves mSocket null so the retry loop
            // below is skipped.
            connecting = true;
            connected = false;
            mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(macAddress);
            mBluetoothAdapter.cancelDiscovery();
            int connetTime = 0;
            if (mBluetoothDevice != null) {
                try {
                    mSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(xData.mBluetoothUiid);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            // 最多重试连接10次
            while ((!connected) && connetTime <= 10 && (mSocket != null) ){
                try {
                    // 此句会阻塞，直到连接成功或失败
                    mSocket.connect();
                    connected = true;
                } catch (IOException e) {
                    // 如果连接出错，我们将关闭此连接
                    connetTime = connetTime + 1;
                    connected = false;
                    try {
                        mSocket.close();
                        mSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(xData.mBluetoothUiid);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                } finally {
                    // Runs after every attempt, so connecting goes false after the first try even
                    // while retries continue.
                    connecting = false;
                }
            }

            // The reader thread starts only after a successful connect, on the same socket.
            if (connected) {
                mysocket();
            }
        }

        /**
         * Called from DoBack. If the socket was never created, the close throws, the exception is
         * caught and printed, and connecting is still reset.
         */
        public void cancel() {
            try {
                mSocket.close(); // 关闭连接
                mSocket = null;
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                connecting = false;
            }
        }
    }


    /**
     * Walks the bonded devices and picks the first whose name starts with a fixed prefix. It
     * stores that device's address both through xData.setScale with 0 and in mBluetoothMac, then
     * stops. It returns the last name examined, or an empty string when nothing is paired;
     * mBluetoothMac stays null when no name matches.
     */
    private String GetBtMac()
    {
        String sMacName = "";

        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

        // If there are paired devices
        if (pairedDevices.size() > 0) {
            // Loop through paired devices
            for (BluetoothDevice device : pairedDevices) {
                sMacName = device.getName();
                if ( sMacName != null ) {
                    if (sMacName.indexOf("Kunhong") == 0) {
                        xData.setScale( device.getAddress(), 0 );
                        mBluetoothMac = device.getAddress();
                        break;
                    }
                }

            }
        }
        return sMacName;
    }


    // socket输入流
    InputStream inputStream = null;
    // 判断接数据线程是否在运行的标志位
    private boolean mIsRunning = false;

    /**
     * Builds a socket on RFCOMM channel 1 by calling createRfcommSocket through reflection. If any
     * reflective step fails, temp stays null and mSocket becomes null.
     */
    private void initSocket() {
        BluetoothSocket temp = null;
        Method m = null;
        try {
            m = mBluetoothDevice.getClass().getMethod("createRfcommSocket", new Class[] {int.class });
            temp = (BluetoothSocket) m.invoke(mBluetoothDevice, new Object[] {1});
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        mSocket = temp;
    }


    /**
     * Runs on its own thread because read blocks. If mSocket is null, mIsRunning stays false and
     * the thread ends at once. Each read uses a fresh zeroed 16-byte buffer, and the whole buffer
     * becomes the string, so a short read leaves trailing zero characters.
     */
    private void mysocket() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(mSocket != null) {
                        inputStream = mSocket.getInputStream();
                        mIsRunning = true;
                    }
                    while (mIsRunning) {
                        byte[] i = new byte[16];
                        if (inputStream != null && inputStream.read(i) > 0 && mIsRunning) {
                            Message message = mHandler.obtainMessage();
                            message.what = 1;
                            message.obj = new String(i);
                            mHandler.sendMessage(message);
                            Arrays.fill(i, (byte)0);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    private StringBuffer sBuffer=new StringBuffer();

    private ScaleData mScaleData = new ScaleData();

    /**
     * Declared as a field, so it is created with the activity on the UI thread and handleMessage
     * can update views. trim removes the zero padding from short reads as well as spaces.
     * Fragments build up in sBuffer until parseWeight finds a full reading; then the weight is
     * shown and only the characters up to mScaleData.iEnd are removed. For example, a buffer with
     * one full reading plus half of the next keeps that half for the following message.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    String obj = String.valueOf(msg.obj).trim();
                    obj = obj.replace("\n",""); // 去回车
                    if (obj != null && !"".equals(obj)) {
                        sBuffer.append(obj); // 累积接收到的数据
                        String myResults = sBuffer.toString();
                        if ( xData.parseWeight( myResults, mScaleData) ) {
                            mTxtWeightView.setText( Double.toString( mScaleData.fWeight ) );
                            sBuffer.delete( 0, mScaleData.iEnd );
                        }
                    }
                    break;
            }
        }
    };

}
