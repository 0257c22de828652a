/*
 * Lets a user claim a picking cart by ID and look up its contents by posting JSON to the PDA API
 * from two AsyncTasks. A cart ID arrives either typed into the cart field or from a scanner
 * broadcast. With the query checkbox ticked, Enter or a scan starts a query, while the confirm
 * button sends a claim along with the mark text. Each running task is held in a field, and
 * TryClear, TryConfirm and TryQuery return early while either field is non-null, so at most one
 * request is in flight. Replies replace the views in the detail layout, and miID keeps the cart ID
 * last parsed or returned.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OutChooseOperActivity extends Activity {

	/**
	 * Holds the last request body built by either task; it is written on the background thread and
	 * is the exact string posted.
	 */
	public String mDebug = "@";

	/**
	 * Non-null from the moment a claim starts until onPostExecute or onCancelled clears it, so it
	 * doubles as the busy flag.
	 */
	private OutChooseOperTask mOutChooseOperTask = null;
	private CartQueryTask mCartQueryTask = null;

	public Intent mIt;

	public EditText mTxtScanView;
	public EditText mTxtCartIdView;
	public EditText mTxtMarkView;
	public CheckBox mChkQuery;
	public LinearLayout mDetailLayout;

	/**
	 * Cart ID from the last query attempt or server reply; 0 means none, and TryClear resets it.
	 */
	public int miID = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_out_choose_oper);
		// Registered here and unregistered in onDestroy, so scans are delivered only while the
		// activity exists.
		registerBoradcastReceiver();

		mTxtScanView = (EditText) findViewById(R.id.edt_scan);
		mTxtCartIdView = (EditText) findViewById(R.id.edt_cartid);
		mTxtMarkView = (EditText) findViewById(R.id.edt_mark);
		mChkQuery = (CheckBox) findViewById(R.id.chk_query);
		mDetailLayout = (LinearLayout) findViewById(R.id.detail_layout);
		// Only the cart ID field listens for keys; Enter there runs a query when the checkbox is
		// ticked.
		mTxtCartIdView.setOnKeyListener(onKey);

		mIt = getIntent();

		mTxtScanView.requestFocus();
	}

	View.OnKeyListener onKey = new View.OnKeyListener() {
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// The key action is not checked, so both key down and key up of Enter call TryQuery;
			// the second call returns early while the first call's task is still running.
			if ((KeyEvent.KEYCODE_ENTER == keyCode)) {
				if (mChkQuery.isChecked()) TryQuery();
			}
			// Returning false lets the EditText handle the key as usual.
			return false;
		}
	};

	public void registerBoradcastReceiver(){
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("com.android.server.scannerservice.broadcast");
		registerReceiver(receiver, myIntentFilter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.android.server.scannerservice.broadcast")) {
				String barcodeStr = intent.getExtras().getString("scannerdata");
				// A scan fills the cart field only when that field lacks focus, so a scan made
				// while the user is typing there is dropped. It also needs xTool.isaID to accept
				// the barcode.
				if (! mTxtCartIdView.hasFocus() && xTool.isaID(barcodeStr)) {
					mTxtCartIdView.setText(barcodeStr);
					if (mChkQuery.isChecked()) TryQuery();
				}
			}
		}
	};

	@Override
	public void onBackPressed() {
		// Back sends the whole task to the background instead of finishing; DoBack is the way to
		// close this screen.
		this.moveTaskToBack(true);
	}

	public void DoBack(View v){
		this.finish();
	}

	public void DoClear(View v){
		TryClear();
	}

	public void TryClear(){
		//防止重复提交;
		if (mOutChooseOperTask != null) return;
		if (mCartQueryTask != null) return;

		// miID and the detail views are cleared together so no earlier cart stays on screen.
		miID = 0;
		mDetailLayout.removeAllViews();

		mTxtCartIdView.setError(null);
		mTxtMarkView.setError(null);
		mTxtCartIdView.setText("");
		mTxtMarkView.setText("");
		mTxtScanView.setText("");
		mTxtScanView.requestFocus();
	}

	public void DoConfirm(View v){
		TryConfirm();
	}

	private void TryConfirm() {
		//防止重复提交;
		if (mOutChooseOperTask != null) return;
		if (mCartQueryTask != null) return;

		// Reset errors.
		mTxtCartIdView.setError(null);
		mTxtMarkView.setError(null);

		// Store values at the time of the confirm attempt.
		String cCartId = mTxtCartIdView.getText().toString();
		String cMark = mTxtMarkView.getText().toString();

		int CartID=0;
		// Text that xTool.isaID rejects leaves CartID at 0, which the check below treats as
		// invalid. For example, an empty field gives 0, focus moves to the cart field and nothing
		// is sent.
		if (xTool.isaID(cCartId)) CartID = Integer.parseInt(cCartId);

		boolean cancel = false;
		View focusView = null;

		if (CartID < 1) {
			focusView = mTxtCartIdView;
			cancel = true;
		}
		if (cancel) {
			focusView.requestFocus();
		} else {
			// The field is set before execute, so a second tap sees it non-null and returns.
			mOutChooseOperTask = new OutChooseOperTask(CartID, cMark);
			mOutChooseOperTask.execute((Void) null);
		}
	}

	public void DoQuery(View v){
		TryQuery();
	}

	private void TryQuery() {
		//防止重复提交;
		if (mOutChooseOperTask != null) return;
		if (mCartQueryTask != null) return;

		// Reset errors.
		mTxtCartIdView.setError(null);

		// Store values at the time of the query attempt.
		String cCartId = mTxtCartIdView.getText().toString();
		// Reset before parsing so a rejected entry leaves 0 rather than the previous cart's ID.
		miID=0;
		if (xTool.isaID(cCartId)) miID = Integer.parseInt(cCartId);

		boolean cancel = false;
		// On an invalid ID, focus goes back to the scan field, whereas TryConfirm focuses the cart
		// field.
		View focusView = mTxtScanView;
		if (miID <= 0) {
			cancel = true;
		}
		if (cancel) {
			focusView.requestFocus();
		} else {
			mCartQueryTask = new CartQueryTask(miID);
			mCartQueryTask.execute((Void) null);
		}
	}

	/**
	 * Posts pdawCartChoose with the depot, the cart ID, the name from xData.getName as cChoose and
	 * the mark. On success it shows the returned counts and clears the inputs.
	 */
	public class OutChooseOperTask extends AsyncTask<Void, Void, JSONObject> {
		private final int mCartID;
		private final String mMark;

		OutChooseOperTask(int CartID, String Mark) {
			this.mMark = Mark;
			this.mCartID = CartID;
		}
		@Override
		protected JSONObject doInBackground(Void... param) {
			String cGuid = xTool.getGUID();
			int iTimeStamp = xTool.getTimeStampUTC();

			String FuncStr = xTool.MadeJsonHead("pdawCartChoose",iTimeStamp,cGuid,xData.getAccount(),xData.getPdaKey());

			String UnitStr = xTool.MadeJsonStrEx("cDepot",xData.getDepot(),true);

			String CartIDStr = xTool.MadeJsonInt("iqCartID", mCartID,true);
			String OperStr = xTool.MadeJsonStrEx("cChoose",xData.getName(),true);
			// The trailing boolean is true for every piece except this last one, and the literal
			// appended below ends the body.
			String MarkStr = xTool.MadeJsonStrEx("cMark",mMark,false);

			mDebug = FuncStr +
					UnitStr +
					CartIDStr +
					OperStr +
					MarkStr +
					"\"}";

			JSONParser mJp = new JSONParser(); //打开连接;
			// Runs on the background thread; the returned object, which may be null, is passed to
			// onPostExecute.
			return mJp.getJSONFromPost(xData.getPdaApi(), mDebug); //传送格式(URL),JSONObject
		}

		@Override
		protected void onPostExecute(final JSONObject jsonObject) {
			// Cleared first so that new requests are allowed again even if parsing throws.
			mOutChooseOperTask = null;

			try {
				// A null reply is turned into a JSONException so it takes the same path as a
				// malformed reply: the stop sound and a toast with the message.
				if (jsonObject == null) throw new JSONException("no data available");

				int iRet = jsonObject.getInt("ReturnValue");
				// ReturnValue above zero means success; zero or below plays the fail sound and
				// shows the server's cMess.
				if (iRet > 0) {
					MainActivity.getDefault().TrySoundWav(xData.SysWav.ok);

					Toast.makeText(OutChooseOperActivity.this, "领单成功", Toast.LENGTH_LONG).show();

					// miID is taken from the reply's iqCartID, not from the submitted ID.
					miID= jsonObject.getInt("iqCartID");
					int iOrder = jsonObject.getInt("iOrder");
					int iCatgory = jsonObject.getInt("iCatgory");
					int iQuantity = jsonObject.getInt("iQuantity");
					mDetailLayout.removeAllViews();

					String cPrompt = "领单成功:" + Integer.toString(miID);
					cPrompt +="\n订单数:"; cPrompt += Integer.toString(iOrder);
					cPrompt +="\n物品种类:"; cPrompt += Integer.toString(iCatgory);
					cPrompt +="\n总数量:"; cPrompt += Integer.toString(iQuantity);

					//新建下级控件;
					TextView xPrompt = new TextView(OutChooseOperActivity.this);
					ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
					xPrompt.setLayoutParams(lp);
					xPrompt.setText(cPrompt);
					xPrompt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
					mDetailLayout.addView(xPrompt);

					// Inputs are cleared but miID and the summary are kept, so the result stays
					// visible.
					mTxtCartIdView.setText("");
					mTxtMarkView.setText("");
					mTxtScanView.setText("");
					mTxtScanView.requestFocus();
				}
				else {
					MainActivity.getDefault().TrySoundWav(xData.SysWav.fail);
					String cMess = jsonObject.getString("cMess");
					Toast toast = Toast.makeText(OutChooseOperActivity.this, cMess, Toast.LENGTH_LONG);
					toast.show();
				}
			} catch (JSONException e) {
				MainActivity.getDefault().TrySoundWav(xData.SysWav.stop);
				Toast toast = Toast.makeText(OutChooseOperActivity.this, "服务器连接异常:" + e.getMessage(), Toast.LENGTH_LONG);
				toast.show();
				e.printStackTrace();
			}
		}

		@Override
		protected void onCancelled() {
			mOutChooseOperTask = null;
		}
	}

	/**
	 * Posts pdawCartInfo with bListGoods set to true, then shows a header followed by one group of
	 * views for each goods item.
	 */
	public class CartQueryTask extends AsyncTask<Void, Void, JSONObject> {
		private final int tiID;

		CartQueryTask(int iID) {
			tiID = iID;
		}
		@Override
		protected JSONObject doInBackground(Void... param) {
			String cGuid = xTool.getGUID();
			int iTimeStamp = xTool.getTimeStampUTC();

			String FuncStr = xTool.MadeJsonHead("pdawCartInfo",iTimeStamp,cGuid,xData.getAccount(),xData.getPdaKey());

			String DepotStr = xTool.MadeJsonStrEx("cDepot",xData.getDepot(),true);

			String CartIDStr = xTool.MadeJsonInt("iqCartID", tiID, true);

			String ListStr = xTool.MadeJsonBool("bListGoods", true, false);

			mDebug = FuncStr +
					DepotStr +
					CartIDStr +
					ListStr +
					"\"}";

			JSONParser mJp = new JSONParser(); //打开连接;
			return mJp.getJSONFromPost(xData.getPdaApi(), mDebug); //传送格式(URL),JSONObject
		}

		@Override
		protected void onPostExecute(final JSONObject jsonObject) {
			// Cleared before parsing so a failed reply still frees the busy flag.
			mCartQueryTask = null;

			try {
				if (jsonObject == null) throw new JSONException("no data available");

				int iRet = jsonObject.getInt("ReturnValue");
				if (iRet > 0) {
					MainActivity.getDefault().TrySoundWav(xData.SysWav.ok);

					// GoodsList is required; if the key is missing, a JSONException goes to the
					// catch, which finishes the activity.
					JSONArray RecList = jsonObject.getJSONArray("GoodsList");
					int listLen = RecList.length();
					//数据增加;
					miID = jsonObject.getInt("iqCartID");
					int iOrder = jsonObject.getInt("iOrder");
					int iCatgory = jsonObject.getInt("iCatgory");
					int iQuantity = jsonObject.getInt("iQuantity");
					mDetailLayout.removeAllViews();

					String cPrompt = "拣货车ID:";
					cPrompt += Integer.toString(miID);

					cPrompt += "\n当前状态:";
					cPrompt += xData.getCartState(jsonObject.getInt("iState"));

					// The picker line is added only when dConfirm is longer than 8 characters; an
					// empty or short value leaves it out.
					String cConfirm = jsonObject.getString("dConfirm");
					if (cConfirm.length() > 8) {
						cPrompt += "\n拣货者:";
						cPrompt += jsonObject.getString("cOper");
						cPrompt += "[";
						cPrompt += cConfirm;
						cPrompt += "]";
					}
					cPrompt += "\n订单数:";
					cPrompt += Integer.toString(iOrder);
					cPrompt += "\n物品种类:";
					cPrompt += Integer.toString(iCatgory);
					cPrompt += "\n总数量:";
					cPrompt += Integer.toString(iQuantity);

					//新建下级控件;
					TextView xPrompt = new TextView(OutChooseOperActivity.this);
					ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
					xPrompt.setLayoutParams(lp);
					xPrompt.setText(cPrompt);
					xPrompt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
					mDetailLayout.addView(xPrompt);

					// Each item becomes a vertical LinearLayout with three TextViews: name and
					// codes in green, quantity with unit in red at 20sp, and shelf plus optional
					// mark and memo in white.
					for (int i = 0; i < listLen; i ++){
						JSONObject jo = RecList.getJSONObject(i);
						//定义分组总控件;
						LinearLayout xGroup = new LinearLayout(OutChooseOperActivity.this);
						LinearLayout.LayoutParams lp_G = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
						lp_G.topMargin =5; lp_G.bottomMargin = 5;
						lp_G.rightMargin = 2; lp_G.leftMargin = 2;
						xGroup.setLayoutParams(lp_G);
						xGroup.setOrientation(LinearLayout.VERTICAL);
						//定义组内详情;
						cPrompt = "\n物品名称:";
						cPrompt += jo.getString("cgName");
						cPrompt += "\n统一编码:";
						cPrompt += jo.getString("cgCode");
						cPrompt += "\n客户编码:";
						cPrompt += jo.getString("ccCode");
						//定义标题控件;
						TextView xTitle = new TextView(OutChooseOperActivity.this);
						ViewGroup.LayoutParams lp_T = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
						xTitle.setLayoutParams(lp_T);
						xTitle.setText(cPrompt);
						xTitle.setTextColor(getResources().getColor(R.color.green));
						xTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
						xGroup.addView(xTitle);
						//更新详情;
						iQuantity = jo.getInt("iQuantity");
						cPrompt = "数量:";
						cPrompt += Integer.toString(iQuantity);
						cPrompt += jo.getString("cUnit");
						//定义数量控件;
						TextView xQuantity = new TextView(OutChooseOperActivity.this);
						ViewGroup.LayoutParams lp_Q = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
						xQuantity.setLayoutParams(lp_Q);
						xQuantity.setText(cPrompt);
						xQuantity.setTextColor(getResources().getColor(R.color.red));
						xQuantity.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
						xGroup.addView(xQuantity);
						//更新详情;
						cPrompt = "架位:";
						cPrompt += jo.getString("cShelf");
						cConfirm = jo.getString("cMark");
						// The mark and memo lines are appended only when non-empty.
						if (cConfirm.length() > 0) {
							cPrompt += "\n标签:";
							cPrompt += cConfirm;
						}
						cConfirm = jo.getString("cMemo");
						if (cConfirm.length() > 0) {
							cPrompt += "\n备注:";
							cPrompt += cConfirm;
						}
						//定义备注控件;
						TextView xMark = new TextView(OutChooseOperActivity.this);
						ViewGroup.LayoutParams lp_M = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
						xMark.setLayoutParams(lp_M);
						xMark.setText(cPrompt);
						xMark.setTextColor(getResources().getColor(R.color.white));
						xMark.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
						xGroup.addView(xMark);
						//将分组控件加入详情;
						mDetailLayout.addView(xGroup);
					}
					// The cart field stays filled, so a repeat query or a confirm uses the same
					// ID.
					mTxtScanView.setText("");
					mTxtScanView.requestFocus();
				}
				else {
					MainActivity.getDefault().TrySoundWav(xData.SysWav.fail);
					String cMess = jsonObject.getString("cMess");
					Toast toast = Toast.makeText(OutChooseOperActivity.this, cMess, Toast.LENGTH_LONG);
					toast.show();
					// Focus returns to the scan field only for -2 or 0; other failure codes leave
					// focus where it is.
					if (iRet==-2 || iRet==0) {
						mTxtScanView.requestFocus();
					}
				}
			} catch (JSONException e) {
				Toast toast = Toast.makeText(OutChooseOperActivity.this, "服务器连接异常:" + e.getMessage(), Toast.LENGTH_LONG);
				toast.show();
				e.printStackTrace();
				// Unlike the claim task, a JSON error or missing reply here closes the activity.
				OutChooseOperActivity.this.finish();
			}
		}

		@Override
		protected void onCancelled() {
			// Clears the busy flag so a later query or claim can start.
			mCartQueryTask = null;
		}
	}

}
