// Stand-in for the Qiyu (NIM) SDK's status-bar notification settings; the stand-in posts no notification.
package com.qiyukf.nimlib.sdk;

public class StatusBarNotificationConfig {
}
