/*
 * Shows the broker's commission figures and lets them withdraw part of the withdrawable amount.
 * onCreate shows the amount passed in the intent at once. initData then queries agent/mycommision
 * and replaces it, along with the total and current-month figures. The field commission holds the
 * withdrawable amount and is shared by that display, the refresh and the withdraw button, which
 * checks it before opening an input dialog. A confirmed amount that is in range is posted to
 * agent/extractcommision, and a reply that parses starts initData again so all three figures are
 * reloaded.
 */
package com.app.ui.broker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.app.activity.BaseActivity;
import com.app.api.VolleyInterface;
import com.app.api.VolleyRequest;
import com.app.app.ExitApplication;
import com.app.result.UserInfo;
import com.app.utils.StringUtils;
import com.app.utils.UIHelper;
import com.app.utils.UserInfoUtils;
import com.app.view.CustomProgressDialog;
import com.ymlinyi360.android.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * [我的佣金]
 * 
 * @ClassName: MyCommissionActivity
 */
public class MyCommissionActivity extends BaseActivity {

	/**
	 * Tags the balance query made in initData so onDestroy can cancel it.
	 */
	private static final String TAG = "MyCommissionActivity";
	// 保存基本数据的对象
	private UserInfo info;
	// 用于Volley中标识一次请求的标识
	private static final String TAG_GET = "MyCommissionGetVolley";
	// 设置进度的对话框
	private CustomProgressDialog dg;

	private ImageButton imgBtn;
	private TextView tvTitle;
	private TextView tv_mcommission, tv_commission_total, tv_commission_currmonth;

