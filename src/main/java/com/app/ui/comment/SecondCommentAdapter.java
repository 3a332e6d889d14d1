/*
 * Turns a list of reply maps into rows showing a name, the reply content and the last reply time,
 * reusing row views through a holder kept in each view's tag. When username is empty, the name
 * shown is StringUtils.getPwdPhone applied to the telephone value.
 */
package com.app.ui.comment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.app.utils.StringUtils;
import com.ymlinyi360.android.R;

import java.util.List;
import java.util.Map;

public class SecondCommentAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater mInflater;
    private List<Map<String, Object>> mDatas;

    public SecondCommentAdapter(Context context, List<Map<String, Object>> mDatas) {
        this.context = context;
        this.mDatas = mDatas;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list is treated as empty, so the list view shows no rows.
        return (mDatas != null) ? mDatas.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null when the list is null or empty instead of indexing into it.
        return (mDatas != null && mDatas.size() > 0) ? mDatas.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when items move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MainViewHolder mainViewHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_more_info, null);
            mainViewHolder = new MainViewHolder();
            mainViewHolder.tv_more_name = (TextView) convertView.findViewById(R.id.tvTitle);
            mainViewHolder.tv_more_content = (TextView) convertView.findViewById(R.id.tvDesc);
            mainViewHolder.tv_date = (TextView) convertView.findViewById(R.id.tvDate);
            // Storing the holder in the tag lets a recycled view skip the findViewById lookups.
            convertView.setTag(mainViewHolder);
        } else {
            mainViewHolder = (MainViewHolder) convertView.getTag();
        }

        if (mDatas != null && mDatas.size() > 0) {
            Map<String, Object> item = mDatas.get(position);
            if (item != null) {
                // StringUtils.toString is used for username and telephone, whereas content and
                // lastReplyTime below are converted with toString on the map values directly.
                String username = StringUtils.toString(item.get("username"));
                String telephone = StringUtils.toString(item.get("telephone"));
                if (StringUtils.isEmpty(username))
                    username = StringUtils.getPwdPhone(telephone);
                // A full-width colon follows the name to separate it from the content.
                mainViewHolder.tv_more_name.setText(username + "：");
                mainViewHolder.tv_more_content.setText(item.get("content").toString());
                mainViewHolder.tv_date.setText(item.get("lastReplyTime").toString());
            }
        }
        return convertView;
    }

    /**
     * Holds a row's three text views so each bind can update them without searching the layout
     * again.
     */
    private class MainViewHolder {
        private TextView tv_more_name;
        private TextView tv_more_content;
        private TextView tv_date;
    }
}
