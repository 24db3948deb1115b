// Stand-in for the Facebook share dialog: show() starts the Facebook share screen for a result
// under the registered request code; the next activity result for that code ends it. RESULT_OK
// posts it (success with a new post id), RESULT_CANCELED cancels, an extra "error" fails with that
// message. A photo without a bitmap fails at once, as the SDK's content check does.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

import java.util.UUID;

public class ShareDialog {

    public static final String EXTRA_ERROR = "error";

    private final Activity mActivity;
    private FacebookCallback<Sharer.Result> mCallback;
    private int mRequestCode;
    private volatile ShareContent mPending;

    public ShareDialog(Activity activity) {
        mActivity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback, int requestCode) {
        mCallback = callback;
        mRequestCode = requestCode;
        callbackManager.registerCallback(requestCode, this::onActivityResult);
    }

    public void show(ShareContent content) {
        if (content instanceof SharePhotoContent) {
            for (SharePhoto photo : ((SharePhotoContent) content).getPhotos()) {
                if (photo.getBitmap() == null) {
                    mCallback.onError(new FacebookException("Cannot share a photo without a bitmap or Uri set"));
                    return;
                }
            }
        }
        mPending = content;
        mActivity.startActivityForResult(new Intent().setClassName(mActivity, LoginManager.FACEBOOK_ACTIVITY), mRequestCode);
    }

    private boolean onActivityResult(int resultCode, Intent data) {
        if (mPending == null) {
            return false;
        }
        mPending = null;
        if (data != null && data.hasExtra(EXTRA_ERROR)) {
            mCallback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
        } else if (resultCode == Activity.RESULT_OK) {
            mCallback.onSuccess(new Sharer.Result(UUID.randomUUID().toString()));
        } else {
            mCallback.onCancel();
        }
        return true;
    }
}
