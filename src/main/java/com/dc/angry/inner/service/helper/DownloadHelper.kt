/*
 * Downloads one file by trying a sequence of CDN URL rewrites until one attempt succeeds, or a
 * cancel stops the sequence. Both public entry points return a task that, when awaited, launches a
 * coroutine on the default dispatcher and reports through the awaiter from that background thread.
 * Each attempt goes through downloadSingleTime. It suspends on the downloader's callbacks and
 * turns them into a Try whose error reason is CANCEL or FAILED. For every attempt, the caller gets
 * a fresh cancel action through onDownloadStart and progress updates through onProcess.
 */
package com.dc.angry.inner.service.helper

import com.dc.angry.api.service.external.INetService
import com.dc.angry.base.arch.Try
import com.dc.angry.base.arch.action.Action0
import com.dc.angry.base.arch.action.Action1
import com.dc.angry.base.task.IAwait
import com.dc.angry.base.task.ITask
import com.dc.angry.base.task.Tasker
import com.dc.angry.inner.cdn.ICdnUrlProcessor
import com.dc.angry.utils.log.Agl
import com.dc.ee.okdownloader.OkDownloader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.resume

class DownloadHelper {
    companion object {
        /**
         * Each processor taken from the iterator rewrites info.downloadPath, and the rewritten
         * path is downloaded. A success or a CANCEL ends the loop, while a FAILED moves on to the
         * next processor. The iterator is advanced in place, so processors used here are consumed
         * for anyone else holding it. Every outcome, failure included, arrives through
         * awaiter.onSuccess; the Try carries the error.
         */
        @JvmStatic
        fun download(
            processorIterator: MutableIterator<ICdnUrlProcessor>,
            info: INetService.DownloadInfo,
            onDownloadStart: Action1<Action0>,
            onProcess: Action1<INetService.DownloadProgress>
        ): ITask<Try<Boolean, INetService.DownloadError>> {
            return Tasker.from(object : ITask<Try<Boolean, INetService.DownloadError>> {
                override fun await(awaiter: IAwait<Try<Boolean, INetService.DownloadError>>) {
                    CoroutineScope(Dispatchers.Default).launch {
                        var shouldContinue = true
                        var succeeded = false
                        var lastError: INetService.DownloadError? = null

                        // 循环直到一个下载器返回下载成功时才中断，或者是已经全部尝试完了
                        while (shouldContinue && processorIterator.hasNext()) {
                            val processor = processorIterator.next()
                            // Sending progress -1/-1 before each attempt lets listeners reset any
                            // progress shown for the previous CDN.
                            onProcess.call(INetService.DownloadProgress(-1, -1))
                            // 把路径修改为新的CDN，但要不可修改的info
                            val subInfo = INetService.DownloadInfo()
                            subInfo.downloadPath = processor.process(info.downloadPath)
                            subInfo.fileName = info.fileName
                            subInfo.savePath = info.savePath
                            Agl.lm("NetService downloadInternal authedUrl = ${subInfo.downloadPath}")
                            val result = downloadSingleTime(subInfo, onDownloadStart, onProcess)
                            // `val` is true only when the listener reported onDownloadSuccess.
                            if (result.`val`) {
                                succeeded = true
                                shouldContinue = false
                                continue
                            }
                            // 如果失败
                            lastError = result.err
                            // 如果是因为取消，就不再继续下一次下载
                            if (lastError!!.reason == INetService.DownloadError.Reason.CANCEL) {
                                shouldContinue = false
                            }
                        }

                        // Only the last attempt's error is reported. Errors from earlier
                        // processors are dropped.
                        if (succeeded) {
                            awaiter.onSuccess(Try(true, null))
                        } else if (lastError != null) {
                            // 如果是取消，就不应该是已失败而是直接取消
                            if (lastError!!.reason == INetService.DownloadError.Reason.CANCEL) {
                                // The error is rebuilt with the same reason and the original info
                                // text.
                                awaiter.onSuccess(
                                    Try(
                                        false,
                                        INetService.DownloadError(
                                            INetService.DownloadError.Reason.CANCEL, lastError!!.info
                                        )
                                    )
                                )
                            } else {
                                awaiter.onSuccess(
                                    Try(
                                        false,
                                        INetService.DownloadError(
                                            INetService.DownloadError.Reason.FAILED, lastError!!.info
                                        )
                                    )
                                )
                            }
                        } else {
                            // No CDN was tried, because the iterator had none left.
                            awaiter.onSuccess(
                                Try(
                                    false,
                                    INetService.DownloadError(INetService.DownloadError.Reason.FAILED, "no cdn to try")
                                )
                            )
                        }
                    }
                }
            }).toTask()
        }

        /**
         * Makes a single attempt with info used as given, with no CDN rewrite. Unlike download, an
         * exception thrown during the attempt is passed to awaiter.onError instead of being folded
         * into a Try.
         */
        @JvmStatic
        fun downloadSingle(
            info: INetService.DownloadInfo,
            onDownloadStart: Action1<Action0>,
            onProcess: Action1<INetService.DownloadProgress>
        ): ITask<Try<Boolean, INetService.DownloadError>> {
            return object : ITask<Try<Boolean, INetService.DownloadError>> {
                override fun await(awaiter: IAwait<Try<Boolean, INetService.DownloadError>>) {
                    CoroutineScope(Dispatchers.Default).launch {
                        try {
                            awaiter.onSuccess(downloadSingleTime(info, onDownloadStart, onProcess))
                        } catch (e: Throwable) {
                            awaiter.onError(e)
                        }
                    }
                }
            }
        }

        /**
         * Suspends the calling coroutine until the downloader's listener resumes it with success,
         * CANCEL or FAILED. It does not throw for download failures, because these come back as
         * the Try's error.
         */
        private suspend fun downloadSingleTime(
            info: INetService.DownloadInfo,
            onDownloadStart: Action1<Action0>,
            onProcess: Action1<INetService.DownloadProgress>
        ): Try<Boolean, INetService.DownloadError> {
            return kotlin.coroutines.suspendCoroutine {
                val cancel = OkDownloader.get()
                    .download(
                        info.savePath,
                        info.fileName,
                        info.downloadPath,
                        4096,
                        object : OkDownloader.OnDownloadListener {
                            override fun onDownloadSuccess(s: String) {
                                Agl.lm("NetService onDownloadSuccess s = $s")
                                it.resume(Try(true, null))
                            }

                            // Progress callbacks only forward values and never resume the
                            // coroutine, so the suspension continues until success or failure.
                            override fun onDownloading(progress: Long, total: Long) {
                                onProcess.call(INetService.DownloadProgress(progress, total))
                                Agl.lm("NetService onDownloading current = $progress, total = $total")
                            }

                            override fun onDownloadFailed(downloadEx: OkDownloader.DownloadEx) {
                                Agl.lm("NetService onDownloadFailed downloadEx = ${downloadEx.message}")
                                when (downloadEx.reason) {
                                    // Only DOWNLOAD_CANCELLED maps to CANCEL, which makes download
                                    // stop trying further CDNs. Every other failure reason maps to
                                    // FAILED.
                                    OkDownloader.DownloadEx.FailedReason.DOWNLOAD_CANCELLED -> it.resume(
                                        Try(
                                            false,
                                            INetService.DownloadError(
                                                INetService.DownloadError.Reason.CANCEL,
                                                downloadEx.toString()
                                            )
                                        )
                                    )
                                    else -> it.resume(
                                        Try(
                                            false,
                                            INetService.DownloadError(
                                                INetService.DownloadError.Reason.FAILED,
                                                downloadEx.toString()
                                            )
                                        )
                                    )
                                }
                            }
                        }
                    )
                // The cancel action is handed to the caller after download() has returned its
                // handle, so calling it stops this attempt only. In download, each new CDN attempt
                // calls onDownloadStart again with a new action, so a caller holding an older
                // action cannot cancel later attempts.
                onDownloadStart.call(object : Action0 {
                    override fun call() {
                        cancel.cancel()
                    }
                })
            }
        }
    }
}
