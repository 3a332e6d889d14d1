package com.app.ui.uumall;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.app.activity.BaseActivity;
import com.app.api.VolleyInterface;
import com.app.api.VolleyRequest;
import com.app.app.ExitApplication;
import com.app.result.UserInfo;
import com.app.ui.user.LoginActivity;
import com.app.utils.StringUtils;
import com.app.utils.UserInfoUtils;
import com.app.view.CustomProgressDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ymlinyi360.android.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One UU mall item (int extra "uid", the mall id) and, when an int extra "rid" is given, the
 * user's exchange code for it (the receive-log id).
 * <ul>
 * <li>"fromList" (mall list, message type 24): the item and a button that exchanges gold for an
 * exchange code; the new code is then shown below the item.</li>
 * <li>"fromMy" (my exchange codes) and "fromMessage" (message type 32): the item and the code
 * "rid", with its state and, while it is still unused, a QR code for the shop to scan.</li>
 * <li>"fromCode" (a code scanned and accepted by mall/checkqrcode): the item the scanned code is
 * for, marked as verified.</li>
 * </ul>
 * The item comes from VGet mall/detail (id=uid, and rid when given); its "receiveLog", when the
 * server sends one, is the user's code for the item. The exchange is VPost mall/receive id=uid,
 * whose results is the new code. The QR code holds the code's "qrText", or else
 * "http://qr.house-portal.example?RID,MALLID,CODE": the text HomeFragment's scanner sends to
 * mall/checkqrcode.
 */
