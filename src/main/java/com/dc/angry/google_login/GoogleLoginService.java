/*
 * Provides Google sign-in as both a social-identity source and a full login flow. onLoad stores
 * the client id from config. onStart registers two lifecycle callbacks: one builds the sign-in
 * client once the activity is created, and one routes sign-in activity results to
 * handleSignInResult. getUidAndToken stores its awaiter in a field and launches the sign-in
 * screen; handleSignInResult later completes that awaiter with a UidAndToken or an error. login
 * wraps this between start and end notifications and hands the identity to the login helper.
 */
package com.dc.angry.google_login;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.interfaces.IAndroidLifeCycle;
import com.dc.angry.api.service.external.ILoginService;
import com.dc.angry.api.service.external.INotifyService;
import com.dc.angry.api.service.helper.ILoginHelper;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.ISocialService;
import com.dc.angry.base.apt.ano.FindService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.apt.ano.ServiceProviders;
import com.dc.angry.base.config.ConfigName;
import com.dc.angry.base.task.IAwait;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.utils.log.Agl;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * Both registrations use the extra key "google", so lookups of either interface under that key
 * reach this class.
 */
@ServiceProviders({
        @ServiceProvider(value = ISocialService.class, extra = "google"),
        @ServiceProvider(value = ILoginService.class, extra = "google")
})
class GoogleLoginService implements ISocialService, ILoginService {

    // Tags the sign-in launch so the activity-result callback acts only on results from this
    // request.
    private static final int RC_SIGN_IN = 1000;

    private GoogleSignInClient mGoogleSignInClient;

    private String            mClientId;

    @FindService
    IAndroidService androidService;

    @FindService
    ILoginHelper mLoginHelper;

    @FindService
    INotifyService mNotifyService;

    // The "id_token" value becomes the client id passed to requestIdToken, so onLoad must run
    // before the OnCreate callback builds the client.
    void onLoad(@ConfigName("google_login_config") JSONObject jsonObject) {
        this.mClientId = jsonObject.getString("id_token");
    }

    // Written by getUidAndToken and completed by handleSignInResult; only the most recent
    // request's awaiter is kept.
    private IAwait<UidAndToken> awaiter;

    void onStart() {
        androidService.getLifeCycle().register(IAndroidLifeCycle.Type.OnCreate, args -> {
            // Built in the OnCreate callback because GoogleSignIn.getClient needs the activity
            // from androidService.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestIdToken(mClientId)
                    .build();

            mGoogleSignInClient = GoogleSignIn.getClient(androidService.getActivity(), gso);
        });

        androidService.getLifeCycle().register(IAndroidLifeCycle.Type.OnActivityResult, args -> {
            // Args hold the request code at index 0 and the result Intent at index 2; success or
            // failure is read from the Intent's task.
            int requestCode = (int) args[0];
            Intent data     = (Intent) args[2];
            if (requestCode == RC_SIGN_IN) {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                handleSignInResult(task);
            }
        });
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in failed, which sends control to the catch
            // block.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            if (account == null) {
                // A missing account gives SOCIAL_ERROR with code 921 rather than a success with
                // null fields.
                awaiter.onError(SocialExFactory.SOCIAL_ERROR.create(921));
            } else {
                String uid = account.getId();
                String idToken =  account.getIdToken();
                awaiter.onSuccess(new UidAndToken("google", uid, idToken));
            }
        } catch (ApiException e) {
            String errorMsg = GoogleSignInStatusCodes.getStatusCodeString(e.getStatusCode());
            Agl.d("GoogleServiceFacade handleSignInResult errorCode=%d, errorMsg = %s", e.getStatusCode(), errorMsg);
            SocialExFactory exFactory;

            // status code 16 means the user cancelled the sign-in
            if (e.getStatusCode() == 16) {
                exFactory = SocialExFactory.SOCIAL_CANCEL;
            } else {
                exFactory = SocialExFactory.SOCIAL_ERROR;
            }

            // The error keeps the ApiException as its cause, plus the numeric status code and its
            // readable name.
            awaiter.onError(exFactory.create(e, e.getStatusCode(), errorMsg));
        }
    }

    @Override
    public ITask<UidAndToken> getUidAndToken() {
        // The hookMap callback only launches sign-in; the task completes later, when
        // handleSignInResult calls onSuccess or onError on the stored awaiter.
        return Tasker.empty().hookMap((empty, awaiter) -> {

            this.awaiter = awaiter;

            // mGoogleSignInClient stays null until the OnCreate callback has run, so this needs
            // the activity to have been created first.
            androidService.getActivity().startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);

        }).toTask();
    }

    @Override
    public ITask<String> login() {
        // The end notification fires only on the success path; any failure in sign-in or
        // socialLogin skips it and goes to doOnErrorForLogin.
        return Tasker.just(() -> {
            mNotifyService.notify("social_login_start", "GOOGLE", null);
            return null;
        }).taskMap(info -> getUidAndToken())
        .taskMap(uidAndToken -> mLoginHelper.socialLogin(uidAndToken))
        .map(loginToken -> {
            mNotifyService.notify("social_login_end", "GOOGLE", null);
            return loginToken;
        }).doOnError(mLoginHelper::doOnErrorForLogin)
        .toTask();
    }

}
