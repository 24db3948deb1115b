/*
 * Feeds the expansion-file downloader with a licensing public key, a salt and the alarm receiver
 * class name. The key comes from the static mObbPublicKey, so it must be assigned before the
 * downloader asks for it.
 */
package com.dc.angry.obb;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class AngryDownloaderService extends DownloaderService {
    /**
     * Null until some caller assigns it; getPublicKey returns whatever it holds at call time.
     */
    public static String mObbPublicKey;

    private static final byte[] SALT = new byte[]{1, 42, -12, -1, 54, 98, -100, -12, 43, 2, -8, -4, 9, 5, -106, -107, -33, 45, -1, 84};

    @Override
    public String getPublicKey() {
        return mObbPublicKey;
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        return AngryAlarmReceiver.class.getName();
    }
}
