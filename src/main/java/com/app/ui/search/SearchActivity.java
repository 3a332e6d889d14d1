/*
 * Takes a search text and one of three listing kinds chosen with a radio group, then opens the
 * matching list screen with the text passed as the "title" extra. onCheckedChanged turns the
 * checked button into type 0, 1 or 2, and the search button's branch in onClick picks
 * NewHouseListActivity, HouseListActivity or SecondaryListActivity from that value. The activity
 * does no loading of its own.
 */
package com.app.ui.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import com.app.activity.BaseActivity;
import com.app.ui.house.HouseListActivity;
import com.app.ui.newhouse.NewHouseListActivity;
import com.app.ui.secondary.SecondaryListActivity;
import com.ymlinyi360.android.R;

public class SearchActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	private ImageButton btnBack;
	private EditText etContent;
	private Button btnSearch;
	/**
	 * Selector read by onClick: 0, 1 or 2 pick the target list screen.
	 */
	private int type = 0;
	private RadioGroup group;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_detail);
		initView();
		initData();
	}
	
	private void initView() {
		btnBack = (ImageButton) findViewById(R.id.button_back);
		btnBack.setOnClickListener(this);
		etContent = (EditText) findViewById(R.id.edit);
		btnSearch = (Button) findViewById(R.id.search_btn);
		btnSearch.setOnClickListener(this);
		
		group = (RadioGroup) findViewById(R.id.type);
		group.setOnCheckedChangeListener(this);
		// Checking this button fires onCheckedChanged, registered just above, which sets type to 0
		// so the selector and the shown choice match from the start.
		group.check(R.id.newhouse);
		
	}
	private void initData() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_back:
				finishCurrActivity(this);
				break;
			case R.id.search_btn:
				if(type==0){
					Intent intent = new Intent(SearchActivity.this,NewHouseListActivity.class);
					// Appending "" turns the field's content into a String; an empty field sends
					// an empty title.
					intent.putExtra("title", etContent.getText()+"");
					startActivity(intent);
				}else if(type == 1){
					Intent intent = new Intent(SearchActivity.this,HouseListActivity.class);
					intent.putExtra("title", etContent.getText()+"");
					startActivity(intent);
				}else if(type == 2){
					Intent intent = new Intent(SearchActivity.this,SecondaryListActivity.class);
					intent.putExtra("title", etContent.getText()+"");
					startActivity(intent);
				}
				break;
			default:
				break;
		}
		
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.newhouse:
			type = 0;
			break;
		case R.id.tenement:
			type = 1;
			break;
		case R.id.secondhouse:
			type = 2;
			break;

		// An unknown id leaves type unchanged, so the last valid choice still decides the search
		// target.
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
