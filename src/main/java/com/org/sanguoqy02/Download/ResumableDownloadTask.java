/*
 * Downloads one URL on a background thread into the manager's download directory, resuming from
 * the length the manager reports as already downloaded. doInBackground takes the URL and a
 * listener, and download() sends a ranged HTTP request and writes the body from that offset,
 * publishing whole-percent progress. onPostExecute then hands the result to the listener on the
 * main thread. stop() sets a volatile flag that download() checks before opening the file and
 * after each read, ending with the paused status.
 */
package com.org.sanguoqy02.Download;

import static com.org.sanguoqy02.Download.ResumableDownloadManager.*;

import android.os.AsyncTask;
import android.util.Log;

import java.io.*;
import java.net.*;

// Results: FINISHED or PAUSED, else the HTTP status, or -1 on an I/O error
public class ResumableDownloadTask extends AsyncTask<Object, Integer, Integer> {
    private final ResumableDownloadManager mManager = getInstance();
    /**
     * Volatile so that a stop() call from another thread is seen by the loop running on the
     * background thread.
     */
    private volatile boolean mStopped;
    private String mUrl;
    private String mLocalPath;
    private DownloadEventListener mListener;

    public void stop() {
        mStopped = true;
    }

    @Override
    protected Integer doInBackground(Object... params) {
        // The params must hold the URL string and then the listener, in that order; any other
        // types fail with ClassCastException.
        mUrl = (String) params[0];
        mListener = (DownloadEventListener) params[1];
        // Unlike the other listener callbacks, onStart runs on the background thread.
        mListener.onStart(mUrl);
        try {
            return download();
        } catch (IOException e) {
            Log.d(TAG, "download failed: " + e);
            // -1 cannot collide with an HTTP status, so it marks an I/O failure.
            return -1;
        }
    }

    private int download() throws IOException {
        String downloadDir = mManager.getDownloadDir();
        if (downloadDir == null) {
            throw new IOException("no download dir");
        }
        mLocalPath = downloadDir + "/" + mManager.getFileNameFromUrl(mUrl);
        long offset = mManager.queryDownloadedLength(mUrl);
        HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
        // The header is sent only when bytes already exist, so a fresh download asks for the whole
        // file.
        if (offset > 0) {
            connection.setRequestProperty("Range", "bytes=" + offset + "-");
        }
        int code = connection.getResponseCode();
        if (code == HttpURLConnection.HTTP_OK) {
            // the range was ignored: rewrite from byte 0
            offset = 0;
        } else if (code != HttpURLConnection.HTTP_PARTIAL) {
            return code;
        }
        // For a 206 reply the content length counts only the remaining bytes, so the offset is
        // added back: 150000 already held plus 150000 sent gives 300000.
        long totalSize = offset + connection.getContentLengthLong();
        mManager.onFileSize(mUrl, totalSize);
        // A stop seen here returns before the file is opened, so the bytes on disk stay untouched.
        if (mStopped) {
            return DOWNLOAD_STATUS_PAUSED;
        }

        try (InputStream in = connection.getInputStream();
             RandomAccessFile file = new RandomAccessFile(mLocalPath, "rw")) {
            // Truncating at the offset drops any stale tail, so after a 200 reply a longer old
            // file is emptied before it is rewritten.
            file.setLength(offset);
            file.seek(offset);
            byte[] buffer = new byte[8192];
            int percent = -1, read;
            while ((read = in.read(buffer)) != -1) {
                if (mStopped) {
                    // Returning here closes both resources, and the bytes written so far stay on
                    // disk for a later resume.
                    return DOWNLOAD_STATUS_PAUSED;
                }
                file.write(buffer, 0, read);
                offset += read;
                // For example, 150000 of 300000 bytes gives 50; publishing only on a change caps
                // the updates at about 101.
                int done = (int) (offset * 100 / totalSize);
                if (done != percent) {
                    publishProgress(percent = done);
                }
            }
        }
        return DOWNLOAD_STATUS_FINISHED;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        mListener.onProgressUpdate(mUrl, values[0]);
    }

    @Override
    protected void onPostExecute(Integer result) {
        // A paused result skips onDownloadTaskFinish.
        if (result == DOWNLOAD_STATUS_PAUSED) {
            // pause has already removed the entry, and a resumed task may hold it by now
            mListener.onPause(mUrl);
            return;
        }
        mManager.onDownloadTaskFinish(mUrl);
        if (result == DOWNLOAD_STATUS_FINISHED) {
            mListener.onFinish(mUrl, mLocalPath);
        } else {
            mListener.onError(mUrl, result);
        }
    }
}
