/*
 * Collects a broker's name, phone, SMS verification code, area and two photos (an ID card and a
 * business card), then submits them in one POST request. A photo comes back through
 * onActivityResult, where a worker thread decodes a bitmap and writes a thumbnail file. The bitmap
 * then goes through handler to uploadImg, which stores the returned URL in hasUploadPath1 or
 * hasUploadPath2 according to isIdCard. The area picker queries a local area table on a background
 * thread and fills three linked wheels, each of which writes the chosen ID into paraMap. The code
 * button runs a 60-second countdown thread that reports to mHandler, and submit sends only when
 * every field and both URLs are filled.
 */
package com.app.ui.broker;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.app.activity.BaseActivity;
import com.app.api.VolleyInterface;
import com.app.api.VolleyRequest;
import com.app.app.ExitApplication;
import com.app.utils.Db;
import com.app.utils.DialogHelp;
import com.app.utils.FileUtil;
import com.app.utils.ImageUtils;
import com.app.utils.QiniuUpload;
import com.app.utils.StringUtils;
import com.app.utils.UIHelper;
import com.app.view.CustomProgressDialog;
import com.app.view.widget.wheelcity.ArrayWheelAdapter;
import com.app.view.widget.wheelcity.OnWheelChangedListener;
import com.app.view.widget.wheelcity.WheelView;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.ViewHolder;
import com.ymlinyi360.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description: 经纪人认证
 */
public class BrokeAuthenActivity extends BaseActivity {
  /**
   * CROP and CROPH are always passed together as the two size arguments of
   * ImageUtils.loadImgThumbnail, for both camera and gallery images.
   */
  private static final int CROP = 243;
  private static final int CROPH = 153;
  private static final String TAG = "RegisterActivity";
  private static final String FILE_SAVEPATH =
      Environment.getExternalStorageDirectory().getAbsolutePath() + "/uulinyi/Portrait/";
  /**
   * Message codes read by mHandler: CountDowning carries the remaining seconds in arg1, and
   * CountDownCompleted restores the code button.
   */
  public static final int CountDownCompleted = 100;
  public static final int CountDowning = 200;
  private Context context;
  private QiniuUpload upload;//七牛上传对象
  private CustomProgressDialog dg;
  private Uri origUri;
  private File protraitFile;
  /**
   * Bitmap last handed over by the worker thread in onActivityResult; uploadImg shows it in
   * whichever image view isIdCard selects once the upload returns.
   */
  private Bitmap protraitBitmap;
  private String protraitPath;
  private Uri cropUri;
  /**
   * Thumbnail file built in onActivityResult; this file, not the bitmap, is what uploadImg sends.
   */
  private File imgFile;
   //1：身份证，2：名片
  private int isIdCard = 1;
  /*
  * 已上传的URL
  * */
  private String hasUploadPath1 = "";
  /**
   * Both stay empty until an upload callback fills them, and the submit button refuses to send
   * while either is empty.
   */
  private String hasUploadPath2 = "";

  private LinearLayout llNotSubmit,llHasSubmit;
  private TextView txtCity;
  /**
   * Used only for the key "area", the latest area ID chosen on any wheel. Every wheel change and
   * every reload of a lower wheel overwrites it, and confirming "0" removes it.
   */
  private Map<String, Object> paraMap = new HashMap<String, Object>();
  /**
   * Set only by the area dialog's confirm button and sent as the area parameter on submit; it
   * stays empty until an area is confirmed.
   */
  private String selectedAredID = "";

  private EditText txtName,txtPhone,txtVCode;
  private ImageView mimgIdCard,mimgCard,imgCameraIdCard,imgCameraCard;
  private Button btnGetVCode;
  private Button broke_btn_ensure;

