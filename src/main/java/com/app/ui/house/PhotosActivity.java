/*
 * Collects picture URLs on a grid and hands them back to the caller. onCreate builds the shared
 * urls list from the incoming extra, or from the saved state after recreation. The grid's trailing
 * cell opens a gallery-or-camera chooser, and onActivityResult turns the result into a Uri.
 * prepareAndUpload copies and possibly shrinks that picture on a background thread, then passes
 * the file to upload.getQiniuToken, whose callback appends the returned URL. PhotoAdapter reads
 * urls directly, so every change is followed by refresh. cameraUri must outlive recreation between
 * openCamera and onActivityResult, which is why it is saved alongside the list.
 */
package com.app.ui.house;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.activity.BaseActivity;
import com.app.utils.ImageLoader;
import com.app.utils.QiniuUpload;
import com.app.utils.StringUtils;
import com.ymlinyi360.android.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 房源图片
 * Started for result by PublishHouseActivity and PublishSecondaryActivity with the optional
 * String list extra "photo" (the URLs so far). The user adds pictures from the gallery or the
 * camera, each uploaded through QiniuUpload, and removes them; the screen returns RESULT_OK
 * with the String list extra "urls" (possibly empty) when left by 完成 or back.
 */
public class PhotosActivity extends BaseActivity implements View.OnClickListener {

	/** Request codes, as on the other picture screens: 0 gallery, 1 camera. */
	private static final int PICK_GALLERY = 0;
	private static final int PICK_CAMERA = 1;
	/** Longer side of an uploaded picture; larger ones are scaled down first. */
	private static final int MAX_SIDE = 1280;

