/*
 * Android screen for confirming parcels into a depot. Scanner broadcasts or typed input fill the
 * waybill and shelf fields. An optional InQueryTask fetches the record ID and quantity from the
 * server, and InConfirmTask posts the waybill, shelf, quantity and an optional Base64 photo. Every
 * Try* method returns early while either task reference is non-null, and each task clears its own
 * reference in onPostExecute or onCancelled, so at most one request is pending at a time. Camera
 * results arrive in onActivityResult and fill mBitmap and mPicData, which the next confirm sends.
 */
package cn.welrotia.www.emsdepot;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InConfirmActivity extends Activity {
    /**
     * Holds the request body last built by either task; it is also the exact string that gets
     * posted, and it is written on the background thread.
     */
    public String mDebug="@";
    /**
     * Non-null only while a request is pending; TryClear, TryConfirm and TryQuery all check both
     * task fields as a busy guard.
     */
    private InConfirmTask mInConfirmTask = null;     //非UI线程
    private InQueryTask mInQueryTask = null;         //非UI线程

    public EditText mTxtScanView;
    public EditText mTxtRNoView;
    public EditText mTxtShelfView;
    public EditText mTxtQuantityView;
    public TextView mMessView;
    public CheckBox mChkQuery;
    public Intent mIt;
    private ImageView mImageView;

    /**
     * Record ID from the last successful query. TryQuery sends it instead of the waybill number
     * when the waybill field is empty, and clear or a successful confirm resets it to 0.
     */
    public int miID=0;
    public Bitmap mBmpBlank=null;
    /**
     * Base64 of the current photo; an empty string means no photo, and confirm sends whatever is
     * here as vPic.
     */
    public String mPicData="";
    private String sdPath=null;   //sd卡路径
    /**
     * Ends up as the full temp JPEG path, or stays null when no SD path is usable, which makes
     * DoTakePic fall back to thumbnail mode.
     */
    private String picPath=null;  //保存照片路径
    public Bitmap mBitmap=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_confirm);
        // The receiver field is initialised before onCreate runs, so it is ready to register here;
        // onDestroy unregisters it.
        registerBoradcastReceiver();

        mTxtScanView = (EditText) findViewById(R.id.edt_scan);
        mTxtRNoView = (EditText) findViewById(R.id.edt_rno);
        mTxtShelfView = (EditText) findViewById(R.id.edt_shelf);
        mTxtQuantityView = (EditText) findViewById(R.id.edt_quantity);
        mMessView = (TextView) findViewById(R.id.txt_mess);
        mChkQuery = (CheckBox)findViewById(R.id.chk_query);

        mTxtRNoView.setOnKeyListener(onKey);
        mImageView=(ImageView) findViewById(R.id.img_pic);

        // Tries sdPath/emsphoto first. If that directory can't be made, scanner devices fall back
        // to the SD root and others drop the file path entirely. Example: sdPath "/sdcard" with
        // the directory created gives picPath "/sdcard/emsphoto/temp.jpg".
        sdPath = xTool.getSdCardPath();
        if(sdPath != null)  {
            picPath = sdPath+"/emsphoto";
            if(!xTool.checkCreateDir(picPath)){
                if(xData.getHasScanner()) {
                    picPath = sdPath;
                }
                else {
                    sdPath=null;
                }
            }
            if(sdPath != null) picPath = picPath+"/temp.jpg";
        }

        // Placeholder bitmap shown while no photo is attached; a successful confirm puts it back.
        BitmapDrawable bitmapDrawable = (BitmapDrawable)getResources().getDrawable(R.drawable.chkbox_normal);
        mBmpBlank = bitmapDrawable.getBitmap();
        mImageView.setImageBitmap(mBmpBlank);

        mIt = getIntent();
        String sTitle = "入库确认[" + xData.getDepot() + "]";
        setTitle(sTitle);
        mTxtScanView.requestFocus();
    }

    //运单号输入框回车时触发查询
    View.OnKeyListener onKey= new View.OnKeyListener(){
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Enter queries only when the query checkbox is ticked. Returning false leaves normal
            // key handling in place. onKey also fires for the key-up event, so a second TryQuery
            // can follow, but it returns early while the first task is pending.
            if(keyCode==KeyEvent.KEYCODE_ENTER && mChkQuery.isChecked()){
                TryQuery();
            }
            return false;
        }
    };

    //开始注册广播接收器
    public void registerBoradcastReceiver(){
        IntentFilter myIntentFilter = new IntentFilter();
        //注册广播
        myIntentFilter.addAction("com.android.server.scannerservice.broadcast");
        //注册监听
        registerReceiver(receiver,myIntentFilter);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }
    //广播接收器，监控扫描枪的状态
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Barcodes matching the shelf mask go to the shelf field and all others to the waybill
            // field. A field that currently has focus is not overwritten, and an auto-query runs
            // only after the waybill was filled and the checkbox is ticked.
            if (intent.getAction().equals("com.android.server.scannerservice.broadcast")) {
                String barcode = intent.getExtras().getString("scannerdata");
                if(xTool.isMaskMatch(barcode,xData.getMskSHELF())) {
                    if (!mTxtShelfView.hasFocus()) mTxtShelfView.setText(barcode);
                }
                else {
                    if (!mTxtRNoView.hasFocus()) {
                        mTxtRNoView.setText(barcode);
                        if (mChkQuery.isChecked()) TryQuery();
                    }
                }
            }
        }
    };
    @Override
    public void onBackPressed() {
        // Back only sends the whole task to the background; the screen closes only through DoBack.
        moveTaskToBack(true);
    }

    public void DoBack(View view) {
        finish();
    }

    public void DoClear(View view) {
        TryClear();
    }
    public void TryClear() {
        // Ignored while a request is pending, so the fields can't be wiped under a running task
        // whose result writes back into them.
        if(mInConfirmTask != null || mInQueryTask != null) return;

        miID=0;
        mTxtRNoView.setError(null);
        mTxtQuantityView.setError(null);
        mTxtShelfView.setError(null);
        mTxtRNoView.setText("");
        mTxtQuantityView.setText("");
        mTxtShelfView.setText("");
        mMessView.setText("");
        mTxtScanView.setText("");
        mTxtScanView.requestFocus();
    }

    public void DoConfirm(View view) {
        TryConfirm();
    }
    private void TryConfirm() {
        if(mInConfirmTask != null || mInQueryTask != null) return;

        mTxtRNoView.setError(null);
        mTxtQuantityView.setError(null);
        mTxtShelfView.setError(null);

        String cTextRNo = mTxtRNoView.getText().toString();
        String cShelf = mTxtShelfView.getText().toString();

        int iQuantity = 0;
        String ss=mTxtQuantityView.getText().toString();
        // Only 1 to 9 characters are parsed, which keeps the value inside int range (999,999,999
        // is below 2,147,483,647). Example: "12" gives 12, while "" or ten digits leaves 0 and
        // blocks the confirm.
        if(ss.length()>0 && ss.length()<10) iQuantity = Integer.parseInt(ss);
        boolean cancel = false;
        View focusView = null;

        // The quantity check runs last, so when both fields fail, focus lands on quantity. The
        // shelf may be empty.
        if(cTextRNo.length()<1)    {focusView = mTxtRNoView;     cancel = true;}
        if(iQuantity<=0)           {focusView = mTxtQuantityView;cancel = true;}

        if (cancel) {
            focusView.requestFocus();
        }
        else {
            mInConfirmTask = new InConfirmTask(cTextRNo,cShelf,iQuantity,mPicData);
            mInConfirmTask.execute((Void) null);
        }
    }

    public void DoQuery(View view) {
        TryQuery();
    }
    private void TryQuery() {
        if(mInConfirmTask != null || mInQueryTask != null) return;

        mTxtRNoView.setError(null);
        mTxtQuantityView.setError(null);
        mTxtShelfView.setError(null);

        String cTextRNo = mTxtRNoView.getText().toString().trim();
        boolean cancel = false;
        View focusView = mTxtScanView;
        // An empty waybill is still allowed when a previous query left miID above 0; the request
        // then goes by ID. The waybill is trimmed here but not in TryConfirm.
        if(cTextRNo.length()<1&& miID<=0) cancel = true;
        if (cancel) {
            focusView.requestFocus();
        }
        else {
            mInQueryTask = new InQueryTask(cTextRNo,miID);
            mInQueryTask.execute((Void) null);
        }
    }

    // 点击拍照按钮
    public void DoTakePic(View view) {
        //调用系统相机应用程序，并且指定结果存放的路径
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        //如果传递大图需要设置uri
        File tempFile =null;
        // With a temp file, the camera writes the full image there and request code 0 is used.
        // Otherwise code 1 is used and the result carries only a small bitmap in the "data" extra.
        if(picPath != null) tempFile = xTool.MadeTempFile(picPath);
        if(tempFile ==null) {
            //如果不指定uri，则返回的data内将携带bitmap信息
            startActivityForResult(intent, 1);
        }
        else {
            Uri uri = Uri.fromFile(tempFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(intent, 0);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode==RESULT_OK) {
            // Code 1 reads the bitmap from the extras, while codes 0 and 2 reload the temp file
            // through TreatTakePic. In both branches the previous bitmap is recycled before it is
            // replaced.
            if (requestCode == 1) {
                Bundle bundle = data.getExtras();
                if(mBitmap != null) mBitmap.recycle();
                mBitmap = (Bitmap) bundle.get("data");  //get bitmap
                mImageView.setImageBitmap(mBitmap);
                mPicData = xTool.bitmapToBase64(mBitmap);
            } else if (requestCode == 2 || requestCode == 0) {
                if(mBitmap != null) mBitmap.recycle();
                mBitmap = xTool.TreatTakePic(picPath,700);
                mImageView.setImageBitmap(mBitmap);
                mPicData = xTool.bitmapToBase64(mBitmap);
            }
        }
    }

    /**
     * 根据扫描的运单号查询需要的ID
     */
    public class InQueryTask extends AsyncTask<Void, Void, JSONObject> {
        private final String tRNo;
        private final int tiID;

        InQueryTask(String RNo,int iID) {
            tRNo=RNo;
            tiID=iID;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            String cGuid = xTool.getGUID();
            int iTimeStamp = xTool.getTimeStampUTC();
            StringBuilder pam =new StringBuilder();

            // The JSON body is built by concatenating fragments: iqID is sent only when an ID
            // exists and the waybill is empty, otherwise cqRNo is sent. It asks for page 1 with 3
            // records per page, and the closing \"} is appended by hand.
            pam.append(xTool.MadeJsonHead("pdawInQuery", iTimeStamp, cGuid, xData.getAccount(), xData.getPdaKey()));
            pam.append(xTool.MadeJsonStrEx("cDepot", xData.getDepot(), true));
            if (tiID > 0 && tRNo.length() < 1)
                pam.append(xTool.MadeJsonInt("iqID", tiID, true));
            else
                pam.append(xTool.MadeJsonStrEx("cqRNo", tRNo, true));
            pam.append(xTool.MadeJsonInt("iPage", 1, true));
            pam.append(xTool.MadeJsonInt("iPagePer", 3, false));
            pam.append("\"}");

            mDebug = pam.toString();
            JSONParser jParser = new JSONParser();
            return jParser.getJSONFromPost(xData.getPdaApi(), mDebug);
        }
        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // Cleared first, so the busy guard is released even when the parsing below throws.
            mInQueryTask = null;
            int iRet=0;

            try{
                // A null response from the post is turned into a JSONException so the catch branch
                // handles it.
                if(jsonObject==null) throw new JSONException("no data available");
                jsonObject.keys();

                iRet = jsonObject.getInt("ReturnValue");
                if(iRet<=0){ //返回值小于等于0为出错
                    MainActivity.getDefault().TrySoundWav(xData.SysWav.fail);
                    String sMess =jsonObject.getString("cMess");
                    Toast.makeText(InConfirmActivity.this, sMess, Toast.LENGTH_LONG) .show();
                    // ReturnValue 0 or below is an error with its text in cMess; codes -2 and 0
                    // send focus back to the scan field.
                    if(iRet==-2 || iRet==0) mTxtScanView.requestFocus();
                }
                else {  //处理返回的数据
                    MainActivity.getDefault().TrySoundWav(xData.SysWav.ok);
                    jsonObject.getInt("iTotalRec");
                    JSONArray RecList = jsonObject.getJSONArray("RecList");
                    // Only the first record of RecList is used. It sets miID and the quantity
                    // field and builds the multi-line summary text.
                    miID = RecList.getJSONObject(0).getInt("iID");

                    int iQuantity=RecList.getJSONObject(0).getInt("iQuantity");
                    String ss = "ID:" +Integer.toString(miID);
                    ss=ss+"\n品名:"+RecList.getJSONObject(0).getString("cgName");
                    ss=ss+"\n数量:"+Integer.toString(iQuantity);
                    ss=ss+"\n单位:"+RecList.getJSONObject(0).getString("cUnit");
                    ss=ss+"\n客户:"+RecList.getJSONObject(0).getString("cUnitName");
                    ss=ss+"\n账号:"+RecList.getJSONObject(0).getString("cAccount");

                    mTxtQuantityView.setText(Integer.toString(iQuantity));
                    mMessView.setText(ss);

                    mTxtScanView.setText("");
                    mTxtScanView.requestFocus();
                }
            } catch (JSONException e) {
                Toast.makeText(InConfirmActivity.this, "服务器连接异常:" +e.getMessage(), Toast.LENGTH_LONG) .show();
                e.printStackTrace();
                // Any JSON or connection failure during a query closes the screen, whereas the
                // confirm task keeps it open.
                finish();
            }
        }

        @Override
        protected void onCancelled() {
            mInQueryTask = null;
        }
    }

    /**
     * 扫描确认入仓库的请求
     */
    public class InConfirmTask extends AsyncTask<Void, Void, JSONObject> {
        private final String mRNo;
        private final String mShelf;
        private final int mQuantity;
        private final String mcPicData;

        InConfirmTask(String RNo,String Shelf,int Quantity,String cPicData) {
            mRNo = RNo;
            mShelf= Shelf;
            mQuantity= Quantity;
            mcPicData=cPicData;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            String cGuid = xTool.getGUID();
            int    iTimeStamp = xTool.getTimeStampUTC();
            String ss;

            ss=xTool.MadeJsonHead("pdawInConfirm",iTimeStamp, cGuid,xData.getAccount(), xData.getPdaKey());
            String s1= xTool.MadeJsonStrEx("cDepot",xData.getDepot(),true);
            String s2= xTool.MadeJsonStrEx("cRNo",mRNo,true);
            String s3= xTool.MadeJsonStrEx("cShelf",mShelf,true);
            String s4= xTool.MadeJsonInt("iNormal",mQuantity,true);
            String s5= xTool.MadeJsonStrEx("cPicType","JPG",true);
            String s6=mcPicData;
            // vPic is appended by hand with the raw Base64 and the closing \"}. With no photo,
            // mcPicData is "" and vPic goes out empty. The photo was captured when the task was
            // constructed.
            mDebug =ss+s1+s2+s3+s4+s5+"\"vPic\":\""+s6+"\"}";
            JSONParser jParser = new JSONParser();
            return jParser.getJSONFromPost(xData.getPdaApi(), mDebug);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // Cleared before parsing for the same reason as in the query task.
            mInConfirmTask = null;
            int iRet=0;

            try{
                if(jsonObject==null) throw new JSONException("no data available");
                jsonObject.keys();

                iRet = jsonObject.getInt("ReturnValue");
                if(iRet<=0){
                    MainActivity.getDefault().TrySoundWav(xData.SysWav.fail);
                    String sMess =jsonObject.getString("cMess");
                    Toast.makeText(InConfirmActivity.this, sMess, Toast.LENGTH_LONG) .show();
                    // Code -13 points at the quantity field; any other error returns focus to the
                    // waybill field.
                    if(iRet==-13) mTxtQuantityView.requestFocus();
                    else mTxtRNoView.requestFocus();
                }
                else {
                    MainActivity.getDefault().TrySoundWav(xData.SysWav.ok);
                    //清除图片所占用的内存空间
                    if (mPicData.length() > 0) {
                        BitmapDrawable bd = (BitmapDrawable) mImageView.getDrawable();
                        Bitmap bmp = bd.getBitmap();
                        if (bmp != null) {
                            if (!bmp.isRecycled()) bmp.recycle();
                        }
                        mImageView.setImageBitmap(mBmpBlank);
                        mPicData = "";
                    }

                    Toast.makeText(InConfirmActivity.this, "入库成功", Toast.LENGTH_LONG).show();
                    miID=0;
                    mTxtRNoView.setText("");
                    // Quantity is reset to "0" rather than empty, so a confirm without a new query
                    // or edit fails the quantity check.
                    mTxtQuantityView.setText("0");
                    mTxtShelfView.setText("");
                    mMessView.setText("入库成功\n请继续...");
                    mTxtScanView.setText("");
                    mTxtScanView.requestFocus();
                }
            } catch (JSONException e) {
                // Plays the stop sound and shows the error; unlike the query task, the screen
                // stays open so the entry can be retried.
                MainActivity.getDefault().TrySoundWav(xData.SysWav.stop);
                Toast.makeText(InConfirmActivity.this, "服务器连接异常:" +e.getMessage(), Toast.LENGTH_LONG) .show();
                e.printStackTrace();
            }
        }
        @Override
        protected void onCancelled() {
            // Releases the busy guard if the task is cancelled, so later Try* calls are not
            // blocked.
            mInConfirmTask = null;
        }
    }

}
