package com.valteren.akra;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The welcome work that MainActivity enqueues: when its input holds a posturl, it POSTs the
 * form-encoded postparams there, and succeeds only when the listener accepts them.
 */
public class MyWorker extends Worker {
    private static final String TAG = "MyWorker";

    public MyWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        String posturl = getInputData().getString("posturl");
        // Once notification 1 is recorded, MainActivity sends status=start alone: nothing to post.
        if (posturl == null) {
            return Result.success();
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(posturl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                // postparams goes out as given, in UTF-8, with no encoding added here, so the
                // caller must pass it already form-encoded.
                out.write(getInputData().getString("postparams").getBytes(StandardCharsets.UTF_8));
            }
            // This blocks until the listener answers. An unreachable host throws IOException here
            // or at getOutputStream.
            int code = connection.getResponseCode();
            connection.disconnect();
            Log.d(TAG, "welcome post answered " + code);
            // Any 2xx counts as accepted (for example 204 / 100 = 2). A 404 or 500 gives failure,
            // which WorkManager does not retry.
            return code / 100 == 2 ? Result.success() : Result.failure();
        } catch (IOException e) {
            // MalformedURLException is an IOException too, so a bad posturl also ends as failure.
            Log.e(TAG, "welcome post failed: " + e);
            return Result.failure();
        }
    }
}
