/*
 * Lets the user pick between a main and a test API server with two radio buttons and stores the
 * choice as an APIServer record through ExitApplication. onCreate reads the saved record to
 * pre-check a button; if there is none, it checks the main button and saves the main server as the
 * default. Pressing the change button saves a new record for the checked button and shows a
 * message dialog. Confirming the dialog clears the stored user info, returns RESULT_OK and closes
 * the activity.
 */
package com.app.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.app.activity.BaseActivity;
import com.app.app.ExitApplication;
import com.app.bean.APIServer;
import com.app.utils.DialogHelp;
import com.app.utils.UserInfoUtils;
import com.ymlinyi360.android.R;

public class APIChangeActivity extends BaseActivity {

	private Button btn_change;
	private RadioButton		rdo_Main,rdo_test;
	private TextView txt_server,txt_test_server;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apichange);
		rdo_Main=(RadioButton)findViewById(R.id.rdo_Main);
		rdo_test=(RadioButton)findViewById(R.id.rdo_test);
		txt_server=(TextView)findViewById(R.id.txt_server);
		txt_test_server=(TextView)findViewById(R.id.txt_test_server);
		// A null result is treated as no saved choice, which leads to the default branch below.
		APIServer bean=ExitApplication.getInstance().getAPI(APIChangeActivity.this.getApplicationContext());
		if (bean!=null) {
			// Checked id 1 selects the main button; any other saved id selects the test button.
			if (bean.getCheckedId()==1) {
				rdo_Main.setChecked(true);
				rdo_test.setChecked(false);
			}else {
				rdo_Main.setChecked(false);
				rdo_test.setChecked(true);
			}
		}else {
			rdo_Main.setChecked(true);
			rdo_test.setChecked(false);
			// Saving the default here means the next read finds id 1 instead of null.
			bean=new APIServer();
			bean.setCheckedId(1);
			bean.setBaseUrl("http://api.app.example/index.php?");
			bean.setMbaseUrl("http://api.app.example/index.php");
			ExitApplication.getInstance().saveServer(bean);
		}
		txt_server.setText("http://api.app.example/index.php?");
		txt_test_server.setText("http://api-test.dev.example/index.php");
		btn_change=(Button)findViewById(R.id.btn_change);
		btn_change.setOnClickListener(changeClickListener);
	}
	
	private View.OnClickListener changeClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Each branch saves a fresh record, id 1 with the main addresses or id 2 with the test
			// ones, where the base URL keeps a trailing query separator and the other address does
			// not. If neither button is checked, nothing is saved but the dialog still appears.
			if (rdo_Main.isChecked()) {
				APIServer bean=new APIServer();
				bean.setCheckedId(1);
				bean.setBaseUrl("http://api.app.example/index.php?");
				bean.setMbaseUrl("http://api.app.example/index.php");
				ExitApplication.getInstance().saveServer(bean);
			}else if (rdo_test.isChecked()) {
				APIServer bean=new APIServer();
				bean.setCheckedId(2);
				bean.setBaseUrl("http://api-test.dev.example/index.php?");
				bean.setMbaseUrl("http://api-test.dev.example/index.php");
				ExitApplication.getInstance().saveServer(bean);
			}
			
			DialogHelp.getMessageDialog(APIChangeActivity.this, "服务器切换成功，请退出应用重新打开！", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The stored user info is cleared before RESULT_OK is set and the activity
					// finishes.
					UserInfoUtils.clearUserInfo(APIChangeActivity.this);
					APIChangeActivity.this.setResult(RESULT_OK);
					APIChangeActivity.this.finish();
				}
			}).show();
		}
	}; 
}
