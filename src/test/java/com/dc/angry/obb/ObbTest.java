/*
 * Tests IObbService for expansion files named kind.versionCode.packageName.obb under
 * Android/obb/<package> on external storage. isObbExist takes a numeric type. downloadObb reports
 * (done, total) progress pairs and then one result code into results: 0 after a finished download,
 * 1 when the file is already present, and 2 on failure or refused permission. The download tests
 * create AngryDownloaderService themselves and register its binder, because Robolectric only
 * records started services and does not run them. Each of these tests places a source file under
 * filesDir/obb_source, and the saved file must come out with its size.
 */
package com.dc.angry.obb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.IObbService;
import com.talvilin.gok.SDKInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ObbTest {
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private SDKInterface activity;
    private Application app;
    private IObbService obb;
    private final List<Integer> results = new ArrayList<>();
    private final List<long[]> progress = new ArrayList<>();

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(SDKInterface.class).setup().get();
        app = RuntimeEnvironment.getApplication();
        obb = ServiceFinderProxy.findService(IObbService.class);
    }

    /**
     * The offset shifts the installed versionCode, so an offset of 1 names a file for a version
     * that is not installed.
     */
    private File obbFile(File dir, String kind, int versionOffset) throws Exception {
        int versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode + versionOffset;
        return new File(dir, kind + "." + versionCode + "." + app.getPackageName() + ".obb");
    }

    private File saved(String kind, int versionOffset) throws Exception {
        return obbFile(new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName()), kind, versionOffset);
    }

    /**
     * Writes size zero bytes and creates missing parent directories. One test uses it to put a
     * plain file where the obb directory belongs.
     */
    private static void write(File file, int size) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }

    private void download() {
        obb.downloadObb(results::add, (done, total) -> progress.add(new long[]{done, total}));
    }

    @Test
    public void obbExistsByKindForTheInstalledVersion() throws Exception {
        write(saved("main", 1), 10);
        write(saved("patch", 0), 10);
        // Type 0 means main, 1 means patch and 2 means both; any other type, such as 3, is false.
        // A main file for the wrong version counts as absent.
        assertFalse(obb.isObbExist(0));
        assertTrue(obb.isObbExist(1));
        assertFalse(obb.isObbExist(2));
        write(saved("main", 0), 10);
        assertTrue(obb.isObbExist(0));
        assertTrue(obb.isObbExist(2));
        assertFalse(obb.isObbExist(3));
    }

    @Test
    public void downloadReportsProgressThenDoneThenNoDownloadNeeded() throws Exception {
        shadowOf(app).grantPermissions(READ, WRITE);
        int size = 200 * 1024;
        write(obbFile(new File(app.getFilesDir(), "obb_source"), "main", 0), size);
        // create() only runs onCreate. Its binder is registered so that the bind made by
        // downloadObb reaches this instance.
        ServiceController<AngryDownloaderService> service = Robolectric.buildService(AngryDownloaderService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AngryDownloaderService.class), service.get().onBind(null));

        download();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AngryDownloaderService.class.getName(), started.getComponent().getClassName());
        // Idling first delivers the service connection before startCommand runs the download.
        shadowOf(Looper.getMainLooper()).idle();
        service.withIntent(started).startCommand(0, 1);
        // Polls for up to 10 s while the download runs, idling the main looper so callbacks posted
        // to it reach results.
        for (long end = System.currentTimeMillis() + 10_000; results.isEmpty() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertEquals(List.of(0), results);
        assertTrue(progress.size() > 1);
        // The last progress pair reports done and total both equal to the 200 KiB size.
        assertArrayEquals(new long[]{size, size}, progress.get(progress.size() - 1));
        assertEquals(size, saved("main", 0).length());

        // The saved file now exists, so a second call reports 1 at once without starting the
        // service.
        download();
        assertEquals(List.of(0, 1), results);
    }

    @Test
    public void failedDownloadReportsTwo() throws Exception {
        shadowOf(app).grantPermissions(READ, WRITE);
        write(obbFile(new File(app.getFilesDir(), "obb_source"), "main", 0), 1024);
        // A regular file occupies the obb directory's path, so saving the download cannot succeed
        // and the result is 2.
        write(saved("main", 0).getParentFile(), 1);
        ServiceController<AngryDownloaderService> service = Robolectric.buildService(AngryDownloaderService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AngryDownloaderService.class), service.get().onBind(null));

        download();
        shadowOf(Looper.getMainLooper()).idle();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        for (long end = System.currentTimeMillis() + 10_000; results.isEmpty() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(List.of(2), results);
    }

    @Test
    public void refusedStoragePermissionReportsTwo() {
        // With no storage permissions granted, downloadObb first requests READ and WRITE together.
        download();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{READ, WRITE}, request.requestedPermissions);
        // Denying both reports 2 straight away and starts no service.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(List.of(2), results);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
