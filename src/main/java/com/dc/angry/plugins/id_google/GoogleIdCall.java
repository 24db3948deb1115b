package com.dc.angry.plugins.id_google;

/**
 * Callback that receives a Google ID string.
 */
interface GoogleIdCall {
    void getGoogleId(String googleId);

}
