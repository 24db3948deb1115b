/*
 * Tells whether the code runs in the app's main process, whose process name equals the package
 * name. processName uses Application.getProcessName from API 28 on; on older versions it looks up
 * the running process whose pid matches its own.
 */
package com.dc.angry.abstraction.impl.log.operator;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import java.util.List;

public final class LaunchEventDelegate {

    private LaunchEventDelegate() {
    }

    public static boolean isMainProcess(Application app) {
        // When no running process matches, the name is null and the result is false.
        return app.getPackageName().equals(processName(app));
    }

    private static String processName(Application app) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return null;
    }
}
