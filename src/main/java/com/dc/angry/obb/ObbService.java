/*
 * Exposes Google Play expansion (OBB) file checks and downloads as an IObbService. onLoad copies
 * the configured public key into a static field of AngryDownloaderService, and onStart ties the
 * downloader client stub to the host activity's start and stop. downloadObb checks storage access
 * and asks for permissions if needed, then starts the download service and connects a stub. The
 * library then calls back through the IDownloaderClient methods, which pass states and progress to
 * the caller's listeners. The download listener receives 0 on completion, 1 when nothing needs
 * downloading and 2 on failure.
 */
package com.dc.angry.obb;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Messenger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.interfaces.IAndroidLifeCycle;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.IObbService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.base.apt.ano.FindService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.arch.action.Action2;
import com.dc.angry.base.config.ConfigName;
import com.dc.angry.utils.log.Agl;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@ServiceProvider(IObbService.class)
public class ObbService implements IObbService, IDownloaderClient {

    private static final String TAG = "ObbService";

    private static final String PUBLIC_KEY = "public_key";

    /**
     * Filled in through the provider's service findings; supplies the activity, context and
     * lifecycle used by every method here.
     */
    @FindService
    IAndroidService mAndroidService;

    @FindService
    IDeviceService mDeviceService;

    /**
     * Stays null until downloadObbInternal starts a download, and is replaced by a new stub on
     * each later download.
     */
    private IStub mDownloaderClientStub;
    /**
     * Set only once the stub connects, through onServiceConnected.
     */
    private IDownloaderService mRemoteService;

    /**
     * Kept from the latest downloadObb call so the library's later callbacks can reach the caller.
     */
    private Action1<Integer> mDownloadListener;
    private Action2<Long, Long> mProgressListener;

    /**
     * A null config leaves the public key as it was; otherwise the key is copied before any
     * download can start.
     */
    void onLoad(@ConfigName("plugin_obb_google") JSONObject config) {
        if (config != null) {
            AngryDownloaderService.mObbPublicKey = config.getString(PUBLIC_KEY);
        }
    }

    void onStart() {
        // Reconnects the stub each time the host activity starts again, so progress keeps arriving
        // after it returns; the null check skips this before any download exists.
        this.mAndroidService.getLifeCycle().register(IAndroidLifeCycle.Type.OnStart,
                (args) -> {
                    if (this.mDownloaderClientStub != null) {
                        this.mDownloaderClientStub.connect(this.mAndroidService.getContext());
                    }
                });
        // Disconnecting on stop keeps the stub from staying bound while the activity is in the
        // background.
        this.mAndroidService.getLifeCycle().register(IAndroidLifeCycle.Type.OnStop,
                (args) -> {
                    if (this.mDownloaderClientStub != null) {
                        this.mDownloaderClientStub.disconnect(this.mAndroidService.getContext());
                    }
                });
    }

    /**
     * Builds the expected main and patch file names from the installed versionCode, checks both on
     * disk, then picks a result by type. Any other type, or a failed package lookup, gives false;
     * for example, type 2 with only the main file present returns false.
     */
    @Override
    public boolean isObbExist(int type) {
        try {
            PackageManager pm = this.mAndroidService.getActivity().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(this.mAndroidService.getActivity().getPackageName(), 0);
            String mainFileName = Helpers.getExpansionAPKFileName(this.mAndroidService.getContext(), true, pi.versionCode);
            File file = new File(Helpers.generateSaveFileName(this.mAndroidService.getContext(), mainFileName));
            boolean main = file.exists();

            String patchFileName = Helpers.getExpansionAPKFileName(this.mAndroidService.getContext(), false, pi.versionCode);
            file = new File(Helpers.generateSaveFileName(this.mAndroidService.getContext(), patchFileName));
            boolean patch = file.exists();
            // 0: main file, 1: patch file, 2: both
            switch (type) {
                case 0:
                    return main;
                case 1:
                    return patch;
                case 2:
                    return main && patch;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void downloadObb(Action1<Integer> downloadListener, Action2<Long, Long> progressListener) {
        this.mDownloadListener = downloadListener;
        this.mProgressListener = progressListener;
        // With write access the download starts at once. On Android M and later the two storage
        // permissions are requested first, and on older versions without access the listener gets
        // 2 straight away.
        if (Helpers.canWriteOBBFile(this.mAndroidService.getContext())) {
            this.downloadObbInternal();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            this.mDeviceService.requestPermission(permissions, (success) -> {
                if (success) {
                    this.downloadObbInternal();
                } else {
                    this.mDownloadListener.call(2);
                }
            });
        } else {
            this.mDownloadListener.call(2);
        }
    }

    /**
     * Builds a PendingIntent that reopens the current activity with the launch intent's action and
     * categories, so the download service can lead the user back to the same entry point.
     */
    private void downloadObbInternal() {
        try {
            Intent launchIntent = this.mAndroidService.getActivity().getIntent();
            Intent intent = new Intent(this.mAndroidService.getActivity(),
                    this.mAndroidService.getActivity().getClass());
            // NEW_TASK lets the intent be fired from outside an activity, and CLEAR_TOP clears
            // anything above an existing instance instead of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setAction(launchIntent.getAction());
            if (launchIntent.getCategories() != null) {
                for (String category : launchIntent.getCategories()) {
                    intent.addCategory(category);
                }
            }
            // Request code 0 with FLAG_UPDATE_CURRENT updates any earlier pending intent for the
            // same activity instead of creating another.
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(this.mAndroidService.getContext(), 0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

            int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this.mAndroidService.getContext(),
                    pendingIntent, AngryDownloaderService.class);

            // If download has started, connect a client stub to receive download progress
            if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                // The old stub is disconnected first so that only one client stays bound when
                // downloadObb is called again.
                if (this.mDownloaderClientStub != null) {
                    this.mDownloaderClientStub.disconnect(this.mAndroidService.getContext());
                }
                this.mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this,
                        AngryDownloaderService.class);

                this.mDownloaderClientStub.connect(this.mAndroidService.getContext());

            } else {
                // The files are already in place, so 1 is reported and no stub is connected.
                this.mDownloadListener.call(1);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            this.mDownloadListener.call(2);
        }
    }

    // IDownloaderClient begin
    @Override
    public void onServiceConnected(Messenger messenger) {
        // The service needs the stub's messenger to know where to post state and progress; this
        // relies on downloadObbInternal having set the stub before connecting it.
        this.mRemoteService = DownloaderServiceMarshaller.CreateProxy(messenger);
        this.mRemoteService.onClientUpdated(this.mDownloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        // 5: download completed; 15 to 19: download failed
        if (newState == STATE_COMPLETED) {
            if (null != this.mDownloadListener) {
                this.mDownloadListener.call(0);
            }
        } else if (newState >= STATE_FAILED_UNLICENSED && newState <= STATE_FAILED) {
            if (null != this.mDownloadListener) {
                this.mDownloadListener.call(2);
            }
        }

        Agl.d("%s onDownloadStateChanged newState = %d", TAG, newState);
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progressInfo) {
        if (this.mProgressListener != null) {
            // Passes overall progress and overall total, for example 50 and 200 when a quarter is
            // done; the full info is also logged as JSON.
            this.mProgressListener.call(progressInfo.mOverallProgress, progressInfo.mOverallTotal);
        }

        Agl.d("%s onDownloadProgress progressInfo = %s", TAG, JSON.toJSONString(progressInfo));
    }

    // IDownloaderClient end
}