  private AsyncTask<String, String, String> task;
  /**
   * Rows behind the city wheel as it is shown now; the city listener indexes it by wheel position,
   * so it must stay in step with the adapter built from citys.
   */
  private List<Map<String, Object>> cityList;
  private WheelView mViewProvince;
  private WheelView mViewCity;
  private WheelView mViewDistrict;
  private View viewWheel;
  private Button btnBack, btnShare, btnClose;
  /**
   * handleCameraPicture sets this before the camera opens, because the camera result carries no
   * path. A gallery pick replaces it.
   */
  private String theLarge;// 原图路径
  private String theThumbnail;// 缩略图路径
  private String[] mProvinceDatas;
  private String[] citys;
  String[] districts;
  List<Map<String, Object>> districtList;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_broke_authen);
    this.context = this;
    // The upload helper and progress dialog are created before initView, whose listeners use them
    // and context.
    this.upload = new QiniuUpload(context);
    this.dg = new CustomProgressDialog(this);
    initHeader();
    initView();
    initDefaultArea();
  }

  private void initHeader() {
    ImageButton btnLeft = (ImageButton) findViewById(R.id.btnLeft);
    btnLeft.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });
    TextView tvTitle = (TextView) findViewById(R.id.tv_title);
    tvTitle.setText(R.string.title_broke);
  }

  /**
   * Binds the form views and wires every listener; llHasSubmit starts hidden so only the entry
   * form shows.
   */
  private void initView() {

    this.llNotSubmit = (LinearLayout) findViewById(R.id.llNotSubmit);
    this.llHasSubmit = (LinearLayout) findViewById(R.id.llHasSubmit);
    this.llHasSubmit.setVisibility(View.GONE);
    this.txtName = (EditText) findViewById(R.id.txtName);
    this.txtPhone = (EditText) findViewById(R.id.txtPhone);
    this.txtVCode = (EditText) findViewById(R.id.txtVCode);
    this.txtCity = (TextView) findViewById(R.id.txtCity);
    this.txtCity.setOnClickListener(cityClickListener);
    this.btnGetVCode = (Button) findViewById(R.id.btnGetVCode);
    this.btnGetVCode.setOnClickListener(getVCodeClickListener);
    this.mimgIdCard = (ImageView) findViewById(R.id.mimgIdCard);
    this.mimgCard = (ImageView) findViewById(R.id.mimgCard);
    this.imgCameraIdCard = (ImageView) findViewById(R.id.imgCameraIdCard);
    this.imgCameraCard = (ImageView) findViewById(R.id.imgCameraCard);

    this.imgCameraIdCard.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Both photo buttons share this chooser, where choice 0 opens the gallery and choice 1 the
        // camera. The tapped button sets isIdCard first, and the result is routed by that value
        // when the image comes back.
        DialogHelp.getSelectDialog(BrokeAuthenActivity.this, getResources().getStringArray(R.array.choose_picture),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                isIdCard = 1;
                if (i == 0) {
                  handleSelectPicture();
                } else if (i == 1) {
                  handleCameraPicture();
                }
              }
            }).show();
      }
    });
    this.imgCameraCard.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        DialogHelp.getSelectDialog(BrokeAuthenActivity.this, getResources().getStringArray(R.array.choose_picture),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                isIdCard = 2;
                if (i == 0) {
                  handleSelectPicture();
                } else if (i == 1) {
                  handleCameraPicture();
                }
              }
            }).show();
      }
    });

    this.broke_btn_ensure = (Button) findViewById(R.id.broke_btn_ensure);
    this.broke_btn_ensure.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Checks run in a fixed order and stop at the first empty field, so only one message shows
        // at a time; the two photo checks come last.
        if (StringUtils.isEmpty(txtName.getText().toString())) {
          UIHelper.toast(context, R.string.hint_name);
        } else if (StringUtils.isEmpty(txtPhone.getText().toString())) {
          UIHelper.toast(context, R.string.hint_phone);
        } else if (StringUtils.isEmpty(txtVCode.getText().toString())) {
          UIHelper.toast(context, R.string.hint_vcode);
        } else if (StringUtils.isEmpty(txtCity.getText().toString())) {
          UIHelper.toast(context, R.string.hint_city);
        } else if (StringUtils.isEmpty(hasUploadPath1)) {
          Toast.makeText(BrokeAuthenActivity.this, "请先上传身份证！", Toast.LENGTH_SHORT).show();
        } else if (StringUtils.isEmpty(hasUploadPath2)) {
          Toast.makeText(BrokeAuthenActivity.this, "请先上传名片！", Toast.LENGTH_SHORT).show();
        } else {
          DialogHelp
              .getConfirmDialog(context, "是否确认提交认证申请？", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  Map<String, String> params = new HashMap<String, String>();
                  params.put("r", "agent/add");
                  params.put("username", txtName.getText().toString().trim());
                  params.put("telephone", txtPhone.getText().toString().trim());
                  params.put("verifycode", txtVCode.getText().toString().trim());
                  params.put("area", selectedAredID);
                  params.put("icardphoto", hasUploadPath1);
                  params.put("bcardphoto", hasUploadPath2);
                  // Disabling the button while the request runs blocks a second submission, and
                  // both callbacks enable it again.
                  dg.startProgressDialog();
                  broke_btn_ensure.setEnabled(false);
                  // Tagged with TAG so that onDestroy can cancel the request.
                  VolleyRequest.RequestPost(BrokeAuthenActivity.this, TAG, null, params,
                      new VolleyInterface(BrokeAuthenActivity.this) {
                        @Override
                        public void onMySuccess(String result) {
                          dg.stopProgressDialog();
                          broke_btn_ensure.setEnabled(true);
                          // On success, the dialog's button closes the screen.
                          DialogHelp.getMessageDialogCan(context,
                              "您的信息已经提交\n请等待系统通知！", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                  finish();
                                }
                              }).create().show();
                        }
                        @Override
                        public void onMyError(VolleyError volleyError) {
                          dg.stopProgressDialog();
                          broke_btn_ensure.setEnabled(true);
                          Toast.makeText(BrokeAuthenActivity.this, volleyError.getMessage().toString(), Toast.LENGTH_SHORT)
                              .show();
                        }
                      });
                }
              }).show();
        }
      }
    });

    this.btnClose = (Button) findViewById(R.id.btnClose);
    this.btnBack = (Button) findViewById(R.id.btnBack);
    this.btnShare = (Button) findViewById(R.id.btnShare);
    this.btnClose.setOnClickListener(backClickListener);
    this.btnBack.setOnClickListener(backClickListener);
    this.btnShare.setOnClickListener(shareClickListener);
  }
  /**
   * Created during construction on the main thread, so it handles messages there. CountDownTask
   * runs on a plain thread and changes the button only through this handler.
   */
  private Handler mHandler = new Handler() {
    public void handleMessage(Message msg) {
      final int currentDownSize = msg.arg1;
      switch (msg.what) {
        case CountDowning:
          // With 59 seconds left, the label reads the get-code text followed by "(59)".
          btnGetVCode.setText(getResources().getString(R.string.getcheckcode) + "(" + currentDownSize + ")");
          break;
        case CountDownCompleted:
          btnGetVCode.setText(R.string.regetcheckcode);
          UIHelper.setBtnState(BrokeAuthenActivity.this, btnGetVCode, true);
          break;
      }
    }
  };
  /**
   * @Description: 获取验证码
   */
  private View.OnClickListener getVCodeClickListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      // Only emptiness is checked here; the phone's format is left to the server.
      if (StringUtils.isEmpty(txtPhone.getText().toString())) {
        Toast.makeText(BrokeAuthenActivity.this, R.string.hint_phone, Toast.LENGTH_SHORT).show();
      } else {
        // 调用短信发送接口
        dg.startProgressDialog();
        Map<String, String> params = new HashMap<String, String>();
        params.put("r", "system/sendverifycode");
        params.put("telephone", txtPhone.getText().toString().trim());
        VolleyRequest.RequestPost(BrokeAuthenActivity.this, TAG, null, params, new VolleyInterface(BrokeAuthenActivity.this) {
          @Override
          public void onMySuccess(String result) {
            dg.stopProgressDialog();
            // The button is disabled and shows 60 before the thread starts, so the first tick, a
            // second later, shows 59.
            UIHelper.setBtnState(BrokeAuthenActivity.this, btnGetVCode, false);
            btnGetVCode.setText(getResources().getString(R.string.getcheckcode) + "(" + 60 + ")");
            new Thread(new CountDownTask()).start();
          }
          @Override
          public void onMyError(VolleyError volleyError) {
            dg.stopProgressDialog();
            UIHelper.setBtnState(BrokeAuthenActivity.this, btnGetVCode, true);
            Toast.makeText(BrokeAuthenActivity.this, volleyError.getMessage().toString(), Toast.LENGTH_SHORT).show();
          }
        });
      }
    }
  };
  /**
   * Each pass sleeps one second, decrements and posts the new value. Starting from 60 it posts 59
   * down to 0, then CountDownCompleted, about 60 seconds in all. An interrupt skips that pass's
   * decrement and message, so the loop simply sleeps again.
   */
  public class CountDownTask implements Runnable {
    // 倒计时的秒数
    private int countDownSize = 60;
    @Override public void run() {
      while (this.countDownSize != 0) {
        try {
          Thread.sleep(1000);
          this.countDownSize -= 1;
          Message message = Message.obtain();
          message.what = CountDowning;
          message.arg1 = this.countDownSize;
          mHandler.sendMessage(message);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      mHandler.sendEmptyMessage(CountDownCompleted);
    }
  }
  /**
   * @Description: 初始化默认地区数据
   */
  private void initDefaultArea() {
    // Starts with no provinces; real data loads only when the city field is tapped.
    this.mProvinceDatas = new String[0];
  }
  /**
   * Gets the province query result on the main thread. 272 carries the row list in obj, while 256
   * means the query threw or returned no rows. The progress dialog stops in either case.
   */
  Handler mAreaHandler = new Handler() {
    public void handleMessage(android.os.Message msg) {
      dg.stopProgressDialog();
      switch (msg.what) {
        case 272:
          List<Map<String, Object>> proList = (List<Map<String, Object>>) msg.obj;
          initProvience(proList);
          break;
        case 256:
          Toast.makeText(context, "本地地区数据加载失败，请给我留下建议！", Toast.LENGTH_SHORT).show();
          break;
      }
    }
  };
  /**
   * @Description: 地区选择对话框
   */
  private View.OnClickListener cityClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // A fresh wheel layout is inflated on every tap, so each dialog gets new wheels with no
      // listeners from an earlier one.
      LayoutInflater inflater = LayoutInflater.from(context);
      viewWheel = inflater.inflate(R.layout.wheel_area, null);
      mViewProvince = (WheelView) viewWheel.findViewById(R.id.id_province);
      mViewCity = (WheelView) viewWheel.findViewById(R.id.id_city);
      mViewDistrict = (WheelView) viewWheel.findViewById(R.id.id_district);

      dg.startProgressDialog();
      new Thread() {
        public void run() {
          Message msg = Message.obtain();
          try {
            // Provinces are the rows with areaID below 100; cities and districts are found by the
            // ID ranges in updateCities and updateDistricts.
            List<Map<String, Object>> proList = Db.select("select * from tbl_area where areaID < 100");
            if (proList != null && proList.size() > 0) {
              msg.what = 272;
              msg.obj = proList;
            } else {
              msg.what = 256;
            }
          } catch (Exception e) {
            msg.what = 256;
          } finally {
            // Sending from finally means the handler always runs, so the progress dialog stops
            // even when the query throws.
            mAreaHandler.sendMessage(msg);
          }
        }
      }.start();
    }
  };
  /**
   * @Description: 填充省份数据
   */
  private void initProvience(final List<Map<String, Object>> proList) {
    if (proList != null && proList.size() > 0) {
      // Needs at least five rows. The fifth row is moved to the top, before the first row.
      Map<String, Object> map = proList.get(4);
      proList.remove(4);
      proList.add(0, map);

      // Wheel labels follow the reordered list, so wheel position i maps to proList row i in the
      // listener below.
      this.mProvinceDatas = new String[proList.size()];
      for (int i = 0; i < proList.size(); i++) {
        mProvinceDatas[i] = StringUtils.toString(proList.get(i).get("areaName"));
      }

      if (mProvinceDatas != null) {
        ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(context, mProvinceDatas);
        adapter.setTextSize(14);
        mViewProvince.setViewAdapter(adapter);
        // Fills the city wheel for the first province right away. This also writes the first
        // city's or district's ID into paraMap if those rows exist.
        updateCities(proList.get(0));
      }
      mViewProvince.addChangingListener(new OnWheelChangedListener() {
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
          try {
            if (proList != null && proList.size() > 0) {
              // The province ID is written first. updateCities then replaces it with the first
              // city's ID, and updateDistricts with the first district's, when those levels have
              // rows. The province's own ID stays only when it has no cities.
              paraMap.put("area", StringUtils.toString(proList.get(newValue).get("areaID")));
              updateCities(proList.get(newValue));
            }
          } catch (Exception ex) {
            // Any exception from the area queries or index lookups ends up here and is shown as a
            // toast instead of escaping the listener.
            Toast.makeText(context, "提示：" + ex.getMessage().toString(), Toast.LENGTH_SHORT).show();
          }
        }
      });

      final ViewHolder holder = new ViewHolder(viewWheel);
      DialogPlus dialog = DialogPlus.newDialog(context).setContentHolder(holder).setFooter(R.layout.footer).setCancelable(true).setGravity(Gravity.BOTTOM)
          .setOnClickListener(new OnClickListener() {
            @Override public void onClick(DialogPlus dialogPlus, View view) {
              if (view.getId() == R.id.footer_close_button) {
                dialogPlus.dismiss();
              } else if (view.getId() == R.id.footer_confirm_button) {
                // If no wheel ever wrote an ID, confirming only closes the dialog and the city
                // text stays as it was.
                if (paraMap.containsKey("area")) {
                  // 地区选择赋值
                  String areaIDTemp = "" + String.valueOf(paraMap.get("area"));
                  if ("0".equals(areaIDTemp)) {
                    paraMap.remove("area");
                    txtCity.setText("请选择所在城市");
                  } else {
                    selectedAredID = paraMap.get("area").toString();
                    // Looks up the name for the stored ID, so the field shows the deepest level
                    // chosen, such as a district name rather than its province.
                    Map<String, Object> areaMap = Db.selectUnique("select areaName from tbl_area where areaID = ?", paraMap.get("area"));
                    txtCity.setText("" + areaMap.get("areaName"));
                  }
                }
                dialogPlus.dismiss();
              }
            }
          }).setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT).create();
      dialog.show();
    }
  }
  /**
   * A province's cities are the rows with an ID strictly between provinceID*100 and
   * (provinceID+1)*100; for province 37 that is 3701 to 3799. A null map or no rows gives an empty
   * wheel. The city wheel is refilled and reset to its first row, then the districts for that row
   * are loaded.
   */
  private void updateCities(Map<String, Object> map) {
    if (map == null) {
      this.citys = new String[0];
    } else {
        // The ID is parsed from its string form, so a non-numeric or missing areaID throws
        // NumberFormatException. Inside the wheel listeners, that exception becomes a toast.
        this.cityList = Db.select("select * from tbl_area where areaID < ? and areaID > ?",
            (Integer.parseInt("" + map.get("areaID")) + 1) * 100, Integer.parseInt("" + map.get("areaID")) * 100);
      if (cityList == null || cityList.size() == 0) {
        this.citys = new String[0];
      } else {
        this.citys = new String[cityList.size()];
        for (int i = 0; i < cityList.size(); i++) {
          this.citys[i] = StringUtils.toString(cityList.get(i).get("areaName"));
        }
        paraMap.put("area", cityList.get(0).get("areaID"));
      }
    }
    ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(context, citys);
    mViewCity.setViewAdapter(adapter);
    adapter.setTextSize(14);
    // Resetting to row 0 keeps the wheel in step with paraMap, which was just set to the first
    // city's ID.
    mViewCity.setCurrentItem(0);
    mViewCity.addChangingListener(new OnWheelChangedListener() {
      public void onChanged(WheelView wheel, int oldValue, int newValue) {
        try {
          if (cityList != null && cityList.size() > 0) {
            paraMap.put("area", cityList.get(newValue).get("areaID"));
            updateDistricts(cityList.get(newValue));
          }
        } catch (Exception ex) {
          Toast.makeText(context, "提示：" + ex.getMessage().toString(), Toast.LENGTH_SHORT).show();
        }
      }
    });
    // citys has entries only when cityList has rows, so get(0) is in range there; otherwise the
    // district wheel is emptied.
    updateDistricts(citys.length > 0 ? cityList.get(0) : null);
  }
  /**
   * Applies the same range rule one level down: for city 3701 it queries IDs strictly between
   * 370100 and 370200. The rows go into districtList, which the district listener indexes by wheel
   * position.
   */
  private void updateDistricts(Map<String, Object> map) {
    if (map == null) {
      this.districts = new String[0];
    } else {
      districtList = Db.select("select * from tbl_area where areaID < ? and areaID > ?",
          (Integer.parseInt("" + map.get("areaID")) + 1) * 100, Integer.parseInt("" + map.get("areaID")) * 100);
      if (districtList == null || districtList.size() == 0) {
        this.districts = new String[0];
      } else {
        districts = new String[districtList.size()];
        for (int i = 0; i < districtList.size(); i++) {
          districts[i] = StringUtils.toString(districtList.get(i).get("areaName"));
        }
        paraMap.put("area", districtList.get(0).get("areaID"));
      }
    }
    ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(context, districts);
    mViewDistrict.setViewAdapter(adapter);
    adapter.setTextSize(14);
    mViewDistrict.setCurrentItem(0);
    mViewDistrict.addChangingListener(new OnWheelChangedListener() {
      public void onChanged(WheelView wheel, int oldValue, int newValue) {
        try {
          // A position with no matching row throws, and the catch turns that into a toast.
          paraMap.put("area", StringUtils.toString(districtList.get(newValue).get("areaID")));
        } catch (Exception ex) {
          Toast.makeText(context, "提示：" + ex.getMessage().toString(), Toast.LENGTH_SHORT).show();
        }
      }
    });
  }
  /**
   * Shared by btnClose and btnBack; both just close the screen.
   */
  private View.OnClickListener backClickListener = new View.OnClickListener() {
    public void onClick(View v) {
      finish();
    }
  };
  private View.OnClickListener shareClickListener = new View.OnClickListener() {
    public void onClick(View v) {
    }
  };

  /**
   * 上传身份证或名片图片
   */
  private void uploadImg() {
    // Runs on the main thread after handler has set protraitBitmap, and sends imgFile. isIdCard is
    // read when the callback runs, not when the upload starts, so it picks the slot that gets the
    // URL and the preview.
    if (protraitBitmap != null) {
      upload.getQiniuToken(imgFile, new QiniuUpload.CallBack() {
        @Override public void execute(String urlPreview) {
          if (isIdCard == 1) {
            hasUploadPath1 = urlPreview;
            mimgIdCard.setImageBitmap(protraitBitmap);
          } else if(isIdCard == 2) {
            hasUploadPath2 = urlPreview;
            mimgCard.setImageBitmap(protraitBitmap);
          }
        }
      });
    } else {
      // Reached when no bitmap has been decoded yet; neither stored URL changes.
      Toast.makeText(context, "上传失败，请重新尝试上传！", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Hands the decoded bitmap from the worker thread in onActivityResult to the main thread, where
   * uploadImg may touch views.
   */
  private final Handler handler = new Handler() {
    @Override public void handleMessage(Message msg) {
      if (msg.what == 1 && msg.obj != null) {
        protraitBitmap = (Bitmap) msg.obj;
        if (isIdCard ==  1) {

        } else if (isIdCard == 2) {

        }
        uploadImg();
      }
    }
  };

  /**
   * Any result other than RESULT_OK, such as a cancelled camera or picker, is ignored, so earlier
   * uploads stay in place. Decoding and thumbnail writing run on a new thread, and only message 1,
   * carrying the bitmap, goes back to the UI.
   */
  @Override public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    if (resultCode == RESULT_OK) {
      new Thread() {
        private String selectedImagePath;
        @Override public void run() {
          Bitmap bitmap = null;
          // Request code 1 is the camera started by handleCameraPicture, whose photo path is
          // already in theLarge; 0 is the picker from handleSelectPicture.
          if (requestCode == 1) {
            bitmap = null;
            // 从拍照的原图生成缩略图
            if (bitmap == null && !StringUtils.isEmpty(theLarge)) {
              bitmap = ImageUtils.loadImgThumbnail(theLarge, CROP, CROPH);
            }
          } else if (requestCode == 0) {
            // A picker result with no data ends the thread without any message, so nothing is
            // uploaded.
            if (data == null) {
              return;
            }
            Uri selectedImageUri = data.getData();
            if (selectedImageUri != null) {
              // Tries to turn the content URI into a file path; selectedImagePath stays null if
              // the URI itself is null or cannot be resolved.
              selectedImagePath = ImageUtils.getImagePath(selectedImageUri, BrokeAuthenActivity.this);
            }
            if (selectedImagePath != null) {
              // A resolvable path becomes the new source. Otherwise the image is read straight
              // from the URI and saved as a file of its own, which becomes the source, so the
              // thumbnail and upload are of this picture and not of an earlier one.
              theLarge = selectedImagePath;
            } else {
              bitmap = ImageUtils.loadPicasaImageFromGalley(selectedImageUri, BrokeAuthenActivity.this);
              theLarge = null;
              if (bitmap != null) {
                File picked = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/uulinyi/Camera/",
                    "linyi_" + System.currentTimeMillis() + ".jpg");
                picked.getParentFile().mkdirs();
                try {
                  FileOutputStream out = new FileOutputStream(picked);
                  // Saved as JPEG at quality 100, and the new file becomes theLarge for the
                  // thumbnail steps below.
                  bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                  out.close();
                  theLarge = picked.getAbsolutePath();
                } catch (IOException e) {
                  // A failed write drops the bitmap, and theLarge is already null, so no thumbnail
                  // is made and nothing is uploaded.
                  bitmap = null;
                }
              }
            }
            if (bitmap == null && !StringUtils.isEmpty(theLarge)) {
              bitmap = ImageUtils.loadImgThumbnail(theLarge, CROP, CROPH);
            }
          }
          // Only a decoded bitmap leads to a thumbnail file and a message to handler.
          if (bitmap != null) {
            String savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/uulinyi/Camera/";
            File savedir = new File(savePath);
            if (!savedir.exists()) {
              savedir.mkdirs();
            }
            // Thumbnails are reused. A source already named thumb_ that sits in the save folder is
            // sent as it is. Otherwise thumb_ plus the source name is used and created only if it
            // does not exist yet; for example, a source linyi_123.jpg gives thumb_linyi_123.jpg in
            // the uulinyi/Camera folder.
            String largeFileName = FileUtil.getFileName(theLarge);
            String largeFilePath = savePath + largeFileName;
            if (largeFileName.startsWith("thumb_") && new File(largeFilePath).exists()) {
              theThumbnail = largeFilePath;
              imgFile = new File(theThumbnail);
            } else {
              String thumbFileName = "thumb_" + largeFileName;
              theThumbnail = savePath + thumbFileName;
              if (new File(theThumbnail).exists()) {
                imgFile = new File(theThumbnail);
              } else {
                try {
                  ImageUtils.createImageThumbnail(context, theLarge, theThumbnail, 800, 100);
                  imgFile = new File(theThumbnail);
                } catch (IOException e) {
                  e.printStackTrace();
                }
              }
            }
            Message msg = new Message();
            msg.what = 1;
            msg.obj = bitmap;
            handler.sendMessage(msg);
          }
        }
      }.start();
    }
  }

  /**
   * Both branches open a chooser with request code 0, which onActivityResult handles. Below API 19
   * it uses ACTION_GET_CONTENT; otherwise it uses ACTION_PICK on external images.
   */
  private void handleSelectPicture() {
    if (Build.VERSION.SDK_INT < 19) {
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_GET_CONTENT);
      intent.setType("image/*");
      this.startActivityForResult(Intent.createChooser(intent, "选择图片"), 0);
    } else {
      Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
      intent.setType("image/*");
      this.startActivityForResult(Intent.createChooser(intent, "选择图片"), 0);
    }
  }

  private void handleCameraPicture() {
    String savePath = "";
    // Needs mounted external storage; otherwise savePath stays empty and a toast shows instead of
    // the camera opening.
    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
      savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/uulinyi/Camera/";
      File savedir = new File(savePath);
      if (!savedir.exists()) {
        savedir.mkdirs();
      }
    }
    if (StringUtils.isEmpty(savePath)) {
      UIHelper.toast(context, "无法保存照片，请检查SD卡是否挂载");
      return;
    } else {
      // The name uses a timestamp to the second, shaped as linyi_ plus yyyyMMddHHmmss plus .jpg,
      // so two shots in the same second share one file name.
      String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
      String fileName = "linyi_" + timeStamp + ".jpg";
      File out = new File(savePath, fileName);
      Uri uri = Uri.fromFile(out);
      // theLarge must be set before the camera starts, because the camera's result intent carries
      // no path; the requestCode 1 branch reads it back.
      this.theLarge = savePath + fileName;
      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
      startActivityForResult(intent, 1);
    }
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    // Drops pending requests tagged TAG (submit and code sending), so their callbacks do not run
    // once the screen is gone.
    ExitApplication.getHttpRequestQueues().cancelAll(TAG);
  }
}
