/*
 * Exercises INetService, both directly and through the engine bridge, against a MockWebServer on a
 * fixed port. It covers plain GET and POST, file downloads with progress, CDN downloads that sign
 * the path per provider and fall back to the next on failure, cancellation, and parameter and
 * network error codes. Bridge calls go through PlatformBridge.invoke, whose reply pair holds JSON
 * first and an error string second, while asynchronous results come back as messages to the
 * UnityPlayer receiver. Direct calls are resolved with result(), and downloads land in a "dl"
 * folder of the cache directory.
 */
package com.dc.angry.inner.service.external;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.INetService;
import com.dc.angry.api.service.external.INetService.DownloadInfo;
import com.dc.angry.api.service.external.INetService.DownloadProgress;
import com.dc.angry.base.arch.Try;
import com.dc.angry.base.arch.func.Func0;
import com.dc.angry.base.ex.DcEx;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.base.task.api.IDisposable;
import com.dc.angry.inner.service.helper.DownloadHelper;
import com.talvilin.gok.PlatformBridge;
import com.talvilin.gok.SDKInterface;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class NetServiceTest {

    private final MockWebServer mServer = new MockWebServer();
    private PlatformBridge mBridge;
    private INetService mNet;
    private File mDir;
    /**
     * Receives the progress supplier handed to a download's progress callback, so tests can read
     * the latest progress and total.
     */
    private final AtomicReference<Func0<DownloadProgress>> mProgress = new AtomicReference<>();
    /**
     * Holds the cancel handle delivered through onSubscribe.
     */
    private final AtomicReference<IDisposable> mDisposable = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        mServer.start(18601);
        // Building and setting up the activity starts the SDK and yields the bridge used for
        // engine-style calls.
        mBridge = Robolectric.buildActivity(SDKInterface.class).setup().get().getBridge();
        mNet = ServiceFinderProxy.findService(INetService.class);
        mDir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dl");
    }

    @After
    public void tearDown() throws Exception {
        // Clears the receiver set by the engine test so it does not outlive that test.
        UnityPlayer.setMessageReceiver(null);
        mServer.shutdown();
    }

    @Test
    public void httpGetFromEngineGivesBodyAndHeaders() throws Exception {
        mServer.enqueue(new MockResponse().setBody("pong").addHeader("X-Answer", "42"));
        BlockingQueue<JSONObject> messages = new LinkedBlockingQueue<>();
        UnityPlayer.setMessageReceiver((go, method, message) -> messages.add(JSON.parseObject(message)));
        // getService is called with target -1, and the ref in its reply becomes the target of the
        // next invoke.
        long net = ref(mBridge.invoke(-1, "getService", new String[]{"\"NetService\""}));
        long task = ref(mBridge.invoke(net, "httpGet", new String[]{
                "{\"url\":\"" + mServer.url("/ping?a=1") + "\",\"header\":{\"X-Token\":\"t1\"}}"}));
        // await is given ref 900, which the reply messages echo back.
        mBridge.invoke(task, "await", new String[]{"{\"ref\":900}"});
        JSONObject reply;
        // Messages with any fn other than onSuccess are skipped, and each wait is capped at 10
        // seconds.
        do {
            reply = messages.poll(10, TimeUnit.SECONDS);
        } while (!"onSuccess".equals(reply.getString("fn")));
        assertEquals(900, reply.getLongValue("ref"));
        JSONObject info = JSON.parseObject(reply.getJSONArray("args").getString(0));
        assertEquals("pong", info.getString("result"));
        // Response header names come back lowercased, so "X-Answer" is looked up as "x-answer".
        assertEquals("42", info.getJSONObject("headers").getString("x-answer"));
        RecordedRequest request = mServer.takeRequest();
        assertEquals("GET", request.getMethod());
        assertEquals("/ping?a=1", request.getPath());
        assertEquals("t1", request.getHeader("X-Token"));
    }

    @Test
    public void httpPostSendsBodyWithContentType() throws Exception {
        mServer.enqueue(new MockResponse().setBody("{\"ok\":1}").addHeader("Set-Cookie", "s=1"));
        INetService.HttpRequestInfo info = new INetService.HttpRequestInfo();
        info.url = mServer.url("/post").toString();
        info.method = "POST";
        // The header key is written with an underscore, and the request must arrive with a
        // standard "Content-Type" header holding the same value.
        info.header = Collections.singletonMap("Content_Type", "application/json; charset=utf-8");
        info.body = "{\"q\":2}";
        INetService.HttpReturnInfo back = (INetService.HttpReturnInfo) result(mNet.httpPost(info));
        assertEquals("{\"ok\":1}", back.result);
        assertEquals("s=1", back.headers.get("set-cookie"));
        RecordedRequest request = mServer.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("{\"q\":2}", request.getBody().readUtf8());
        assertEquals("application/json; charset=utf-8", request.getHeader("Content-Type"));
    }

    @Test
    public void downloadSavesFileWithProgress() throws Exception {
        byte[] data = new byte[10000];
        // A nonzero last byte distinguishes the saved content from a file of zeros.
        data[9999] = 7;
        mServer.enqueue(new MockResponse().setBody(new Buffer().write(data)));
        Try<?, ?> done = (Try<?, ?>) result(mNet.download(info("/files/a.bin"), mProgress::set));
        assertEquals(true, done.val);
        // The last progress reported equals both the byte count and the total.
        assertEquals(10000, mProgress.get().call().progress);
        assertEquals(10000, mProgress.get().call().total);
        assertArrayEquals(data, Files.readAllBytes(new File(mDir, "a.bin").toPath()));
    }

    @Test
    public void cdnDownloadSignsUrlsInSortOrderAndFallsBack() throws Exception {
        mServer.enqueue(new MockResponse().setResponseCode(500));
        mServer.enqueue(new MockResponse().setBody("cdn"));
        // The relative path is left for the CDN processors to sign. The first provider's request
        // gets a 500, so the second provider is tried and its body is saved.
        Try<?, ?> done = (Try<?, ?>) result(mNet.cdnDownload(info("res/a.bin"), mProgress::set));
        assertEquals(true, done.val);
        assertEquals("cdn", new String(Files.readAllBytes(new File(mDir, "a.bin").toPath())));
        // The first request carries the auth_key form and the second the
        // Expires/Signature/Key-Pair-Id form; no third request follows the success.
        assertTrue(mServer.takeRequest().getPath().matches("/res/a\\.bin\\?auth_key=\\d+-0-0-[0-9A-F]{32}"));
        assertTrue(mServer.takeRequest().getPath().matches(
                "/res/a\\.bin\\?Expires=\\d+&Signature=[A-Za-z0-9~_-]+&Key-Pair-Id=LOCALKEYPAIRID"));
        assertEquals(2, mServer.getRequestCount());
    }

    @Test
    public void cdnDownloadFailsAfterEveryProvider() throws Exception {
        for (int i = 0; i < 3; i++) {
            mServer.enqueue(new MockResponse().setResponseCode(404));
        }
        // A null progress callback is accepted here, and all three providers answer 404.
        Try<?, ?> done = (Try<?, ?>) result(mNet.cdnDownload(info("res/b.bin"), null));
        assertEquals(false, done.val);
        INetService.DownloadError error = (INetService.DownloadError) done.err;
        assertEquals(INetService.DownloadError.Reason.FAILED, error.reason);
        // The error text must contain the HTTP status, and it serves as the assertion message if
        // the check fails.
        assertTrue(error.info, error.info.contains("HTTP 404"));
        mServer.takeRequest();
        mServer.takeRequest();
        // The first two requests are discarded, and the third provider's URL is expected in the
        // 16-hex-digit form with a t parameter.
        assertTrue(mServer.takeRequest().getPath().matches("/res/b\\.bin\\?[0-9A-F]{16}\\.&t=\\d+"));
        // A failed download leaves no file behind.
        assertFalse(new File(mDir, "b.bin").exists());

        // With an empty provider iterator, DownloadHelper also completes with reason FAILED.
        Try<?, ?> none = (Try<?, ?>) result(DownloadHelper.download(Collections.emptyIterator(), info("res/b.bin"), a -> { }, p -> { }));
        assertEquals(INetService.DownloadError.Reason.FAILED, ((INetService.DownloadError) none.err).reason);
    }

    @Test
    public void cancelStopsDownloadAndCdnFallback() throws Exception {
        for (int i = 0; i < 2; i++) {
            // 128 KiB sent in 4,096-byte pieces every 100 ms takes about 3.2 seconds, long enough
            // to cancel midway.
            mServer.enqueue(new MockResponse().setBody(new Buffer().write(new byte[128 * 1024]))
                    .throttleBody(4096, 100, TimeUnit.MILLISECONDS));
            // The first pass downloads directly from the mock server, and the second does a CDN
            // download of a relative path.
            ITask<Try<Boolean, INetService.DownloadError>> task = i == 0 ? mNet.download(info("/slow.bin"), mProgress::set)
                    : mNet.cdnDownload(info("slow.bin"), mProgress::set);
            task.await(new Tasker.StubAwait<>() {
                @Override
                public void onSubscribe(IDisposable disposable) {
                    mDisposable.set(disposable);
                }
            });
            // the cancel handle is published only after the download has started
            waitFor(() -> mProgress.get() != null && mProgress.get().call().progress > 4096);
            // Disposing after more than one piece has arrived must remove the partial ".tmp" file
            // and leave no final file.
            mDisposable.get().dispose();
            waitFor(() -> !new File(mDir, "slow.bin.tmp").exists());
            assertFalse(new File(mDir, "slow.bin").exists());
            // Consumes the cancelled request so the final check sees only new ones. Resetting the
            // progress keeps the next pass from reading the old supplier.
            mServer.takeRequest();
            mProgress.set(null);
        }
        // No request within a second shows that the cancelled CDN download did not fall back to
        // another provider.
        assertNull(mServer.takeRequest(1, TimeUnit.SECONDS));
    }

    @Test
    public void isCdnInReleaseEnvFromEngine() {
        long net = ref(mBridge.invoke(-1, "getService", new String[]{"\"NetService\""}));
        // The reply pair is "false" with an empty error string.
        assertArrayEquals(new String[]{"false", ""}, mBridge.invoke(net, "isCdnInReleaseEnv", new String[0]));
    }

    @Test
    public void paramErrorsAndFailedRequest() throws Exception {
        INetService.HttpRequestInfo info = new INetService.HttpRequestInfo();
        // An empty request and a null POST both give 103001, while a missing file name or null
        // download info gives 103003.
        assertEquals(103001, code(mNet.httpGet(info)));
        assertEquals(103001, code(mNet.httpPost(null)));
        DownloadInfo noName = info("/x");
        noName.fileName = "";
        assertEquals(103003, code(mNet.download(noName, null)));
        assertEquals(103003, code(mNet.cdnDownload(null, null)));
        info.url = mServer.url("/gone").toString();
        // Shutting the server down makes the GET fail at the network level, which is reported as
        // 103002.
        mServer.shutdown();
        assertEquals(103002, code(mNet.httpGet(info)));
    }

    private DownloadInfo info(String path) {
        DownloadInfo info = new DownloadInfo();
        // Paths starting with "/" become absolute mock-server URLs for direct downloads, and other
        // paths stay relative for CDN signing. The file name is the last path segment.
        info.downloadPath = path.startsWith("/") ? mServer.url(path).toString() : path;
        info.fileName = path.substring(path.lastIndexOf('/') + 1);
        info.savePath = mDir.getPath();
        return info;
    }

    private static long ref(String[] reply) {
        // The second element of a bridge reply is the error string, empty on success.
        assertEquals("", reply[1]);
        return JSON.parseObject(reply[0]).getLongValue("ref");
    }

    private static int code(ITask<?> task) throws Exception {
        // The error arrives through onError, and result() returns the DcEx itself.
        return ((DcEx) result(task)).getCode();
    }

    /**
     * Waits up to 10 seconds for the task and returns its success value, or the Throwable on
     * error, so callers cast to whichever they expect.
     */
    @SuppressWarnings("unchecked")
    private static Object result(ITask<?> task) throws Exception {
        AtomicReference<Object> out = new AtomicReference<>();
        CountDownLatch latch = new CountDownLatch(1);
        ((ITask<Object>) task).await(new Tasker.StubAwait<Object>() {
            @Override
            public void onSuccess(Object value) {
                out.set(value);
                latch.countDown();
            }

            @Override
            public void onError(Throwable e) {
                out.set(e);
                latch.countDown();
            }
        });
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        return out.get();
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 seconds, then asserts the condition once more
        // so a timeout fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
