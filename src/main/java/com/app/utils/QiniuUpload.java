/*
 * Uploads a local image in two background steps and hands the resulting URL to a CallBack. The
 * first task sends the file's MD5 and size to the server. If the server already holds the file,
 * its preview URL goes straight to the callback; otherwise the returned upload token drives a
 * second task that posts the decoded bitmap to the upload host. Both tasks share the progress
 * dialog, the task field and mCallBack, and network or server errors surface as toasts.
 */
package com.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.app.constant.Constant;
import com.app.view.CustomProgressDialog;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QiniuUpload {

    private CustomProgressDialog progressDialog;
    CallBack mCallBack;
    private AsyncTask<String, String, Map<String, Object>> task;
    private String urlPreview;
    private Context context;

    public QiniuUpload(Context context) {
        this.context = context;
        progressDialog = new CustomProgressDialog(context);
    }

    /**
     * Must be called on the UI thread, as AsyncTask requires. onPostExecute reads the mCallBack
     * field rather than this parameter, so a second call before the first finishes makes both
     * report to the newer callback.
     */
    public void getQiniuToken(final File file, final CallBack callBack) {
        mCallBack = callBack;

        task = new AsyncTask<String, String, Map<String, Object>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog.startProgressDialog();
            }

            @Override
            protected Map<String, Object> doInBackground(String... params) {
                List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("r", "system/getuploadtokenforqiniu");
                // getFileMD5 returns null for a path that is not a regular file or cannot be read,
                // and that null goes into the request as is.
                map.put("md5", getFileMD5(file));
                map.put("filesize", file.length());
                map.put("filetype", "jpg");

                list.add(map);
                Map<String, Object> result = JsonUtils.getMapForUrl(
                        Constant.BASEURL, list, 2);
                return result;
            }

            @Override
            protected void onPostExecute(Map<String, Object> result) {
                super.onPostExecute(result);
                progressDialog.stopProgressDialog();
                if (result == null) {
                    Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
                } else {
                    // Appending "" turns the value into text, so a numeric 0 and the string "0"
                    // both match. A missing code becomes "null" and falls through to the error
                    // toast.
                    if ("0".equals(result.get("errorCode") + "")) {
                        final Map<String, Object> data = (Map<String, Object>) result.get("results");
                        // When the server already holds a file with this MD5, its preview URL is
                        // reused and no upload happens.
                        if ("true".equals(data.get("isFileExistInQiniu") + "")) {
                            Log.e("data", data.get("isFileExistInQiniu") + "");
                            urlPreview = data.get("urlPreview") + "";
                            mCallBack.execute(urlPreview);
                        } else {
                            doUploading(data);
                        }
                    } else {
                        Toast.makeText(context, result.get("errorStr") + "", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            private void doUploading(final Map<String, Object> data) {
                task = new AsyncTask<String, String, Map<String, Object>>() {

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        progressDialog.startProgressDialog();
                    }

                    @Override
                    protected Map<String, Object> doInBackground(String... arg0) {
                        Map<String, String> paraMap = new HashMap<String, String>();
                        // The upload token from the first response is the only form field; a
                        // missing token is sent as the text "null".
                        paraMap.put("token", "" + data.get("uploadToken"));

                        Bitmap bitmap = BitmapUtil.getLoacalBitmap(file.getPath());

                        Map<String, Object> jsonData = UpData.upPicAndTextForPost("http://upload.qiniu.com",
                                paraMap, bitmap);
                        return jsonData;
                    }

                    @Override
                    protected void onPostExecute(Map<String, Object> result) {
                        super.onPostExecute(result);
                        Log.e("result", "" + result);

                        progressDialog.stopProgressDialog();
                        if (result == null) {
                            Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
                        } else {
                            // Only a response carrying a hash counts as success; without one the
                            // dialog closes and neither a toast nor the callback follows.
                            if (result.get("hash") != null) {
                                // The upload path reports urlDownload, whereas the existing-file
                                // path above reports urlPreview.
                                urlPreview = result.get("urlDownload") + "";
                                mCallBack.execute(urlPreview);
                            }
                        }
                    }

                };
                task.execute("");
            }

        };
        task.execute("");
    }

    /**
     * 获取文件MD5值
     */
    public static String getFileMD5(File file) {
        if (!file.isFile()) {
            return null;
        }
        MessageDigest digest = null;
        FileInputStream in = null;
        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            // Reads in 1024-byte chunks until read returns -1, passing each chunk's actual length
            // so that a short final read adds no stale bytes.
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // Signum 1 keeps the digest positive. The hex text carries no leading zeros, so it can be
        // shorter than 32 characters.
        BigInteger bi = new BigInteger(1, digest.digest());
        return bi.toString(16);
    }

    /**
     * Receives the final file URL on the UI thread, from onPostExecute.
     */
    public interface CallBack {
        void execute(String url);
    }

}
