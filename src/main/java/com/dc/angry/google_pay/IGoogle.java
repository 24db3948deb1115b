/*
 * A service contract at path "google" that extends IGooglePlay with setup from a public key and
 * activity-result handling.
 */
package com.dc.angry.google_pay;

import android.content.Context;
import android.content.Intent;

import com.dc.angry.base.apt.ano.ServiceDefine;

@ServiceDefine(path = "google")
public interface IGoogle extends IGooglePlay {
    void init(Context context, String publicKey);

    boolean handleActivityResult(int requestCode, int resultCode, Intent data);
}
