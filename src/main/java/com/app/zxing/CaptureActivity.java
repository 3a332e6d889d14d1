package com.app.zxing;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.app.activity.BaseActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.ymlinyi360.android.R;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import camera.StubCamera;

/**
 * 扫一扫
 * Takes a picture with the camera (the stand-in camera.StubCamera), decodes a QR code in it with
 * zxing and returns its text as the String extra "results" with RESULT_OK (HomeFragment starts
 * this screen for result). It scans once when opened; when no code is found it says so and stays,
 * and 重新扫描 takes a new picture.
 */
public class CaptureActivity extends BaseActivity implements View.OnClickListener {

	private ImageButton btnBack;
	private ImageView ivPreview;
	private Button btnScan;
	private AsyncTask<String, String, Scan> task;
	private boolean scannedOnce;

	/** What one scan gave: the picture (null if none was taken) and the decoded text. */
	static class Scan {
		Bitmap picture;
		String text;
		String error;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		btnBack = (ImageButton) findViewById(R.id.button_back);
		btnBack.setOnClickListener(this);
		ivPreview = (ImageView) findViewById(R.id.preview);
		btnScan = (Button) findViewById(R.id.scan);
		btnScan.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!scannedOnce) {
			scannedOnce = true;
			scan();
		}
	}

	private void scan() {
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			return;
		}
		btnScan.setEnabled(false);
		task = new AsyncTask<String, String, Scan>() {
			@Override
			protected Scan doInBackground(String... params) {
				Scan scan = new Scan();
				StubCamera camera = StubCamera.open();
				if (camera == null) {
					scan.error = "无法打开相机";
					return scan;
				}
				try {
					StubCamera.Picture picture = camera.takePicture();
					scan.picture = Bitmap.createBitmap(picture.pixels, picture.width,
							picture.height, Bitmap.Config.ARGB_8888);
					scan.text = decode(picture.width, picture.height, picture.pixels);
				} catch (Exception e) {
					scan.error = "无法打开相机";
				} finally {
					camera.release();
				}
				return scan;
			}

			@Override
			protected void onPostExecute(Scan scan) {
				super.onPostExecute(scan);
				btnScan.setEnabled(true);
				if (scan.picture != null) {
					ivPreview.setImageBitmap(scan.picture);
				}
				if (scan.text != null) {
					Intent data = new Intent();
					data.putExtra("results", scan.text);
					setResult(RESULT_OK, data);
					finish();
				} else if (scan.error != null) {
					Toast.makeText(CaptureActivity.this, scan.error, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(CaptureActivity.this, "未识别到二维码，请重新扫描",
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		task.execute("");
	}

	/**
	 * Decodes a QR code from ARGB pixels; null when there is none. The hybrid binarizer is tried
	 * first, then the global histogram one, which copes better with small, sharp codes.
	 */
	static String decode(int width, int height, int[] pixels) {
		LuminanceSource source = new RGBLuminanceSource(width, height, pixels);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		MultiFormatReader reader = new MultiFormatReader();
		reader.setHints(hints);
		BinaryBitmap[] bitmaps = { new BinaryBitmap(new HybridBinarizer(source)),
				new BinaryBitmap(new GlobalHistogramBinarizer(source)) };
		for (BinaryBitmap bitmap : bitmaps) {
			try {
				Result result = reader.decodeWithState(bitmap);
				return result.getText();
			} catch (NotFoundException e) {
				// try the next binarizer
			} finally {
				reader.reset();
			}
		}
		return null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.scan:
			scan();
			break;
		default:
			break;
		}
	}
}
