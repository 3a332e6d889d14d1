/*
 * Collects a customer recommendation and posts it to the server. The form holds a name, an
 * 11-character phone number, an area and a house. The house, with its IDs, comes back from
 * HouseSelectActivity through onActivityResult. The area comes from a three-level province, city
 * and district wheel dialog filled from the local tbl_area table. Loading the provinces runs on a
 * worker thread that reports to mAreaHandler on the fragment's thread. After that the wheels
 * cascade: each province or city change refills the levels below it and moves the shared "area"
 * entry in paraMap to the most specific current pick. Confirming the dialog copies that ID into
 * selectedAredID, which the submit request sends.
 */
package com.app.ui.broker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.app.api.VolleyInterface;
import com.app.api.VolleyRequest;
import com.app.app.ExitApplication;
import com.app.utils.Db;
import com.app.utils.StringUtils;
import com.app.view.CustomProgressDialog;
import com.app.view.widget.wheelcity.ArrayWheelAdapter;
import com.app.view.widget.wheelcity.OnWheelChangedListener;
import com.app.view.widget.wheelcity.WheelView;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.ViewHolder;
import com.ymlinyi360.android.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecommendCustFragment extends Fragment {
    private static final String TAG = "RecommendCustFragment";
    static RecommendCustFragment myFragment;

    private ScrollView mScrollView;
    private EditText txtName, txtPhone;
    private TextView txtCity, txtTujianHouse;
    private EditText txtRemark;
    private Button btnOk;

    private CustomProgressDialog dg;

    private Activity mActivity;

    private View viewWheel;
    /**
     * Filled from the extras of the house picker result and left at 0 if the extras are absent.
     */
    private int hid,newhouseid;
    private String chooseType,housename;

    /**
     * Holds the area ID currently under the wheels under the key "area". Each cascade step
     * overwrites it, so it always names the lowest level that has rows.
     */
    private Map<String,Object> paraMap=new HashMap<String, Object>();
    private WheelView mViewProvince;
    private WheelView mViewCity;
    private WheelView mViewDistrict;
    private String[] mProvinceDatas;
    private List<Map<String,Object>> cityList;
    private String[] citys;
    /**
     * Area ID that was confirmed in the dialog and sent as "area". It stays empty until the first
     * confirmation.
     */
    private String selectedAredID="";

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_suggestcust, container, false);

        mActivity = getActivity();

        mScrollView=(ScrollView)view.findViewById(R.id.mScrollView);
        txtName = (EditText) view.findViewById(R.id.txtName);
        txtPhone = (EditText) view.findViewById(R.id.txtPhone);
        txtCity = (TextView) view.findViewById(R.id.txtCity);
        txtCity.setOnClickListener(cityClickListener);
        txtTujianHouse = (TextView) view.findViewById(R.id.txtTujianHouse);
        txtTujianHouse.setOnClickListener(tuijianHouseClickListener);
        txtRemark = (EditText) view.findViewById(R.id.txtRemark);
        btnOk = (Button) view.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(okClickListener);

        dg=new CustomProgressDialog(mActivity);


        return view;
    }

    private View.OnClickListener tuijianHouseClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(mActivity, HouseSelectActivity.class);
            // Request code 10 is the one onActivityResult matches to read the chosen house.
            startActivityForResult(intent, 10);
        }
    };

    private View.OnClickListener cityClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            viewWheel = inflater.inflate(
                    R.layout.wheel_area, null);

            mViewProvince = (WheelView) viewWheel.findViewById(R.id.id_province);
            mViewCity = (WheelView) viewWheel.findViewById(R.id.id_city);
            mViewDistrict = (WheelView) viewWheel.findViewById(R.id.id_district);

            dg.startProgressDialog();

            // The database query runs off the fragment's thread, and the result is handed back
            // through mAreaHandler because the wheels and the dialog must be built on that thread.
            new Thread() {
                @Override
                public void run() {

                    List<Map<String,Object>> proList = null;

                    Message msg = Message.obtain();
                    try {

                        // Area IDs below 100 are the top level. Lower levels are found by
                        // multiplying a parent ID by 100 in updateCities and updateDistricts.
                        proList = Db.select("select * from tbl_area where areaID < 100");


                        if (proList != null && proList.size() > 0) {
                            msg.what = 0x110;
                            msg.obj = proList;
                        } else {
                            msg.what = 0x100;
                        }


                    } catch (Exception e) {
                        msg.what = 0x100;
                        // The finally block still runs before this return, so the handler always
                        // gets a message and the progress dialog is always stopped.
                        return;
                    } finally {
                        mAreaHandler.sendMessage(msg);
                    }

                }
            }.start();
        }
    };

    /**
     * Uses the looper of the thread that builds the fragment. 0x110 carries the province rows and
     * 0x100 means the query failed or returned no rows.
     */
    Handler mAreaHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dg.stopProgressDialog();
            switch (msg.what) {
                case 0x100:
                    Toast.makeText(getActivity(), "本地地区数据加载失败，请给我留下建议！", Toast.LENGTH_SHORT).show();
                    break;
                case 0x110:
                    List<Map<String,Object>> proList = (List<Map<String,Object>>) msg.obj;
                    initProvience(proList);
                    break;
            }
        }
    };

    private View.OnClickListener okClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Checks run in order and only the first failing one shows a hint, so the request is
            // sent only when every check passes.
            if (StringUtils.isEmpty(txtName.getText().toString()))
            {
                Toast.makeText(mActivity, R.string.hint_cust_name, Toast.LENGTH_SHORT).show();
            }
            else if (StringUtils.isEmpty(txtPhone.getText().toString()))
            {
                Toast.makeText(mActivity, R.string.hint_cust_phone, Toast.LENGTH_SHORT).show();
            }
            else if (txtPhone.getText().toString().length()!=11)
            {
                Toast.makeText(mActivity, R.string.hint_phone_error, Toast.LENGTH_SHORT).show();
            }
            else if (StringUtils.isEmpty(txtCity.getText().toString()))
            {
                Toast.makeText(mActivity, R.string.hint_city, Toast.LENGTH_SHORT).show();
            }
            else if (StringUtils.isEmpty(txtTujianHouse.getText().toString()))
            {
                Toast.makeText(mActivity, R.string.hint_house, Toast.LENGTH_SHORT).show();
            }
            else
                {
                Map<String,String> params=new HashMap<String, String>();
                params.put("r","agent/recommend");
                params.put("name",txtName.getText().toString().trim());
                params.put("telephone", txtPhone.getText().toString().trim());
                params.put("yjlpid", String.valueOf(hid));//优家楼盘ID
                params.put("newhouseid",String.valueOf(newhouseid));
                params.put("area", selectedAredID);
                params.put("remark", txtRemark.getText().toString());
                String currhousetype = txtTujianHouse.getText().toString();
                // Sends the text after the first "|". For example, "Green Court | new" becomes
                // "new", which is the chooseType part that onActivityResult wrote.
                params.put("type", currhousetype.substring(currhousetype.indexOf("|") + 1, currhousetype.length()).trim());
                dg.startProgressDialog();
                // Stays disabled until either callback runs, which stops a second tap from posting
                // the same recommendation again.
                btnOk.setEnabled(false);
                VolleyRequest.RequestPost(mActivity, TAG, null, params, new VolleyInterface(mActivity) {
                    @Override
                    public void onMySuccess(String result) {
                        dg.stopProgressDialog();
                        Toast.makeText(mActivity, "推荐成功！", Toast.LENGTH_SHORT).show();
                        // Clears the visible fields after success. The stored house IDs and
                        // selectedAredID are not reset here.
                        txtName.setText("");
                        txtPhone.setText("");
                        txtCity.setText("");
                        txtTujianHouse.setText("");
                        txtRemark.setText("");
                        btnOk.setEnabled(true);
                    }

                    @Override
                    public void onMyError(VolleyError volleyError) {
                        dg.stopProgressDialog();
                        btnOk.setEnabled(true);
                        Toast.makeText(mActivity, volleyError.getMessage().toString(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    };


    /**
     * Builds the province wheel from the province rows, fills the lower wheels for the first
     * province and shows a bottom dialog. The confirm button in that dialog turns paraMap's "area"
     * into the shown city text and into selectedAredID.
     */
    private void initProvience(final List<Map<String,Object>> proList){

        if (proList != null && proList.size()>0) {
            // move the fifth entry to the top
           Map<String,Object> map = proList.get(4);
            // Needs at least five rows: [a,b,c,d,e,f] becomes [e,a,b,c,d,f].
            proList.remove(4);
            proList.add(0, map);
            mProvinceDatas = new String[proList.size()];
            for (int i = 0; i < proList.size(); i++) {
                mProvinceDatas[i] = StringUtils.toString(proList.get(i).get("areaName"));
            }

            if (mProvinceDatas != null) {

                ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(getActivity(), mProvinceDatas);

                adapter.setTextSize(14);
                mViewProvince.setViewAdapter(adapter);
                // Fills the city and district wheels for the province now at the top, so the
                // dialog opens with all three levels filled in.
                updateCities(proList.get(0));
            }

            // 添加change事件
            mViewProvince.addChangingListener(new OnWheelChangedListener() {
                @Override
                public void onChanged(WheelView wheel, int oldValue, int newValue) {
                    try {
                        if (proList != null && proList.size() > 0) {
                            // The province ID is written first and then replaced by the first city
                            // or district, if the province has any. A province with no cities
                            // leaves its own ID as the pick.
                            paraMap.put("area", StringUtils.toString(proList.get(newValue).get("areaID")));//当前省市
                            updateCities(proList.get(newValue));
                        }
                    }catch (Exception e){
                        Toast.makeText(RecommendCustFragment.this.getActivity(),"提示："+e.getMessage().toString(),Toast.LENGTH_SHORT).show();
                    }

                }
            });

            //对话框
            ViewHolder holder = new ViewHolder(viewWheel);

            DialogPlus dialog = DialogPlus.newDialog(getActivity())
                    .setContentHolder(holder)
                    .setFooter(R.layout.footer)
                    .setCancelable(true)
                    .setGravity(Gravity.BOTTOM)
                    .setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(DialogPlus dialogPlus, View view) {
                            if (view.getId() == R.id.footer_close_button) {
                                dialogPlus.dismiss();

                            } else if (view.getId() == R.id.footer_confirm_button) {
                                // 城市
                                if (paraMap.containsKey("area")) {
                                    // An area ID of "0" is treated as no selection. The key is
                                    // dropped and the placeholder text is shown.
                                    if ("0".equals(StringUtils.toString(paraMap.get("area")))) {
                                        paraMap.remove("area");
                                        txtCity.setText("请选择所在城市");
                                    } else {
                                        selectedAredID=paraMap.get("area").toString();

                                        // Looks the name up again by ID so the text shows the most
                                        // specific level that was picked, be it province, city or
                                        // district.
                                        Map<String,Object> areaMap = Db.selectUnique("select areaName from tbl_area where areaID = ?", paraMap.get("area"));
                                        txtCity.setText(StringUtils.toString(areaMap.get("areaName")));

                                    }
                                }
                                dialogPlus.dismiss();
                            }
                        }
                    })
                    .setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                    .create();

            dialog.show();
        }
    }

    /**
     * Loads the children of one area by ID range. For province 13 the query asks for IDs above
     * 1300 and below 1400, which gives 1301 through 1399. A null map or no rows gives an empty
     * wheel.
     */
    private void updateCities(Map<String,Object> map) {
        if (map == null) {
            citys = new String[0];
        } else {
            cityList = Db.select("select * from tbl_area where areaID < ? and areaID > ?", (Integer.parseInt(map.get("areaID") + "") + 1) * 100, Integer.parseInt(map.get("areaID") + "") * 100);
            if (cityList == null || cityList.size() == 0) {
                citys = new String[0];
            } else {
                citys = new String[cityList.size()];
                for (int i = 0; i < cityList.size(); i++) {
                    citys[i] = StringUtils.toString(cityList.get(i).get("areaName"));
                }
                // Moves the pick down to the first city. updateDistricts below may move it further
                // down to a district.
                paraMap.put("area", cityList.get(0).get("areaID"));
            }
        }

        ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(getActivity(), citys);

        mViewCity.setViewAdapter(adapter);

        adapter.setTextSize(14);
        mViewCity.setCurrentItem(0);

        // Keeps paraMap and the district wheel in step with the city the user scrolls to.
        mViewCity.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                try {

                    if (cityList != null && cityList.size() > 0) {
                        paraMap.put("area", cityList.get(newValue).get("areaID"));//当前省市
                        updateDistricts(cityList.get(newValue));
                    }
                }catch (Exception e){
                    Toast.makeText(RecommendCustFragment.this.getActivity(),"提示："+e.getMessage().toString(),Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Refills the districts for the first city, or empties the district wheel when the
        // province has no cities.
        updateDistricts(cityList != null && cityList.size() > 0 ? cityList.get(0) : null);
    }

    List<Map<String,Object>> districtList;

    String[] districts;

    /**
     * Uses the same range rule one level down. For city 1301 it asks for IDs above 130100 and
     * below 130200. A match writes the first district into paraMap as the pick.
     */
    private void updateDistricts(Map<String,Object> map) {
        if (map == null) {
            districts = new String[0];
        } else {
            districtList = Db.select("select * from tbl_area where areaID < ? and areaID > ?", (Integer.parseInt(map.get("areaID") + "") + 1) * 100, Integer.parseInt(map.get("areaID") + "") * 100);
            if (districtList == null || districtList.size() == 0) {
                districts = new String[0];
            } else {
                districts = new String[districtList.size()];
                for (int i = 0; i < districtList.size(); i++) {
                    districts[i] = StringUtils.toString(districtList.get(i).get("areaName"));
                }
                paraMap.put("area", districtList.get(0).get("areaID"));
            }
        }


        ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(getActivity(), districts);
        mViewDistrict.setViewAdapter(adapter);


        adapter.setTextSize(14);
        mViewDistrict.setCurrentItem(0);

        mViewDistrict.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                try {
                    // Records the district the user scrolls to as the final pick. It does not
                    // change the city or province wheels.
                    paraMap.put("area", StringUtils.toString(districtList.get(newValue).get("areaID")));
                }catch (Exception e){
                    Toast.makeText(RecommendCustFragment.this.getActivity(),"提示："+e.getMessage().toString(),Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled picker leaves the earlier house and its text as they were.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 10:
                    hid = data.getIntExtra("hid", 0);
                    newhouseid = data.getIntExtra("newhouseid", 0);
                    chooseType = data.getStringExtra("chooseType");
                    housename = data.getStringExtra("housename");
                    // Writes "name | type". The submit handler splits the type back out of this
                    // text at the "|".
                    txtTujianHouse.setText(housename + " | " + chooseType);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending submit request tagged with TAG so its callbacks do not touch the views
        // after the fragment is gone.
        ExitApplication.getHttpRequestQueues().cancelAll(TAG);
    }
}
