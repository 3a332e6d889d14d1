/*
 * Shows a prize-redemption screen where the user trades gold coins for phone credit, QQ coins or
 * Alipay top-ups. onCreate builds the views, then starts two background requests: one fetches the
 * coin rate shown in three labels, the other fetches comma-separated amount options per channel,
 * hiding channels with none and filling each spinner. Each channel keeps its own request map,
 * filled by its spinner and its confirm button; after a confirmation dialog, doExchange posts that
 * map, and on success getUserInfo reloads and stores the user's profile. All requests share the
 * task field and one progress dialog.
 */
package com.app.ui.lottery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.app.activity.BaseActivity;
import com.app.constant.Constant;
import com.app.result.UserInfo;
import com.app.utils.JsonUtils;
import com.app.utils.UserInfoUtils;
import com.app.view.CustomProgressDialog;
import com.ymlinyi360.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 兑换
 */
public class PrizeExchangeActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Each channel has its own layout, input, spinner, rate label and confirm button; the suffixes
	 * tel/hf, QQ/qb and zfb tie the members of one channel together.
	 */
	private LinearLayout hfLayout, qbLayout, zfbLayout;
	private ImageButton btnBack;
	private TextView tvRecord, tvTel, tvQQ, tvZfb;
	private EditText etTel, etQQ, etZfb;
	private Button btnTel, btnQQ, btnZfb;
	private Spinner spTel, spQQ, spZfb;
	/**
	 * Filled only by initExchangeData from the server's comma-separated strings; the spinner
	 * listeners index into these arrays, so each must be set before its initTel, initQQ or initZfb
	 * call.
	 */
	private String[] hf, qb, zfb;
	private CustomProgressDialog dg;
	/**
	 * Holds only the most recently started request, since every method that starts one overwrites
	 * it.
	 */
	AsyncTask<String, String, Map<String, Object>> task;
	/**
	 * Request parameters per channel: "redeemvalue" comes from the spinner, "redeemcontent" and
	 * "redeemtype" from the confirm button, and doExchange adds "r". Entries persist between
	 * clicks, so a later submission reuses any value it doesn't overwrite.
	 */
	private Map<String, Object> telMap = new HashMap<String, Object>();
	private Map<String, Object> QQMap = new HashMap<String, Object>();
	private Map<String, Object> zfbMap = new HashMap<String, Object>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prize_exchange);
		// Created before initData and initExchangeData, whose onPreExecute callbacks use it.
		dg = new CustomProgressDialog(this);
		initView();
		// Both requests start back to back; the second one's onPreExecute checks whether the
		// shared dialog is already showing.
		initData();
		initExchangeData();
	}

	private void initView() {
		btnBack = (ImageButton) findViewById(R.id.button_back);
		btnBack.setOnClickListener(this);
		hfLayout = (LinearLayout) findViewById(R.id.tel_layout);
		qbLayout = (LinearLayout) findViewById(R.id.qb_layout);
		zfbLayout = (LinearLayout) findViewById(R.id.zfb_layout);
		tvRecord = (TextView) findViewById(R.id.record);
		tvRecord.setOnClickListener(this);
		// 话费充值
		etTel = (EditText) findViewById(R.id.tel);
		spTel = (Spinner) findViewById(R.id.tel_sp);
		tvTel = (TextView) findViewById(R.id.tel_num);
		btnTel = (Button) findViewById(R.id.tel_sure);
		btnTel.setOnClickListener(this);
		// QQ币
		etQQ = (EditText) findViewById(R.id.QQ);
		spQQ = (Spinner) findViewById(R.id.QQ_sp);
		tvQQ = (TextView) findViewById(R.id.QQ_num);
		btnQQ = (Button) findViewById(R.id.QQ_sure);
		btnQQ.setOnClickListener(this);
		// 支付宝充值
		etZfb = (EditText) findViewById(R.id.zfb);
		spZfb = (Spinner) findViewById(R.id.zfb_sp);
		tvZfb = (TextView) findViewById(R.id.zfb_num);
		btnZfb = (Button) findViewById(R.id.zfb_sure);
		btnZfb.setOnClickListener(this);

	}

	/**
	 * Binds the phone-credit spinner to hf; e.g. with hf {"10","20","50"}, selecting position 1
	 * stores "20" as the amount to redeem.
	 */
	private void initTel() {
		ArrayAdapter<String> telAdapter = new ArrayAdapter<String>(this,
				R.layout.online_user_list_item,
				R.id.online_user_list_item_textview, hf);
		spTel.setAdapter(telAdapter);
		spTel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				telMap.put("redeemvalue", hf[position]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Removing the amount makes the confirm button report 请选择数量 instead of sending a
				// stale amount.
				telMap.remove("redeemvalue");
			}
		});
	}

	/**
	 * Same wiring as initTel for the QQ-coin channel, reading qb into QQMap.
	 */
	private void initQQ() {
		ArrayAdapter<String> qqAdapter = new ArrayAdapter<String>(this,
				R.layout.online_user_list_item,
				R.id.online_user_list_item_textview, qb);
		spQQ.setAdapter(qqAdapter);
		spQQ.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				QQMap.put("redeemvalue", qb[position]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				QQMap.remove("redeemvalue");
			}
		});
	}

	/**
	 * Same wiring as initTel for the Alipay channel, reading zfb into zfbMap.
	 */
	private void initZfb() {
		ArrayAdapter<String> zfbAdapter = new ArrayAdapter<String>(this,
				R.layout.online_user_list_item,
				R.id.online_user_list_item_textview, zfb);
		spZfb.setAdapter(zfbAdapter);
		spZfb.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				zfbMap.put("redeemvalue", zfb[position]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				zfbMap.remove("redeemvalue");
			}
		});
	}

	/**
	 * Fetches how many gold coins equal one yuan and writes that rate into all three channel
	 * labels; the QQ-coin label uses the same number.
	 */
	private void initData() {
		// 显示汇率
		task = new AsyncTask<String, String, Map<String, Object>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dg.startProgressDialog();
			}

			@Override
			protected Map<String, Object> doInBackground(String... params) {
				// r:setting/detail
				// settingname:兑换1元 查询所需要的金币
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				Map<String, Object> map = new HashMap<String, Object>();
				// "r" selects the server action, and settingname picks which setting to read.
				map.put("r", "setting/detail");
				map.put("settingname", "兑换1元");
				list.add(map);

				Map<String, Object> result = JsonUtils.getMapForUrl(
						Constant.BASEURL, list, 1);
				return result;
			}

			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				dg.stopProgressDialog();
				// A null result from JsonUtils is treated as a network failure.
				if (result == null) {
					showToast("网络异常");
					return;
				}
				// Prefixing "" turns the code into text, so a numeric 0 and the string "0" both
				// count as success, while a missing code becomes "null" and falls to the error
				// branch.
				if ("0".equals("" + result.get("errorCode")))// 成功
				{
					tvTel.setText(result.get("results") + "金币=1元");
					tvQQ.setText(result.get("results") + "金币=1QB");
					tvZfb.setText(result.get("results") + "金币=1元");
				} else {
					showToast("" + result.get("errorStr"));
				}

			}
		};
		task.execute("");

	}

	/**
	 * Fetches the selectable amounts for each channel; a channel whose option string is missing or
	 * empty is hidden, otherwise the string is split on commas and that channel's spinner is set
	 * up.
	 */
	private void initExchangeData() {
		// 获取兑换
		task = new AsyncTask<String, String, Map<String, Object>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// initData may already have opened the shared dialog; starting it only when hidden
				// avoids stacking a second one.
				if (!dg.isShowing()) {
					dg.startProgressDialog();
				}
			}
			
			@Override
			protected Map<String, Object> doInBackground(String... params) {
				// r:setting/getsettingforredeem
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("r", "setting/getsettingforredeem");
				list.add(map);

				Map<String, Object> result = JsonUtils.getMapForUrl(
						Constant.BASEURL, list, 1);
				return result;
			}

			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);

				// Whichever of the two startup requests finishes first closes the shared dialog.
				if (dg.isShowing()) {
					dg.stopProgressDialog();
				}
				if (result == null) {
					showToast("网络异常");
					return;
				}
				if ("0".equals("" + result.get("errorCode")))// 成功
				{
					// The "results" value is expected to be a map from setting name to option
					// string.
					Map<String, Object> dataMap = (Map<String, Object>) result
							.get("results");
					if (dataMap.get("兑换话费可选") != null
							&& ("" + dataMap.get("兑换话费可选")).length() != 0) {
						// 话费兑换
						hfLayout.setVisibility(View.VISIBLE);
						// e.g. "10,20,50" gives three spinner entries; a trailing comma adds no
						// empty entry because split drops trailing empty strings.
						hf = ("" + dataMap.get("兑换话费可选")).split(",");
						initTel();
					} else {
						hfLayout.setVisibility(View.GONE);
					}
					if (dataMap.get("兑换Q币可选") != null
							&& ("" + dataMap.get("兑换Q币可选")).length() != 0) {
						// QB兑换
						qbLayout.setVisibility(View.VISIBLE);
						qb = ("" + dataMap.get("兑换Q币可选")).split(",");
						initQQ();
					} else {
						qbLayout.setVisibility(View.GONE);
					}
					if (dataMap.get("兑换支付宝可选") != null
							&& ("" + dataMap.get("兑换支付宝可选")).length() != 0) {
						// 支付宝兑换
						zfbLayout.setVisibility(View.VISIBLE);
						zfb = ("" + dataMap.get("兑换支付宝可选")).split(",");
						initZfb();
					} else {
						zfbLayout.setVisibility(View.GONE);
					}
				} else {
					showToast("" + result.get("errorStr"));
				}

			}
		};
		task.execute("");

	}

	@Override
	public void onClick(View v) {
		// Back closes the screen, record opens the exchange history, and each confirm button
		// validates its channel before asking for confirmation.
		switch (v.getId()) {
		case R.id.button_back:
			finishCurrActivity(PrizeExchangeActivity.this);
			break;
		case R.id.record:
			// 兑换记录
			this.startActivity(new Intent(PrizeExchangeActivity.this,
					ExchangeRecordActivity.class));
			break;
		case R.id.tel_sure:// 话费兑换确定

			// Concatenating with "" gives length 0 for an empty field; the old number is removed
			// so a rejected click leaves no earlier value in the map.
			if (("" + etTel.getText()).length() == 0) {
				showToast("请输入电话号码");
				telMap.remove("redeemcontent");
				break;
			}
			// The number is stored before the amount check, so it stays in the map even when that
			// check fails.
			telMap.put("redeemcontent", "" + etTel.getText());
			if (!telMap.containsKey("redeemvalue")) {
				showToast("请选择数量");
				break;
			}
			// 兑换类型(11:话费、12:Q币、13:支付宝)
			telMap.put("redeemtype", "11");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("温馨提示");
			builder.setMessage("是否兑换？");
			// The positive button, labelled 取消, only dismisses; the negative button, labelled 确定,
			// triggers the exchange.
			builder.setPositiveButton("取消", null);
			builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 兑换
					doExchange(telMap);
				}
			});
			builder.create().show();
			break;
		// QQ-coin confirm: same steps as the phone branch, with QQMap and type "12".
		case R.id.QQ_sure:

			if (("" + etQQ.getText()).length() == 0) {
				showToast("请输入QQ号码");
				QQMap.remove("redeemcontent");
				break;
			}
			QQMap.put("redeemcontent", "" + etQQ.getText());
			if (!QQMap.containsKey("redeemvalue")) {
				showToast("请选择数量");
				break;
			}
			// 兑换类型(11:话费、12:Q币、13:支付宝)
			QQMap.put("redeemtype", "12");
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setTitle("温馨提示");
			builder1.setMessage("是否兑换？");
			builder1.setPositiveButton("取消", null);
			builder1.setNegativeButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 兑换
					doExchange(QQMap);
				}
			});
			builder1.create().show();
			break;
		// Alipay confirm: same steps as the phone branch, with zfbMap and type "13".
		case R.id.zfb_sure:
			// 支付宝兑换确定

			if (("" + etZfb.getText()).length() == 0) {
				showToast("请输入支付宝号码");
				zfbMap.remove("redeemcontent");
				break;
			}
			zfbMap.put("redeemcontent", "" + etZfb.getText());
			if (!zfbMap.containsKey("redeemvalue")) {
				showToast("请选择数量");
				break;
			}
			// 兑换类型(11:话费、12:Q币、13:支付宝)
			zfbMap.put("redeemtype", "13");
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			builder2.setTitle("温馨提示");
			builder2.setMessage("是否兑换？");
			builder2.setPositiveButton("取消", null);
			builder2.setNegativeButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 兑换
					doExchange(zfbMap);
				}
			});
			builder2.create().show();
			break;
		}
	}

	/**
	 * dataMap is the channel's own field map, so the "r" added here stays in it afterwards; it is
	 * sent as the single entry of the request list, with 2 as the last getMapForUrl argument where
	 * the other requests pass 1.
	 */
	private void doExchange(final Map<String, Object> dataMap) {
		// 执行兑换
		// r:user/redeem
		// redeemcontent:兑换内容 //兑换为话费、Qb、支付宝时应传入手机号、QB号、支付宝号
		// redeemvalue:兑换数量
		// redeemtype:兑换类型(11:话费、12:Q币、13:支付宝)
		task = new AsyncTask<String, String, Map<String, Object>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dg.startProgressDialog();
			}

			@Override
			protected Map<String, Object> doInBackground(String... params) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				dataMap.put("r", "user/redeem");
				list.add(dataMap);

				Map<String, Object> result = JsonUtils.getMapForUrl(
						Constant.BASEURL, list, 2);
				return result;
			}

			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				dg.stopProgressDialog();
				if (result == null) {
					showToast("网络异常");
					return;
				}
				if ("0".equals("" + result.get("errorCode")))// 成功
				{

					AlertDialog.Builder builder = new AlertDialog.Builder(
							PrizeExchangeActivity.this);
					builder.setTitle("温馨提示");
					builder.setMessage("恭喜您兑换成功");
					builder.setPositiveButton("确定", null);
					builder.create().show();
					// After a successful exchange the profile, including the gold value, is
					// fetched again and stored.
					getUserInfo();
				}else{
					showToast("" + result.get("errorStr"));
				}

			}
		};
		task.execute("");
	}
	
	/**
	 * Reloads the current user's profile, stores the raw map in Constant.userInfo and saves id,
	 * telephone and gold through UserInfoUtils.saveLoginInfo.
	 */
	private void getUserInfo()
	{
		// Started from doExchange's onPostExecute, this replaces task, so afterwards onDestroy can
		// cancel only this refresh.
		task = new AsyncTask<String, String, Map<String, Object>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dg.startProgressDialog();
			}

			@Override
			protected Map<String, Object> doInBackground(String... params) {
				// r:user/getmyinfo
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("r", "user/getmyinfo");
				list.add(map);

				Map<String, Object> result = JsonUtils.getMapForUrl(
						Constant.BASEURL, list, 1);
				return result;
			}

			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				dg.stopProgressDialog();
				if (null == result) {
					Toast.makeText(PrizeExchangeActivity.this, "网络异常",
							Toast.LENGTH_SHORT).show();
					return;
				}
				if ("0".equals("" + result.get("errorCode"))) {
					Map<String, Object> dataMap = (Map<String, Object>) result
							.get("results");
					Constant.userInfo = dataMap;
					UserInfo info = new UserInfo();
					// Concatenating with "" turns a missing field into the text "null" rather than
					// a null reference.
					info.setUserID("" + dataMap.get("id"));
					info.setTelephone("" + dataMap.get("telephone"));
					info.setGold("" + dataMap.get("gold"));
					UserInfoUtils.saveLoginInfo(PrizeExchangeActivity.this,
							info);

				} else {
					Toast.makeText(PrizeExchangeActivity.this,
							"" + result.get("errorStr"), Toast.LENGTH_SHORT)
							.show();
				}
			}
		};
		task.execute("");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the task last stored in the field is cancelled; its callback then no longer shows
		// dialogs on the closed screen.
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			task.cancel(true);
		}
	}

}
