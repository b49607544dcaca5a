/*
 * Sends one HTTP POST per request call. The body is built and sent on a shared background pool,
 * and the outcome is posted back through a main-looper Handler, so callbacks may touch views. A
 * response body goes to onSuccess, and an IOException goes to onError.
 */
package helpers;

import com.w38s.R;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * POSTs form-encoded params off the main thread and hands the answer to the callback on the main
 * thread.
 */
public class ApiClient {
    public interface Callback {
        void onSuccess(String result);

        void onError(String message);
    }

    /**
     * Static, so every ApiClient shares one pool; a cached pool reuses idle threads and starts new
     * ones when all of them are busy.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;

    public ApiClient(Context context) {
        this.context = context;
    }

    public void request(String url, Map<?, ?> params, Callback callback) {
        executor.execute(() -> {
            try {
                String body = post(url, params);
                mainHandler.post(() -> callback.onSuccess(body));
            } catch (IOException e) {
                // An IOException without a message falls back to the error_server string;
                // otherwise its own message, such as "HTTP 500", reaches the callback.
                String message = e.getMessage() != null ? e.getMessage() : context.getString(R.string.error_server);
                mainHandler.post(() -> callback.onError(message));
            }
        });
    }

    private static String post(String url, Map<?, ?> params) throws IOException {
        StringBuilder form = new StringBuilder();
        // Each pair is URL-encoded in the map's iteration order, e.g. {q: "a b", n: 2} gives
        // "q=a+b&n=2"; an empty map sends an empty body.
        for (Map.Entry<?, ?> param : params.entrySet()) {
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(String.valueOf(param.getKey()), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200, including 201 or 204, is turned into an IOException that
            // carries the code.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
                return body.toString("UTF-8");
            }
        } finally {
            // Runs after success or failure, so the connection is released either way.
            connection.disconnect();
        }
    }
}
