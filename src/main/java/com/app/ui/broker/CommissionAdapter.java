/*
 * Feeds a list of House rows: dataChanged swaps in a new list and asks the list view to redraw.
 * Each row shows the name, the price and the first photo from a comma-separated photo string. It
 * also fills a grid with one cell per comma-separated type, pairing that type with the commission
 * at the same index. Row views are looked up once and reused through a holder stored in the view
 * tag.
 */
package com.app.ui.broker;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.bean.House;
import com.app.utils.StringUtils;
import com.app.view.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ymlinyi360.android.R;

import java.util.ArrayList;
import java.util.List;

public class CommissionAdapter extends BaseAdapter {
    /**
     * Starts empty; dataChanged replaces the reference rather than copying it, so later edits to
     * the caller's list show on the next redraw.
     */
    protected List<House> mDatas;
    protected Context mContext;
    protected LayoutInflater mInflater;
    protected int layoutId;
    public CommissionAdapter(Context context) {
        mContext = context;
        mDatas = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public House getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its views cached in a holder; a recycled row reuses the holder
        // from its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.broke_commission_item, null);

            holder.commissionImage = (CircleImageView) convertView.findViewById(R.id.commissionimg);
            holder.titleTextView = (TextView) convertView.findViewById(R.id.tvtitle);
            holder.moneyTextView = (TextView) convertView.findViewById(R.id.tvmoney);
            holder.danweiTextView = (TextView) convertView.findViewById(R.id.tv_danwei);
            holder.gridLayout = (GridLayout) convertView.findViewById(R.id.grid_layout);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        House house = mDatas.get(position);
        holder.titleTextView.setText(house.getName());
        holder.moneyTextView.setText(house.getPrice());
        String image_url = house.getPhotos();//图片地址
        // Only the text before the first comma is loaded, e.g. "a.jpg,b.jpg" gives "a.jpg", while
        // a single URL is used whole.
        if (!StringUtils.isEmpty(image_url) && image_url.contains(",")) {
            image_url = image_url.substring(0, image_url.indexOf(","));
        }

        convertView.measure(0,0);
        // Recycled rows still hold the previous house's cells, so the grid is cleared before it is
        // refilled.
        holder.gridLayout.removeAllViews();

        // Commissions pair with types by index. For example, types "A,B" with commission "500"
        // give cells "A:500" and "B:0", because a missing commission defaults to "0".
        String[] typeList = house.getType().split(",");
        String[] commision = house.getCommision().split(",");
        for(int i=0;i<typeList.length;i++){

            Log.d("TTLog","gridLayout.getWidth()  ---> "+holder.gridLayout.getWidth());
            LinearLayout linearLayout = new LinearLayout(mContext);
            // Each cell is half the grid's current width less 10 px, e.g. 600 gives 290, so two
            // cells fit side by side. Before its first layout the grid reports width 0, so two
            // thirds of the screen is used instead, as on the commission screens.
            int width = holder.gridLayout.getWidth();
            if (width == 0) {
                width = mContext.getResources().getDisplayMetrics().widthPixels * 2 / 3;
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width / 2 - 10, ViewGroup.LayoutParams.WRAP_CONTENT);
            linearLayout.setLayoutParams(layoutParams);

            TextView textView = new TextView(mContext);
            String price = "0";
            if(commision.length>i){
                price = commision[i];
            }
            // The type name is plain, and the amount plus its suffix are coloured through an HTML
            // font tag.
            textView.setText(Html.fromHtml(typeList[i] + ":<font color=#0099ff>" + price + "佣金</font>"));
            linearLayout.addView(textView);
            holder.gridLayout.addView(linearLayout);

        }

        //设置图片
        ImageLoader.getInstance().displayImage(image_url, holder.commissionImage);
        return convertView;
    }

    /**
     * Replaces the list reference and redraws; the caller keeps ownership of the list.
     */
    public void dataChanged(List<House> list) {
        mDatas = list;
        notifyDataSetChanged();
    }

    /**
     * Holds the views looked up once per inflated row so that getView skips findViewById on reuse.
     */
    class ViewHolder{
        TextView titleTextView;
        TextView moneyTextView;
        TextView danweiTextView;
        CircleImageView commissionImage;
        GridLayout gridLayout;
    }

}