public class UUMallDetailActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "UUMallDetailActivity";
	private static final String TAG_EXCHANGE = TAG + "_EXCHANGE";
	private static final String QR_PREFIX = "http://qr.house-portal.example?";

	private Context context;
	private CustomProgressDialog dg;
	private ImageButton btnBack;
	private TextView tvTitle;
	private ScrollView mScrollView;
	private ImageView mImageView;
	private TextView tvName;
	private TextView tvJinbi;
	private TextView tvRmb;
	private TextView tvStock;
	private TextView tvAddress;
	private TextView tvDesc;
	private TextView tvVerify;
	private LinearLayout llCode;
	private TextView tvCode;
	private TextView tvStatus;
	private TextView tvTime;
	private TextView tvClosing;
	private ImageView imgQRCode;
	private Button btnExchange;

	private String action;
	private int uid;
	private int rid;
	private String consumeGold = "";
	private String itemClosingTime = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.uumall_detail);
		context = this;
		dg = new CustomProgressDialog(this);
		initView();

		Intent intent = getIntent();
		action = intent.getAction();
		if (action == null) {
			action = "fromList";
		}
		uid = intent.getIntExtra("uid", 0);
		rid = intent.getIntExtra("rid", 0);
		if (uid <= 0) {
			Toast.makeText(context, "该商品不存在", Toast.LENGTH_SHORT).show();
			finishCurrActivity(this);
			return;
		}

		if ("fromMy".equals(action) || "fromMessage".equals(action)) {
			tvTitle.setText("换购码详情");
			btnExchange.setVisibility(View.GONE);
		} else if ("fromCode".equals(action)) {
			btnExchange.setVisibility(View.GONE);
			tvVerify.setVisibility(View.VISIBLE);
		} else {
			// The button stays hidden until the item has loaded and shows whether it can be
			// exchanged.
			btnExchange.setVisibility(View.GONE);
		}

		initData();
	}

	private void initView() {
		btnBack = (ImageButton) findViewById(R.id.button_back);
		btnBack.setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		mScrollView = (ScrollView) findViewById(R.id.mScrollView);
		mImageView = (ImageView) findViewById(R.id.mImageView);
		tvName = (TextView) findViewById(R.id.tvtitle);
		tvJinbi = (TextView) findViewById(R.id.tv_jinbi);
		tvRmb = (TextView) findViewById(R.id.tv_rmb);
		tvStock = (TextView) findViewById(R.id.tv_stock);
		tvAddress = (TextView) findViewById(R.id.tv_address);
		tvDesc = (TextView) findViewById(R.id.tvdesc);
		tvVerify = (TextView) findViewById(R.id.tv_verify);
		llCode = (LinearLayout) findViewById(R.id.ll_code);
		tvCode = (TextView) findViewById(R.id.tv_code);
		tvStatus = (TextView) findViewById(R.id.tv_status);
		tvTime = (TextView) findViewById(R.id.tv_time);
		tvClosing = (TextView) findViewById(R.id.tv_closing);
		imgQRCode = (ImageView) findViewById(R.id.img_qrcode);
		btnExchange = (Button) findViewById(R.id.btn_exchange);
		btnExchange.setOnClickListener(this);
		tvVerify.setVisibility(View.GONE);
		llCode.setVisibility(View.GONE);
	}

	/**
	 * Loads the item: VGet mall/detail id=uid, with rid when the caller named an exchange code.
	 */
	private void initData() {
		dg.startProgressDialog();
		Map<String, String> params = new HashMap<String, String>();
		params.put("r", "mall/detail");
		params.put("id", String.valueOf(uid));
		if (rid > 0) {
			params.put("rid", String.valueOf(rid));
		}
		VolleyRequest.RequestGet(context, TAG, null, params, new VolleyInterface(context) {
			@Override
			public void onMySuccess(String result) {
				dg.stopProgressDialog();
				if (StringUtils.isEmpty(result)) {
					Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					JSONObject obj = new JSONObject(result).getJSONObject("results");
					showMall(obj);
					JSONObject log = obj.optJSONObject("receiveLog");
					if (log != null) {
						showRecord(log);
					} else if ("fromMy".equals(action) || "fromMessage".equals(action)) {
						Toast.makeText(context, "换购记录不存在", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, "请求失败，请重新尝试！", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onMyError(VolleyError volleyError) {
				dg.stopProgressDialog();
				Toast.makeText(context, String.valueOf(volleyError.getMessage()), Toast.LENGTH_LONG).show();
			}
		});
	}

	private void showMall(JSONObject obj) {
		tvName.setText(StringUtils.toString(obj.opt("title")));
		consumeGold = StringUtils.toString(obj.opt("consumeGold"));
		tvJinbi.setText(consumeGold + "金币");
		String rmb = StringUtils.toString(obj.opt("goldRMB"));
		tvRmb.setText(StringUtils.isEmpty(rmb) ? "" : "价值" + rmb + "元");
		int stock = StringUtils.toInt(obj.opt("stock"));
		tvStock.setText("库存" + stock + "件");
		String address = StringUtils.toString(obj.opt("address"));
		tvAddress.setText(StringUtils.isEmpty(address) ? "" : "地址：" + address);
		tvAddress.setVisibility(StringUtils.isEmpty(address) ? View.GONE : View.VISIBLE);
		tvDesc.setText(StringUtils.toString(obj.opt("description")));
		itemClosingTime = StringUtils.toString(obj.opt("closingTime"));

		// Only the first of several comma-separated pictures is shown: "a.jpg,b.jpg" gives "a.jpg".
		String photos = StringUtils.toString(obj.opt("photos"));
		if (photos.contains(",")) {
			photos = photos.substring(0, photos.indexOf(","));
		}
		if (!StringUtils.isEmpty(photos) && ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().displayImage(photos, mImageView);
		}

		if ("fromList".equals(action) || !isKnownAction()) {
			btnExchange.setVisibility(View.VISIBLE);
			if ("true".equals(StringUtils.toString(obj.opt("isReceive")))) {
				setExchangeEnabled(false, "已换购");
			} else if (stock <= 0) {
				setExchangeEnabled(false, "已换完");
			} else {
				setExchangeEnabled(true, "立即换购");
			}
		}
	}

	private boolean isKnownAction() {
		return "fromList".equals(action) || "fromMy".equals(action)
				|| "fromMessage".equals(action) || "fromCode".equals(action);
	}

	private void setExchangeEnabled(boolean enabled, String text) {
		btnExchange.setText(text);
		btnExchange.setEnabled(enabled);
		if (btnExchange.getBackground() != null) {
			btnExchange.getBackground().setAlpha(enabled ? 255 : 125);
		}
	}

	/**
	 * Shows one exchange code. Status 1 is exchanged, -2 expired (also when closingTime has
	 * passed) and 0 not yet exchanged; only an unused code gets a QR code.
	 */
	private void showRecord(JSONObject obj) {
		rid = StringUtils.toInt(obj.opt("id"));
		String code = StringUtils.toString(obj.opt("code"));
		int mallID = StringUtils.toInt(obj.opt("mallID"));
		if (mallID <= 0) {
			mallID = uid;
		}
		int status = StringUtils.toInt(obj.opt("status"));
		String closingTime = StringUtils.toString(obj.opt("closingTime"));
		JSONObject mallLocal = obj.optJSONObject("mallLocal");
		if (StringUtils.isEmpty(closingTime) && mallLocal != null) {
			closingTime = StringUtils.toString(mallLocal.opt("closingTime"));
		}
		if (StringUtils.isEmpty(closingTime)) {
			closingTime = itemClosingTime;
		}
		if (status == 0 && !StringUtils.isEmpty(closingTime)) {
			try {
				Date closing = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(closingTime);
				if (closing.getTime() < new Date().getTime()) {
					status = -2;
				}
			} catch (ParseException e) {
				// A closing time in another form is shown as it is and not compared.
			}
		}

		llCode.setVisibility(View.VISIBLE);
		tvCode.setText("换购码：" + code);
		if (status == 1) {
			tvStatus.setText("已换购");
			tvStatus.setTextColor(0xFF999999);
		} else if (status == -2) {
			tvStatus.setText("已过期");
			tvStatus.setTextColor(0xFF999999);
		} else if (status == 0) {
			tvStatus.setText("未换购");
			tvStatus.setTextColor(0xFFFF6600);
		} else {
			tvStatus.setText("");
		}
		String createTime = StringUtils.toString(obj.opt("createTime"));
		tvTime.setText(StringUtils.isEmpty(createTime) ? "" : "领取时间：" + createTime);
		tvClosing.setText(StringUtils.isEmpty(closingTime) ? "" : "有效期至：" + closingTime);
		tvClosing.setVisibility(StringUtils.isEmpty(closingTime) ? View.GONE : View.VISIBLE);

		Bitmap qr = null;
		if (status == 0 && !StringUtils.isEmpty(code)) {
			String qrText = StringUtils.toString(obj.opt("qrText"));
			if (StringUtils.isEmpty(qrText)) {
				qrText = QR_PREFIX + rid + "," + mallID + "," + code;
			}
			qr = createQRCode(qrText, 400);
		}
		if (qr != null) {
			imgQRCode.setImageBitmap(qr);
			imgQRCode.setVisibility(View.VISIBLE);
		} else {
			imgQRCode.setVisibility(View.GONE);
		}
	}

	private Bitmap createQRCode(String text, int size) {
		try {
			BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
			int width = matrix.getWidth();
			int height = matrix.getHeight();
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					pixels[y * width + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}

	private void doExchange() {
		UserInfo info = UserInfoUtils.getLoginInfo(this);
		if (info == null || StringUtils.isEmpty(info.getUserID()) || info.getUserID().equals("0")) {
			Toast.makeText(context, "您尚未登录！", Toast.LENGTH_LONG).show();
			startActivity(new Intent(this, LoginActivity.class));
			return;
		}
		new AlertDialog.Builder(context)
				.setMessage("确定使用" + consumeGold + "金币换购该商品吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						submitExchange();
					}
				})
				.setNegativeButton("取消", null)
				.create().show();
	}

	/**
	 * VPost mall/receive id=uid. The reply's results is the new exchange code, shown at once.
	 */
	private void submitExchange() {
		dg.startProgressDialog();
		Map<String, String> params = new HashMap<String, String>();
		params.put("r", "mall/receive");
		params.put("id", String.valueOf(uid));
		VolleyRequest.RequestPost(context, TAG_EXCHANGE, null, params, new VolleyInterface(context) {
			@Override
			public void onMySuccess(String result) {
				dg.stopProgressDialog();
				if (StringUtils.isEmpty(result)) {
					Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					setExchangeEnabled(false, "已换购");
					Toast.makeText(context, "换购成功", Toast.LENGTH_SHORT).show();
					JSONObject obj = new JSONObject(result).optJSONObject("results");
					if (obj != null) {
						showRecord(obj);
					}
				} catch (Exception e) {
					Toast.makeText(context, "请求失败，请重新尝试！", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onMyError(VolleyError volleyError) {
				dg.stopProgressDialog();
				Toast.makeText(context, String.valueOf(volleyError.getMessage()), Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finishCurrActivity(this);
			break;
		case R.id.btn_exchange:
			doExchange();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ExitApplication.getHttpRequestQueues().cancelAll(TAG);
		ExitApplication.getHttpRequestQueues().cancelAll(TAG_EXCHANGE);
	}
}
