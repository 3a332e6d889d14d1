/*
 * Renders each question map as a row with its text and up to four radio choices, and stores the
 * user's choice back into that same map. The activity hands the list in through setData or
 * addData, and the adapter keeps that reference, so choices written into the maps are what getData
 * returns to the activity. Because list rows are recycled, getView rebinds text, visibility,
 * listeners and the checked state from the map on every call.
 */
package com.app.ui.ask;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ymlinyi360.android.R;

import java.util.List;
import java.util.Map;

public class AskDetailAdapter extends BaseAdapter {

	/**
	 * Null until the first setData; getCount then reports 0 so no row is requested.
	 */
	private List<Map<String, Object>> list;

	private Context context;

	public AskDetailAdapter(Context context) {
		this.context = context;
	}

	public void setData(List<Map<String, Object>> list) {
		this.list = list;
		this.notifyDataSetChanged();
	}

	/**
	 * Appends into the list object previously passed to setData, so the caller's list grows too; a
	 * null current list is simply replaced.
	 */
	public void addData(List<Map<String, Object>> list) {
		if (this.list == null) {
			setData(list);
		} else {
			this.list.addAll(list);
			this.notifyDataSetChanged();
		}
	}

	public List<Map<String, Object>> getData() {

		return list;
	}

	@Override
	public int getCount() {
		return (list == null ? 0 : list.size());
	}

	/**
	 * Rows are reached through getData, not getItem, so these return placeholder values.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;

		// Inflation and view lookups happen once per row view; recycled views get their holder
		// back from the tag.
		if (convertView == null) {

			holder = new ViewHolder();

			convertView = LayoutInflater.from(context).inflate(
					R.layout.ask_detail_item, null);

			holder.question = (TextView) convertView.findViewById(R.id.title);

			holder.group = (RadioGroup) convertView.findViewById(R.id.group);

			holder.btnOne = (RadioButton) convertView.findViewById(R.id.one);
			holder.btnTwo = (RadioButton) convertView.findViewById(R.id.two);
			holder.btnThree = (RadioButton) convertView
					.findViewById(R.id.three);
			holder.btnFour = (RadioButton) convertView.findViewById(R.id.four);

			convertView.setTag(holder);
		} else {

			holder = (ViewHolder) convertView.getTag();

		}

		holder.question.setText("" + list.get(position).get("question"));

		// Listeners are set again on every bind because they capture position; a recycled view
		// keeping old listeners would write into another question's map.
		holder.btnOne.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Options one to four store "1" to "4", matching answerA to answerD; doPostData
				// sends this value unchanged.
				list.get(position).put("answerUserSelectedLocal", "1");
			}
		});

		holder.btnTwo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				list.get(position).put("answerUserSelectedLocal", "2");
			}
		});

		holder.btnThree.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				list.get(position).put("answerUserSelectedLocal", "3");
			}
		});

		holder.btnFour.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				list.get(position).put("answerUserSelectedLocal", "4");
			}
		});

		
		// A choice is hidden when its key is absent or null, so a question can show fewer than
		// four options.
		if(list.get(position).get("answerA") != null){
			holder.btnOne.setText(""+list.get(position).get("answerA"));
			holder.btnOne.setVisibility(View.VISIBLE);
		}else{
			holder.btnOne.setVisibility(View.GONE);
		}
		
		if(list.get(position).get("answerB") != null){
			holder.btnTwo.setText(""+list.get(position).get("answerB"));
			holder.btnTwo.setVisibility(View.VISIBLE);
		}else{
			holder.btnTwo.setVisibility(View.GONE);
		}
		
		if(list.get(position).get("answerC") != null){
			holder.btnThree.setText(""+list.get(position).get("answerC"));
			holder.btnThree.setVisibility(View.VISIBLE);
		}else{
			holder.btnThree.setVisibility(View.GONE);
		}
		
		if(list.get(position).get("answerD") != null){
			holder.btnFour.setText(""+list.get(position).get("answerD"));
			holder.btnFour.setVisibility(View.VISIBLE);
		}else{
			holder.btnFour.setVisibility(View.GONE);
		}

		// check() changes the radio state without a click, so the listeners above do not fire and
		// the map is not rewritten while restoring it.
		if ("1".equals("" + list.get(position).get("answerUserSelectedLocal"))) {
			holder.group.check(R.id.one);
		} else if ("2".equals("" + list.get(position)
				.get("answerUserSelectedLocal"))) {
			holder.group.check(R.id.two);
		} else if ("3".equals("" + list.get(position)
				.get("answerUserSelectedLocal"))) {
			holder.group.check(R.id.three);
		} else if ("4".equals("" + list.get(position)
				.get("answerUserSelectedLocal"))) {
			holder.group.check(R.id.four);
		} else {
			// Clear any selection left over from a recycled view
			holder.group.check(-1);
		}

		return convertView;
	}

	/**
	 * Caches one row's views so getView can skip findViewById on recycled rows.
	 */
	class ViewHolder {

		TextView question;

		RadioGroup group;
		RadioButton btnOne;
		RadioButton btnTwo;
		RadioButton btnThree;
		RadioButton btnFour;

	}
}
