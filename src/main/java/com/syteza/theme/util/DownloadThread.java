/*
 * One worker of a split download. Each thread opens its own RandomAccessFile on the shared target
 * and writes only its own range, so several threads can fill one file in parallel. The finish
 * message is sent on success and on failure alike, and the handler tells the threads apart by
 * their id.
 */
package com.syteza.theme.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads bytes start..end (inclusive) of url with a Range request into targetFile at offset
 * start, then sends the handler HttpHelper.MSG_DOWNLOAD_FILE_FINISH with target_file,
 * download_result and download_thread_id.
 */
public class DownloadThread extends Thread {
    private final String mUrl;
    private final String mTargetFile;
    private final int mThreadId;
    private final int mStart;
    private final int mEnd;
    private final Handler mHandler;

    public DownloadThread(String url, String targetFile, int threadId, int start, int end,
            Handler handler) {
        mUrl = url;
        mTargetFile = targetFile;
        mThreadId = threadId;
        mStart = start;
        mEnd = end;
        mHandler = handler;
    }

    @Override
    public void run() {
        boolean result = false;
        HttpURLConnection conn = null;
        try (RandomAccessFile file = new RandomAccessFile(mTargetFile, "rw")) {
            conn = (HttpURLConnection) new URL(mUrl).openConnection();
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);
            // The Range end is inclusive: start 0 and end 1023 ask for 1024 bytes.
            conn.setRequestProperty("Range", "bytes=" + mStart + "-" + mEnd);
            // Only a 206 response is written. A plain 200 would carry the whole body, which does
            // not belong at offset start.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                file.seek(mStart);
                InputStream is = conn.getInputStream();
                byte[] buffer = new byte[8192];
                // Computed in long, so end minus start plus one cannot overflow int. For example,
                // start 1024 and end 2047 give 1024 bytes.
                long remaining = (long) mEnd - mStart + 1;
                int n;
                while (remaining > 0
                        && (n = is.read(buffer, 0, (int) Math.min(buffer.length, remaining))) != -1) {
                    file.write(buffer, 0, n);
                    remaining -= n;
                }
                is.close();
                // True only when exactly the requested count arrived. An early end of stream
                // leaves remaining above zero.
                result = remaining == 0;
            }
        } catch (IOException e) {
            Log.e("ThemeSettings", "DownloadThread:" + mThreadId + " " + mUrl + " failed! " + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Reached after an IOException too, so the handler always hears back.
        Message msg = mHandler.obtainMessage(HttpHelper.MSG_DOWNLOAD_FILE_FINISH);
        Bundle bundle = new Bundle();
        bundle.putString("target_file", mTargetFile);
        bundle.putBoolean("download_result", result);
        bundle.putInt("download_thread_id", mThreadId);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }
}
