// Stand-in for the maker's download library: downloads a URL over okhttp into savePath/fileName,
// through a ".tmp" file, reporting progress per chunk; a handle cancels it.
package com.dc.ee.okdownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkDownloader {

    public interface OnDownloadListener {
        void onDownloadSuccess(String path);

        void onDownloading(long progress, long total);

        void onDownloadFailed(DownloadEx downloadEx);
    }

    public static class DownloadEx extends Exception {

        public enum FailedReason {DOWNLOAD_CANCELLED, NETWORK_ERROR, IO_ERROR}

        private final FailedReason mReason;

        public DownloadEx(FailedReason reason, String message, Throwable cause) {
            super(message, cause);
            mReason = reason;
        }

        public FailedReason getReason() {
            return mReason;
        }

        @Override
        public String toString() {
            return "DownloadEx{" + mReason + ": " + getMessage() + "}";
        }
    }

    public static class DownloadTask {
        private volatile boolean mCancelled;
        private volatile Call mCall;

        public void cancel() {
            mCancelled = true;
            Call call = mCall;
            if (call != null) {
                call.cancel();
            }
        }
    }

    private static final OkDownloader sInstance = new OkDownloader();

    private final OkHttpClient mClient = new OkHttpClient();

    public static OkDownloader get() {
        return sInstance;
    }

    public DownloadTask download(String savePath, String fileName, String url, int bufferSize, OnDownloadListener listener) {
        DownloadTask task = new DownloadTask();
        Request request;
        try {
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            listener.onDownloadFailed(new DownloadEx(DownloadEx.FailedReason.NETWORK_ERROR, "bad url: " + url, e));
            return task;
        }
        task.mCall = mClient.newCall(request);
        task.mCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onDownloadFailed(failure(task, DownloadEx.FailedReason.NETWORK_ERROR, e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    listener.onDownloadSuccess(save(task, r, new File(savePath), fileName, bufferSize, listener));
                } catch (DownloadEx e) {
                    listener.onDownloadFailed(e);
                }
            }
        });
        return task;
    }

    private static String save(DownloadTask task, Response response, File dir, String fileName, int bufferSize,
                               OnDownloadListener listener) throws DownloadEx {
        ResponseBody body = response.body();
        if (!response.isSuccessful() || body == null) {
            throw new DownloadEx(DownloadEx.FailedReason.NETWORK_ERROR, "HTTP " + response.code(), null);
        }
        File target = new File(dir, fileName);
        File tmp = new File(dir, fileName + ".tmp");
        long total = body.contentLength();
        long done = 0;
        byte[] buffer = new byte[bufferSize];
        try (InputStream in = body.byteStream(); OutputStream out = open(dir, tmp)) {
            while (true) {
                int n;
                try {
                    n = in.read(buffer);
                } catch (IOException e) {
                    throw failure(task, DownloadEx.FailedReason.NETWORK_ERROR, e);
                }
                if (n < 0) {
                    break;
                }
                if (task.mCancelled) {
                    throw failure(task, DownloadEx.FailedReason.DOWNLOAD_CANCELLED, null);
                }
                out.write(buffer, 0, n);
                done += n;
                listener.onDownloading(done, total);
            }
        } catch (IOException e) {
            tmp.delete();
            throw new DownloadEx(DownloadEx.FailedReason.IO_ERROR, e.toString(), e);
        } catch (DownloadEx e) {
            tmp.delete();
            throw e;
        }
        if (target.exists() && !target.delete() || !tmp.renameTo(target)) {
            tmp.delete();
            throw new DownloadEx(DownloadEx.FailedReason.IO_ERROR, "cannot move download to " + target, null);
        }
        return target.getPath();
    }

    private static OutputStream open(File dir, File file) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        return new FileOutputStream(file);
    }

    private static DownloadEx failure(DownloadTask task, DownloadEx.FailedReason reason, IOException e) {
        if (task.mCancelled) {
            return new DownloadEx(DownloadEx.FailedReason.DOWNLOAD_CANCELLED, "download cancelled", e);
        }
        return new DownloadEx(reason, e == null ? reason.name() : e.toString(), e);
    }
}
