// Stand-in for the maker's HTTP library: sends a request bean's non-null fields as form fields
// (GET: query string, POST: form body), a Map field as the Cookie header, and reads the reply
// {"code":0,"message":"...","data":{...}}. The callback runs on the main thread.
package com.qc.framework.nohttp;

import android.os.Handler;
import android.os.Looper;

import com.qc.framework.http.interfaces.HttpResultInterface;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpClient {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void onGetRequest(String url, Object bean, HttpResultInterface callback) {
        request("GET", url, bean, callback);
    }

    public void onPostRequest(String url, Object bean, HttpResultInterface callback) {
        request("POST", url, bean, callback);
    }

    private void request(final String method, final String url, final Object bean, final HttpResultInterface callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = null;
                try {
                    body = send(method, url, bean);
                } catch (Exception e) {
                    // no connection: body stays null
                }
                final String reply = body;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(reply, callback);
                    }
                });
            }
        }).start();
    }

    private static void deliver(String reply, HttpResultInterface callback) {
        try {
            JSONObject json = new JSONObject(reply);
            if (json.optInt("code", -1) == 0) {
                JSONObject data = json.optJSONObject("data");
                callback.onSuccess(data == null ? "{}" : data.toString());
            } else {
                callback.onFailed(new HttpError(json.optString("message")));
            }
        } catch (Exception e) {
            callback.onFailed(new HttpError("网络连接失败,请稍候再试"));
        }
    }

    private static String send(String method, String url, Object bean) throws Exception {
        StringBuilder form = new StringBuilder();
        StringBuilder cookies = new StringBuilder();
        for (Field field : bean.getClass().getDeclaredFields()) {
            field.setAccessible(true);
            Object value = field.get(bean);
            if (value instanceof Map) {
                for (Map.Entry<?, ?> cookie : ((Map<?, ?>) value).entrySet()) {
                    cookies.append(cookies.length() > 0 ? "; " : "").append(cookie.getKey()).append('=').append(cookie.getValue());
                }
            } else if (value != null) {
                form.append(form.length() > 0 ? "&" : "").append(field.getName()).append('=')
                        .append(URLEncoder.encode(value.toString(), "UTF-8"));
            }
        }
        boolean get = "GET".equals(method);
        HttpURLConnection connection = (HttpURLConnection) new URL(get && form.length() > 0 ? url + "?" + form : url).openConnection();
        connection.setRequestMethod(method);
        if (cookies.length() > 0) {
            connection.setRequestProperty("Cookie", cookies.toString());
        }
        if (!get) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
}