    /**
     * Withdrawable amount as text: first the intent extra, then the tobeExtracted value of each
     * parsed initData reply. The withdraw button's checks and the dialog's range check both read
     * it.
     */
    private String commission;
	private Button btngetcommission;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_commission);

		info = UserInfoUtils.getLoginInfo(ExitApplication.getInstance()
				.getApplicationContext());

		// initHeader and initView must run before the extra is shown and before initData, since
		// tv_mcommission is found there and dg is created there.
		initHeader();
		initView();

		if(getIntent() != null){
			// getStringExtra gives null when the extra is absent, so commission may be null until
			// initData replaces it.
			commission = getIntent().getStringExtra("mycommission");
			tv_mcommission.setText(commission);
		}
		
		// 给组件传值
		initData();
	}

	private void initHeader() {
		// 返回
		imgBtn = (ImageButton) findViewById(R.id.btnLeft);
		imgBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishCurrActivity(MyCommissionActivity.this);
			}
		});
		// title
		tvTitle = (TextView) findViewById(R.id.tv_title);
		// Sets the title and keeps the back button visible.
		mSetTitle(getString(R.string.broke_my_icon1_text),
				View.VISIBLE);
	}

	private void mSetTitle(String title, int visibility) {
		tvTitle.setText(title);
		imgBtn.setVisibility(visibility);
	}

	private void initView() {

		// Created here, before onCreate calls initData, because initData starts this dialog at
		// once.
		dg = new CustomProgressDialog(this);
		// 当前可提取佣金
		tv_mcommission = (TextView) findViewById(R.id.tv_mcommission);
        // 佣金总额
        tv_commission_total = (TextView) findViewById(R.id.tv_commission_total);
        // 当前月总佣金
        tv_commission_currmonth = (TextView) findViewById(R.id.tv_commission_currmonth);
        // 提取佣金按钮
		btngetcommission = (Button) findViewById(R.id.btngetcommission);
		btngetcommission.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                // Withdrawal is refused for an empty amount or the exact text "0". Any other text,
                // such as "0.00", opens the dialog, where any positive input then fails the range
                // check.
                if(StringUtils.isEmpty(commission)){
                    Toast.makeText(MyCommissionActivity.this, "当前没有可提取的佣金！", Toast.LENGTH_SHORT).show();
                }else{
                    if(commission.equals("0")){
                        Toast.makeText(MyCommissionActivity.this, "当前没有可提取的佣金！", Toast.LENGTH_SHORT).show();
                    }else{
                        // The input layout is inflated again on each press, so every dialog gets
                        // its own txtNum.
                        View viewInput = LayoutInflater.from(MyCommissionActivity.this).inflate(R.layout.layout_input_commission,null);
                        final EditText txtNum = (EditText)viewInput.findViewById(R.id.txtNum);
                        AlertDialog.Builder builder = new AlertDialog.Builder(MyCommissionActivity.this);
                        builder.setView(viewInput);
                        // Not cancelable, so the dialog closes only through its two buttons.
                        builder.setCancelable(false);
                        builder.setTitle("提取佣金");
                        // An AlertDialog button dismisses the dialog after its handler runs, so an
                        // input rejected below means pressing the withdraw button again.
                        builder.setPositiveButton("提取", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(StringUtils.isEmpty(txtNum.getText().toString())){
                                       UIHelper.toast(MyCommissionActivity.this,"请输入需要提取的佣金！");
                                }else{
                                    double currInput;
                                    try {
                                        currInput = Double.parseDouble(txtNum.getText().toString());
                                    } catch (NumberFormatException e) {
                                        // Text that is no number, such as a lone ".", counts as no input.
                                        UIHelper.toast(MyCommissionActivity.this,"请输入需要提取的佣金！");
                                        return;
                                    }
                                    // Both sides are compared as numbers. With a balance of
                                    // "120.5", input "200" is refused and "50" goes on to the
                                    // request.
                                    if(currInput > Double.parseDouble(commission)){
                                        UIHelper.toast(MyCommissionActivity.this,"您当前没有这么多佣金可提取，请重新输入！");
                                    }else{
                                        // Stopped again in both callbacks, whichever way the
                                        // request ends.
                                        dg.startProgressDialog();
                                        // 设置访问参数
                                        Map<String, String> params = new HashMap<String, String>();
                                        params.put("r", "agent/extractcommision");
                                        // The raw input text is sent, not the parsed double, so
                                        // "050" is posted exactly as typed.
                                        params.put("commision",txtNum.getText().toString());

                                        // Tagged with TAG_GET so onDestroy can cancel it apart from
                                        // the balance query.
                                        VolleyRequest.RequestPost(MyCommissionActivity.this, TAG_GET, null,
                                                params, new VolleyInterface(MyCommissionActivity.this) {

                                                    @Override
                                                    public void onMySuccess(String result) {
                                                        dg.stopProgressDialog();
                                                        try {
                                                            JSONObject jsonObject = new JSONObject(result);
                                                            if(jsonObject!= null){
                                                                // The server's errorStr is shown whatever it says,
                                                                // then initData reloads the figures so commission
                                                                // follows the new balance.
                                                                Toast.makeText(MyCommissionActivity.this, StringUtils.toString(jsonObject.get("errorStr")), Toast.LENGTH_SHORT).show();
                                                                initData();
                                                            }
                                                        } catch (Exception e) {
                                                            Toast.makeText(MyCommissionActivity.this, "提示："+e.getMessage().toString(), Toast.LENGTH_SHORT).show();
                                                        }
                                                    }

                                                    @Override
                                                    public void onMyError(VolleyError volleyError) {
                                                        dg.stopProgressDialog();
                                                        Toast.makeText(MyCommissionActivity.this, String.valueOf(volleyError.getMessage()), Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                    }
                                }
                            }
                        });
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    }
                }
			}
		});
	}

	private void initData() {
		dg.startProgressDialog();
		// 设置访问参数
		Map<String, String> params = new HashMap<String, String>();
		params.put("r", "agent/mycommision");

		// Tagged with TAG, which onDestroy cancels.
		VolleyRequest.RequestGet(this, TAG, null, params,
				new VolleyInterface(this) {

					@Override
					public void onMySuccess(String result) {
						dg.stopProgressDialog();
						try {
							JSONObject jsonObject = new JSONObject(result);
							if(jsonObject!= null){
								// getJSONObject throws when results is missing or is not an
								// object. The catch then leaves the previous figures and
								// commission unchanged.
								JSONObject obj = jsonObject.getJSONObject("results");
								if( obj !=null){
									String tobeExtracted =  StringUtils.toString(obj.get("tobeExtracted"));
									// Updating commission together with the view keeps the
									// button's checks in step with the figure on screen.
									commission = tobeExtracted;
                                    tv_mcommission.setText(tobeExtracted);
                                    // sumCommision fills the total and commsionTotal fills the
                                    // current-month figure, with the key spellings used as the
                                    // server sends them.
                                    tv_commission_total.setText(StringUtils.toString(obj.get("sumCommision")));
                                    tv_commission_currmonth.setText(StringUtils.toString(obj.get("commsionTotal")));
								}
							}
						} catch (Exception e) {
							Toast.makeText(MyCommissionActivity.this, "提示："+e.getMessage().toString(), Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onMyError(VolleyError volleyError) {
						dg.stopProgressDialog();
						// String.valueOf turns a null message into the text "null" instead of
						// passing null on.
						Toast.makeText(MyCommissionActivity.this, String.valueOf(volleyError.getMessage()), Toast.LENGTH_SHORT).show();
					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Activity关闭时，取消网络请求
		ExitApplication.getHttpRequestQueues().cancelAll(TAG);
		// Both tags are cancelled because a balance query and a withdrawal can be in flight at the
		// same time.
		ExitApplication.getHttpRequestQueues().cancelAll(TAG_GET);
	}
}
