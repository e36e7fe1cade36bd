/*
 * Sends form-encoded POST requests. A PostRequest gathers the url, form fields and headers in a
 * chain; enqueue runs execute as a ThreadUtils CPU task. execute catches exceptions and turns each
 * outcome into a single Runnable, which the task's onSuccess runs. That Runnable calls exactly one
 * of the callback's onSuccess, onServerFailure or onNetFailure.
 */
package com.quadania.mobileappsdk.http.httpservice;

import com.netease.htprotect.streams.StreamUtil;
import com.quadania.mobileappsdk.http.RequestParams;
import com.quadania.mobileappsdk.http.httpservice.callback.ZTDefaultAsynCallback;
import com.quadania.mobileappsdk.http.httpservice.response.ZTHttpBaseBean;
import com.quadania.mobileappsdk.utils.ThreadUtils;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** HTTP requests of the SDK: built in a chain, sent off the main thread, answered on it. */
public class ZTHttpService {
    private static final int TIMEOUT_MS = 15000;

    public static PostRequest post() {
        return new PostRequest();
    }

    /** A form POST (application/x-www-form-urlencoded, UTF-8). */
    public static class PostRequest {
        private String url;
        /**
         * A HashMap, so fields are not sent in the order RequestParams kept them, and a key added
         * twice keeps its later value.
         */
        private final Map<String, String> params = new HashMap<>();
        private final Map<String, String> headers = new HashMap<>();

        public PostRequest url(String url) {
            this.url = url;
            return this;
        }

        public PostRequest addParams(RequestParams requestParams) {
            // Copies the entries now; later puts into requestParams do not reach this request.
            params.putAll(requestParams.getParams());
            return this;
        }

        public PostRequest addHeader(Map<String, String> header) {
            headers.putAll(header);
            return this;
        }

        public void enqueue(final ZTDefaultAsynCallback callback) {
            ThreadUtils.executeByCpu(new ThreadUtils.SimpleTask<Runnable>() {
                @Override
                public Runnable doInBackground() {
                    // execute catches every Exception, so the task hands a Runnable to onSuccess
                    // rather than failing.
                    return execute(callback);
                }

                @Override
                public void onSuccess(Runnable answer) {
                    answer.run();
                }
            });
        }

        /** Sends the request and returns the callback call that its outcome calls for. */
        private Runnable execute(final ZTDefaultAsynCallback callback) {
            try {
                StringBuilder form = new StringBuilder();
                for (Map.Entry<String, String> param : params.entrySet()) {
                    if (param.getValue() != null) {
                        // Null values are dropped and each pair is URL-encoded before joining with
                        // '&'; a name "a b" with value "x&y" becomes a+b=x%26y.
                        form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getKey(), "UTF-8"))
                                .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
                    }
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // Set before the caller's headers, so a header named Content-Type replaces it.
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    if (header.getValue() != null) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
                final int status = connection.getResponseCode();
                // Status 400 and above is read from the error stream, anything below from the
                // input stream.
                InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                byte[] bytes = StreamUtil.readBytes(in);
                // No bytes read gives an empty body rather than null.
                final String body = bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
                connection.disconnect();
                // Only 2xx counts as success: 304 / 100 is 3 and 500 / 100 is 5, so both go to
                // onServerFailure with the status and body.
                if (status / 100 != 2) {
                    return () -> callback.onServerFailure(status, body);
                }
                final ZTHttpBaseBean bean = new ZTHttpBaseBean();
                bean.rawResponse = body;
                try {
                    // The body's "code" field, or -1 when it is missing.
                    bean.errorCode = new JSONObject(body).optInt("code", -1);
                } catch (Exception e) {
                    // A body that is not a JSON object also yields -1, but still reaches
                    // onSuccess.
                    bean.errorCode = -1;
                }
                return () -> callback.onSuccess(bean);
            } catch (final Exception e) {
                // Covers a bad URL, connect or read timeouts and I/O errors, including those
                // raised after the status has arrived.
                return () -> callback.onNetFailure(e);
            }
        }
    }
}