	private ImageButton btnBack;
	private Button btnDone;
	private TextView tvCount;
	private GridView gridView;
	private PhotoAdapter adapter;
	private ImageLoader loader;
	private QiniuUpload upload;
	/**
	 * Backs both the grid and the result; grid position i shows urls.get(i), and position
	 * urls.size() is the add cell.
	 */
	private ArrayList<String> urls = new ArrayList<String>();
	/** Where the camera writes the picture it takes. */
	private Uri cameraUri;
	/**
	 * Holds only the most recent copy task; each new pick replaces the reference.
	 */
	private AsyncTask<Uri, String, File> task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photos);
		loader = new ImageLoader(this, null);
		upload = new QiniuUpload(this);
		// A copy, so the caller's list changes only through the result.
		ArrayList<String> photo = getIntent().getStringArrayListExtra("photo");
		// The extra may be absent; entries StringUtils.isEmpty rejects are skipped so no blank
		// cells appear.
		if (photo != null) {
			for (String url : photo) {
				if (!StringUtils.isEmpty(url)) {
					urls.add(url);
				}
			}
		}
		// After recreation the saved list wins over the extra, keeping the uploads and removals
		// made before the restart instead of reverting to the caller's list.
		if (savedInstanceState != null) {
			ArrayList<String> saved = savedInstanceState.getStringArrayList("urls");
			if (saved != null) {
				urls = saved;
			}
			// Restored so a camera result delivered to a recreated activity still knows where the
			// picture was written.
			String camera = savedInstanceState.getString("cameraUri");
			if (camera != null) {
				cameraUri = Uri.parse(camera);
			}
		}
		btnBack = (ImageButton) findViewById(R.id.button_back);
		btnBack.setOnClickListener(this);
		btnDone = (Button) findViewById(R.id.btn_right);
		btnDone.setOnClickListener(this);
		tvCount = (TextView) findViewById(R.id.count);
		gridView = (GridView) findViewById(R.id.grid);
		adapter = new PhotoAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the add cell reacts, since getCount is urls.size() + 1; picture cells are
				// removed through their 删除 label instead.
				if (position == urls.size()) {
					choosePicture();
				}
			}
		});
		refresh();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate under the same key.
		outState.putStringArrayList("urls", urls);
		if (cameraUri != null) {
			outState.putString("cameraUri", cameraUri.toString());
		}
	}

	private void refresh() {
		tvCount.setText("已上传" + urls.size() + "张图片，点击“删除”可移除图片");
		adapter.notifyDataSetChanged();
	}

	private void choosePicture() {
		new AlertDialog.Builder(this).setTitle("添加图片")
				.setItems(getResources().getStringArray(R.array.choose_picture),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// which indexes R.array.choose_picture: 0 opens the gallery, 1 the
								// camera, and any other index does nothing.
								if (which == 0) {
									openGallery();
								} else if (which == 1) {
									openCamera();
								}
							}
						}).show();
	}

	private void openGallery() {
		Intent intent;
		if (Build.VERSION.SDK_INT < 19) {
			intent = new Intent(Intent.ACTION_GET_CONTENT);
		} else {
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		}
		intent.setType("image/*");
		// With no app able to handle the intent, a toast replaces the crash.
		try {
			startActivityForResult(Intent.createChooser(intent, "选择图片"), PICK_GALLERY);
		} catch (Exception e) {
			showToast("无法打开相册");
		}
	}

	private void openCamera() {
		// The name has second precision, so two shots within one second get the same name.
		String name = "linyi_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";
		// A MediaStore entry gives the camera a content URI to write to; without a media
		// provider the picture goes to a file in this app's cache.
		cameraUri = null;
		try {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					values);
		} catch (Exception e) {
			cameraUri = null;
		}
		// Reached when the insert threw or returned null; the cache file then serves as the
		// camera's target.
		if (cameraUri == null) {
			cameraUri = Uri.fromFile(new File(cacheDir(), name));
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With EXTRA_OUTPUT set, many cameras return no data, which is why onActivityResult falls
		// back to cameraUri.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
		try {
			startActivityForResult(intent, PICK_CAMERA);
		} catch (Exception e) {
			showToast("无法打开相机");
		}
	}

	private File cacheDir() {
		// External cache is null when that storage is unavailable, so internal cache is used;
		// mkdirs makes sure the directory exists before files are created in it.
		File dir = getExternalCacheDir();
		if (dir == null) {
			dir = getCacheDir();
		}
		dir.mkdirs();
		return dir;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick returns quietly, without a toast.
		if (resultCode != RESULT_OK) {
			return;
		}
		Uri uri = null;
		if (requestCode == PICK_GALLERY) {
			uri = data == null ? null : data.getData();
		} else if (requestCode == PICK_CAMERA) {
			// Some cameras also return the picture's URI; otherwise it is where we asked it to be.
			uri = data != null && data.getData() != null ? data.getData() : cameraUri;
		}
		if (uri == null) {
			showToast("图像不存在，上传失败！");
			return;
		}
		// Only a non-null Uri gets here, for either request code.
		prepareAndUpload(uri);
	}

	/**
	 * Copies the picture into a cache file (scaled down when larger than MAX_SIDE) off the main
	 * thread, then uploads that file; the URL the upload returns joins the grid.
	 */
	private void prepareAndUpload(Uri uri) {
		task = new AsyncTask<Uri, String, File>() {
			@Override
			protected File doInBackground(Uri... params) {
				// Any failure while copying or scaling becomes null, which onPostExecute reports
				// with the same toast as a missing picture.
				try {
					return toUploadFile(params[0]);
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(File file) {
				super.onPostExecute(file);
				// Also rejects a zero-length copy, e.g. a stream that opened but yielded no bytes.
				if (file == null || !file.isFile() || file.length() == 0) {
					showToast("图像不存在，上传失败！");
					return;
				}
				// The upload starts only once the file is ready; a callback with an empty URL
				// leaves the grid unchanged.
				upload.getQiniuToken(file, new QiniuUpload.CallBack() {
					@Override
					public void execute(String url) {
						if (!StringUtils.isEmpty(url)) {
							urls.add(url);
							refresh();
						}
					}
				});
			}
		};
		task.execute(uri);
	}

	private File toUploadFile(Uri uri) throws Exception {
		// Millisecond stamp shared by the raw copy and its scaled version, keeping each pick's
		// files distinct.
		String stamp = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
		File raw = new File(cacheDir(), "photo_" + stamp + ".jpg");
		// file: URIs, such as the cache fallback for the camera, are read directly; other schemes
		// go through the content resolver, which may return null.
		InputStream in = "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath())
				: getContentResolver().openInputStream(uri);
		if (in == null) {
			return null;
		}
		// The picture is copied first so it can be decoded twice, once for bounds and once for
		// pixels, from a local file.
		OutputStream out = new FileOutputStream(raw);
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
			out.close();
		}
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// Reads only the size. For an undecodable file outWidth and outHeight are -1, so side is
		// at most MAX_SIDE and the raw copy is uploaded unchanged.
		BitmapFactory.decodeFile(raw.getPath(), bounds);
		int side = Math.max(bounds.outWidth, bounds.outHeight);
		if (side <= MAX_SIDE) {
			return raw;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		// Doubles the sample size while the halved side stays at least MAX_SIDE. For side 4000:
		// 4000/2=2000 gives 2, then 4000/4=1000 stops, so the result is about 2000. For side 2560
		// the result is 1280, and for side 1300 the sample stays 1 and the picture is only
		// re-encoded.
		while (side / (options.inSampleSize * 2) >= MAX_SIDE) {
			options.inSampleSize *= 2;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(raw.getPath(), options);
		// If the full decode fails, the unscaled copy is uploaded instead.
		if (bitmap == null) {
			return raw;
		}
		File scaled = new File(cacheDir(), "thumb_photo_" + stamp + ".jpg");
		OutputStream os = new FileOutputStream(scaled);
		try {
			// Always re-encoded as JPEG at quality 85, whatever the source format.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, os);
		} finally {
			os.close();
			bitmap.recycle();
		}
		// The raw copy is removed only after the scaled file is written; on the earlier returns it
		// is itself the upload file.
		raw.delete();
		return scaled;
	}

	private void confirmRemove(final int position) {
		new AlertDialog.Builder(this).setMessage("确定删除这张图片吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// position was captured when the cell was drawn; the check skips the
						// removal if the list has since shrunk below it.
						if (position < urls.size()) {
							urls.remove(position);
							refresh();
						}
					}
				}).setNegativeButton("取消", null).show();
	}

	private void done() {
		Intent data = new Intent();
		// A copy, so the result does not share the activity's live list.
		data.putStringArrayListExtra("urls", new ArrayList<String>(urls));
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back also returns RESULT_OK with the current list, so leaving never discards uploads or
		// removals.
		done();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
		case R.id.btn_right:
			// Both buttons end the screen the same way.
			done();
			break;
		default:
			break;
		}
	}

	/**
	 * Converts dp to pixels for the current density, e.g. 100 at density 2.0 gives 200.
	 */
	private int dp(float value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}

	/**
	 * One cell per URL (the picture with a 删除 label) and a last cell that adds a picture.
	 */
	private class PhotoAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The extra cell is the add cell; with no URLs the grid shows only that cell.
			return urls.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// The add cell has no item.
			return position < urls.size() ? urls.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A fresh cell is built on every call and convertView is never reused, so each refresh
			// rebuilds every cell and asks the loader for every picture again.
			FrameLayout cell = new FrameLayout(PhotosActivity.this);
			cell.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, dp(100)));
			if (position == urls.size()) {
				TextView add = new TextView(PhotosActivity.this);
				add.setText("+\n添加图片");
				add.setGravity(Gravity.CENTER);
				add.setTextColor(0xFF888888);
				add.setBackgroundColor(0xFFE0E0E0);
				cell.addView(add, new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				return cell;
			}
			String url = urls.get(position);
			ImageView iv = new ImageView(PhotosActivity.this);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			iv.setBackgroundColor(0xFFE5E5E5);
			iv.setTag(url);
			cell.addView(iv, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			loader.DisplayImage(url, PhotosActivity.this, iv, 1);
			TextView del = new TextView(PhotosActivity.this);
			del.setText("删除");
			del.setTextColor(0xFFFFFFFF);
			del.setBackgroundColor(0xFFE04040);
			del.setPadding(dp(6), dp(2), dp(6), dp(2));
			del.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Uses the position from this drawing; confirmRemove checks it again before
					// removing.
					confirmRemove(position);
				}
			});
			cell.addView(del, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
					Gravity.TOP | Gravity.RIGHT));
			return cell;
		}
	}
}
