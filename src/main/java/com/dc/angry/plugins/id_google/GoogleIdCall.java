package com.dc.angry.plugins.id_google;

/**
 * Callback that receives a Google ID string. It is visible only within this package.
 */
interface GoogleIdCall {
    void getGoogleId(String googleId);

}
