/*
 * Network helpers built on a single lazily created OkHttpClient. They support a blocking fetch and
 * an async fetch. They look up a named config entry in a JSON array, download a file to disk
 * behind a progress dialog that can cancel it, and pull image src values out of a gallery page.
 * The blocking calls must run off the main thread.
 */
package com.jalmeno.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.jalmeno.n3.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebUtil {
    /**
     * Created on first use by either request method and shared after that.
     */
    private static OkHttpClient client;

    /**
     * Settings: where the remote config JSON and the gallery page are fetched from.
     */
    public static String configUrl = "https://api.vendor.example/v1/configs/app_android/config_v1.json";
    public static String galleryUrl = "https://gallery.example/pic_https.htm";

    /**
     * Blocks until the whole body is read, so it cannot run on Android's main thread. Any failure
     * returns an empty string.
     */
    public static String sendOkHttpRequestNow(String address) {
        if (client == null) client = new OkHttpClient();
        try {
            Request request = new Request.Builder().url(address).build();
            Response response = client.newCall(request).execute();
            return response.body().string();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void sendOkHttpRequestAsyn(String address, okhttp3.Callback callback) {
        if (client == null) client = new OkHttpClient();
        Request request = new Request.Builder().url(address).build();
        client.newCall(request).enqueue(callback);
    }


    //链接到服务器，获取JSON文件中对应ForName的配置，存入ConfigMap
    public static boolean getJsonConfig(String ForName, HashMap<String, String> ConfigMap) {
        try {
            String jsonStr = WebUtil.sendOkHttpRequestNow(configUrl);// 返回的JSON字符串
            JSONArray jsonArray = new JSONArray(jsonStr);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.getString("For").equals(ForName)) {
                    ConfigMap.clear();
                    ConfigMap.put("enable", jsonObject.getString("enable"));
                    ConfigMap.put("versionCode", jsonObject.getString("versionCode"));
                    ConfigMap.put("versionName", jsonObject.getString("versionName"));
                    ConfigMap.put("comment", jsonObject.getString("comment"));
                    ConfigMap.put("link", jsonObject.getString("link"));
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ConfigMap.clear();
        return false;
    }

    //从网络上下载，线程延迟操作
    public static void DownloadFile(Context context, String urlString, String filePath, Runnable approve) {
        final ProgressDialog pd = new ProgressDialog(context);
        pd.setIcon(R.mipmap.ic_launcher);
        pd.setTitle(R.string.downloading);
        pd.setMessage("Please Wait...");
        pd.setCancelable(false);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMax(100);
        pd.setProgress(1);
        pd.setIndeterminate(false);
        // The listener does nothing, but pressing a dialog button dismisses the dialog. That ends
        // the read loop and counts as a cancel.
        pd.setButton(ProgressDialog.BUTTON_NEGATIVE, "CANCEL", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        pd.show();
        new Thread(new Runnable() {
            public void run() {
                try {
                    URL url = new URL(urlString);
                    HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
                    // Only the connect step has a timeout. A stalled read is stopped only by a
                    // cancel.
                    urlConn.setConnectTimeout(3000);
                    int fileSize = urlConn.getContentLength();
                    InputStream inStream = urlConn.getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(inStream);
                    //输出的文件流
                    File file = new File(filePath);
                    FileOutputStream ops = new FileOutputStream(file);
                    // 开始读取
                    byte[] b = new byte[1024];
                    int len;
                    int count = 0;
                    while ((len = bis.read(b)) != -1 && pd.isShowing()) {
                        ops.write(b, 0, len);
                        count += len;
                        // Percent of Content-Length, e.g. 512000 of 1024000 bytes gives 50. The
                        // product is a long, so files over 21 MB don't overflow; an unknown length
                        // (-1) leaves the bar as it is.
                        if (fileSize > 0) pd.setProgress((int) ((count * 100L) / fileSize));
                    }
                    // 完毕，关闭所有链接
                    ops.close();
                    bis.close();
                    inStream.close();
                    // approve runs on this download thread, and only when the dialog is still
                    // showing after the copy. A cancel is told on the UI thread.
                    if (pd.isShowing()) {
                        if (approve != null) approve.run();
                    } else new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            Toast.makeText(context, "cancel download", Toast.LENGTH_SHORT).show();
                        }
                    });
                    pd.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception, including a bad URL or an unwritable path, only closes the
                    // dialog. approve is not run.
                    pd.dismiss();
                }
            }
        }).start();
    }

    /**
     * load web images to List
     *
     * @param urls empty List
     */
    public static void GetNetImageList(List<String> urls) {
        Log.d("准备获取网图片");
        WebUtil.sendOkHttpRequestAsyn(galleryUrl, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                urls.clear();
                Log.d("获取图片失败" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String html = response.body().string();
                int point = 0;
                while (point != -1) {
                    // Matches only the exact text <img src=" with a double quote. Ten is that
                    // marker's length, so start points at the first character of the URL.
                    point = html.indexOf("<img src=\"", point);
                    if (point != -1) {
                        int start = point + 10;
                        int end = html.indexOf('"', start);
                        String src = html.substring(start, end);
                        urls.add(src);
                        // Searching again from the closing quote moves past this tag, so each src
                        // is added once.
                        point = end;
                    }
                }
                Log.d("获取网络图片成功");
            }
        });
    }
}
