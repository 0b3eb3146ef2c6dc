/*
 * Keeps track of resumable downloads by URL through a single shared manager, created on first use
 * with MainActivity.mActivity as its context. launchNewDownloadTask starts a ResumableDownloadTask
 * only when no live task exists for that URL, and records it in a map. Pausing, deleting and the
 * finish callbacks remove that entry, so the same URL can be started again later. Each download is
 * stored in one shared folder on external storage, named after the last path segment of its URL,
 * and the size of that file on disk is reported as the length already downloaded.
 */
package com.org.sanguoqy02.Download;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.org.sanguoqy02.MainActivity;

import java.io.File;
import java.util.HashMap;

public class ResumableDownloadManager {
    public static final int DOWNLOAD_STATUS_NOT_STARTED = 0;
    public static final int DOWNLOAD_STATUS_DOWNLOADING = 1;
    public static final int DOWNLOAD_STATUS_PAUSED = 2;
    public static final int DOWNLOAD_STATUS_FINISHED = 3;

    public static abstract class DownloadEventListener {
        public abstract void onFinish(String url, String localPath);

        public abstract void onError(String url, int errorCode);

        public abstract void onStart(String url);

        public abstract void onProgressUpdate(String url, int progress);

        public abstract void onPause(String url);
    }

    private ResumableDownloadManager(Context context) {
        mContext = context;
    }

    private Context mContext;
    public final static String TAG = ResumableDownloadManager.class.getSimpleName();
    private final static String SHARED_PREFERENCE_NAME = TAG;
    private static ResumableDownloadManager sInstance = null;

    /**
     * Holds at most one running task per URL; removing an entry on pause, delete or finish is what
     * allows resume or relaunch to start a new task.
     */
    private HashMap<String, ResumableDownloadTask> mAliveTaskMap = new HashMap<String, ResumableDownloadTask>();

    /**
     * Built lazily on the first call, so MainActivity.mActivity must already be set by then; later
     * calls return the same instance.
     */
    public static ResumableDownloadManager getInstance() {
        if (sInstance == null) {
            sInstance = new ResumableDownloadManager(MainActivity.mActivity);
        }
        return sInstance;
    }

    /*
     启动一个新的下载任务
     @param String url url链接
     @return false 此url已有下载任务在运行
     @return true 已启动新的下载任务
     */
    public boolean launchNewDownloadTask(String url, DownloadEventListener listener) {


        // A URL that already has a live task gets false, and the new listener is ignored.
        if (mAliveTaskMap.get(url) != null) {
            Log.d(TAG, "a task instance is already running. so do nothing and return");
            return false;
        }

        ResumableDownloadTask aliveTask = new ResumableDownloadTask();
        aliveTask.execute(url, listener);
        mAliveTaskMap.put(url, aliveTask);


        return true;
    }

    String getFileNameFromUrl(String url) {

        String[] urls = url.split("/");
        return urls[urls.length - 1];
    }

    /*
     暂停下载任务
      @param url
     @return boolean 暂停成功与否
     */
    public boolean pauseDownloadTask(String url) {

        ResumableDownloadTask task = mAliveTaskMap.get(url);

        if (task != null) {
            // The task is stopped before its entry is dropped, and the partly downloaded file
            // stays on disk.
            task.stop();
            mAliveTaskMap.remove(url);
            return true;
        }
        return false;
    }

    /*
   恢复下载任务
    @param url
   @return boolean 恢复成功与否
   */
    public boolean resumeDownloadTask(String url, DownloadEventListener listener) {

        // Resuming is the same as launching a new task, so it also returns false while a task for
        // the URL is still live.
        return launchNewDownloadTask(url, listener);
    }



    /*
     完成下载任务（由下载任务调用，完成后将任务自动清理）
   @param url
    */
    public void finishDownloadTask(String url) {
        mAliveTaskMap.remove(url);
    }

    protected long queryDownloadedLength(String url) {

        String filename = getFileNameFromUrl(url);

        File file = new File(getDownloadDir() + "/" + filename);
        // Returns 0 when there is no storage folder or no file yet; for example, a 1048576-byte
        // partial file returns 1048576.
        if (getDownloadDir() == null || !file.exists()) {
            return 0l;
        } else {
            return file.length();
        }
    }


    protected void onFileSize(String url, long totalSize) {
    }


    /*
删除下载任务（删除本地文件，清除指定下载任务的内存引用）
  @param url
   @return boolean 删除成功与否
   */
    public boolean deleteDownloadTask(String url) {

        if (mAliveTaskMap.containsKey(url)) {
            // remove hands back the task that was dropped, and that task is then stopped.
            mAliveTaskMap.remove(url).stop();
        }


        String filename = getFileNameFromUrl(url);
        File file = new File(getDownloadDir() + "/" + filename);
        if (getDownloadDir() != null && file.exists()) {

            file.delete();
        }

        // Returns true whether or not a file existed or was deleted.
        return true;
    }


    /*
删除下载目录中的所有文件
*/

    public void DeleteExistApk() {
        String downloadDir = getDownloadDir();
        if (downloadDir == null) {
            return;
        }
        File file = new File(downloadDir);
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            if (files == null) {
                return;
            }
            for (int i = 0; i < files.length; i++) {
                // Only plain files are deleted; subfolders and their contents are left in place.
                if (files[i].isFile()) {
                    files[i].delete();
                }
            }
        }
    }


    /*
     * 由下载任务调用，完成后通知下载管理器，以相应的清理操作
      如果调用方保留了下载实例引用，那么也需要自行清理
    */
    protected void onDownloadTaskFinish(String url) {

        mAliveTaskMap.remove(url);

    }
    public String getDownloadDir() {

        String downloadDir;
        // getExternalFilesDir is used only as a test that storage is available; the folder that is
        // returned is on the shared external storage root instead.
        if (mContext.getExternalFilesDir(null) == null) {
            return null;
        }

        //下载目录位于外部存储根目录下
        downloadDir = Environment.getExternalStorageDirectory()+"/Sanguoqy02/Download/";


        File file = new File(downloadDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        return downloadDir;
    }







}
