/*
 * Lists the property tools, with one mortgage-calculator row, and opens the calculator screen when
 * a row is tapped. initHeader wires the back button to close this screen and sets the title text
 * in code.
 */
package com.app.ui.tools;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.app.activity.BaseActivity;
import com.ymlinyi360.android.R;

public class ToolsActivity extends BaseActivity {

	private ImageButton imgBtn;
	private TextView tvTitle;
	private ListView listView;
	/**
	 * These are the labels shown in the list, one row per entry. The adapter binds each one to the
	 * tvTitle view of item_single.
	 */
	private String[] arrays={"房贷计算器"};
	private ArrayAdapter<String> adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tools);
		
		initHeader();
		
		this.listView=(ListView)findViewById(R.id.listView);
		this.adapter=new ArrayAdapter<String>(this,R.layout.item_single,R.id.tvTitle,arrays);
		this.listView.setAdapter(adapter);
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position is ignored, so every row opens CounterActivity. Extra rows would
				// need a branch on position here.
				startActivity(new Intent(ToolsActivity.this,CounterActivity.class));
			}
			
		});
		
	}

	
	private void initHeader(){
		this.imgBtn=(ImageButton)findViewById(R.id.button_back);
		this.imgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishCurrActivity(ToolsActivity.this);
			}
		});
		this.tvTitle=(TextView)findViewById(R.id.tv_title);
		this.tvTitle.setText("房产小工具");
		
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
