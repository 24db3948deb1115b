/*
 * Asks the Play In-App Review library to show its review dialog. onServiceStart waits for the
 * Android lifecycle's onCreate event and builds the ReviewManager from the current activity.
 * review() then fetches a ReviewInfo through requestReviewInfo and launches the flow with it.
 * review must therefore run only after that event has set reviewManager. Both steps wrap
 * callback-style Play tasks in Tasker chains that finish through the await callback.
 */
package com.dc.angry.plugin_review_google;

import com.dc.angry.api.service.IServiceLifecycle;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

@ServiceProvider(IReviewService.class)
public class GoogleReviewService implements IReviewService, IServiceLifecycle<Object> {

    public IAndroidService androidService;

    public ReviewManager reviewManager;

    @Override
    public void onServiceLoad(Object config) {
    }

    @Override
    public void onServiceUnload() {

    }

    @Override
    public void onServiceStart() {
        androidService
                .getLifeCycle()
                .getOnCreate()
                .subscribe(bundle -> reviewManager = ReviewManagerFactory.create(androidService.getActivity()));
    }

    @Override
    public ITask<Boolean> review() {
        return Tasker.from(requestReviewInfo())
                .hookMap((reviewInfo, await) -> {
                    // The Boolean is the launch task's isSuccessful, so a failed launch yields
                    // false rather than an error; a failure while fetching ReviewInfo reaches the
                    // caller as an error instead.
                    reviewManager.launchReviewFlow(androidService.getActivity(), reviewInfo)
                            .addOnCompleteListener(task -> await.onSuccess(task.isSuccessful()));
                }).toTask();
    }

    public final ITask<ReviewInfo> requestReviewInfo() {
        // requestReviewFlow is called eagerly, as soon as requestReviewInfo is invoked; its Play
        // task is then only watched inside hookMap.
        return Tasker.just(reviewManager.requestReviewFlow())
                .hookMap((task, await) -> {
                    task.addOnCompleteListener(request -> {
                        if (request.isSuccessful()) {
                            await.onSuccess(request.getResult());
                        } else {
                            await.onError(request.getException());
                        }
                    });
                })
                .toTask();
    }
}
