/*
 * Drives the SDK's log pipeline end to end against a local gateway stub. Entries are written to
 * per-type files in the log directory and reported to the stub's "sdkerr" endpoint; they are kept
 * on disk while that endpoint fails, and cached files and native tombstones are uploaded and
 * deleted once the gateway connects. Lower-level tests exercise InteractLogMachine's size rollover
 * and cache trimming, and the chunked traversal of crash and code logs. Assertions poll with
 * waitFor(), which idles the Robolectric main looper between checks; read() inspects the file side
 * and reports() the server side.
 */
package com.dc.angry.inner.log;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.alibaba.fastjson.*;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.IGatewayService;
import com.dc.angry.api.service.internal.IBackendLogService.InteractionLogInfo;
import com.dc.angry.api.service.internal.IGatewayInnerService;
import com.dc.angry.base.ex.DcEx;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.inner.log.type.*;
import com.dc.angry.utils.common.CachePathUtils;
import com.dc.angry.utils.common.FileIOUtils;
import com.dc.angry.utils.log.Agl;
import com.dc.stub.gateway.GatewayStubServer;
import com.talvilin.gok.SDKInterface;

import kotlin.Unit;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
    /**
     * 2 MiB (2,097,152 bytes), used both as the live-file rollover size and as the byte budget of
     * one traversal chunk.
     */
    private static final int MAX = 2048 * 1024;
    private GatewayStubServer mServer;
    private File mDir;

    @Before
    public void setUp() throws Exception {
        // Started on a fixed port for each test and stopped in tearDown, so each test sees only
        // the requests it caused.
        mServer = GatewayStubServer.start(18600);
        mDir = new File(CachePathUtils.getLogDirPath());
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void codeInteractionAndCrashLogsReachBackendLogService() throws Exception {
        connect();
        Agl.logCode("bad code é");
        // The code log is read without waiting. The non-ASCII character checks that UTF-8 survives
        // the round trip.
        assertTrue(read("type_code").contains("{\"bad_code\":\"bad code é\"}"));
        DcEx.dump(new IllegalStateException("boom"));
        waitFor(() -> read("type_interaction").contains("\"sdkCode\":\"100001\""));

        // While the "sdkerr" endpoint fails, the crash has to stay in the type_crash file. Once it
        // succeeds again, the next crash must reach the server and not be written locally.
        mServer.setFailing("sdkerr", true);
        crash("first crash é");
        waitFor(() -> read("type_crash").contains("first crash é"));

        mServer.setFailing("sdkerr", false);
        crash("second crash é");
        waitFor(() -> reports("type_crash").toString().contains("second crash é"));
        assertFalse(read("type_crash").contains("second crash"));
    }

    @Test
    public void networkEntriesEndInBrokenAndContextLogs() throws Exception {
        connect();
        IGatewayService gateway = ServiceFinderProxy.findService(IGatewayService.class);
        IGatewayService.GatewayRequestInfo request = new IGatewayService.GatewayRequestInfo();
        request.servicePath = "nosuch";
        request.setBody("{}");
        // An unknown service path is expected to produce a network_broken file entry, while the
        // known "translation" path is reported to the server as network_context.
        gateway.distribute(request).await(new Tasker.StubAwait<>());
        waitFor(() -> read("type_network_broken").contains("\"req_path\":\"nosuch\""));

        request.servicePath = "translation";
        gateway.distribute(request).await(new Tasker.StubAwait<>());
        waitFor(() -> reports("type_network_context").toString().contains("\"req_path\":\"translation\""));
    }

    @Test
    public void cachedLogsAreUploadedOnConnectWithinTheLimitAndDeleted() throws Exception {
        // Two code caches of 61 lines each, plus a tombstone in the crash directory, are staged
        // before the SDK starts.
        File codeA = lines("type_code-2020_01_01-a.cache", 61, "{\"bad_code\":\"old é\"}");
        File codeB = lines("type_code-2020_01_02-b.cache", 61, "{\"bad_code\":\"old é\"}");
        File tombstone = new File(CachePathUtils.getCrashLogDirPath(), "tombstone_00");
        Files.write(tombstone.toPath(), "native crash é\nframe 1".getBytes(UTF_8));

        // Sticky as on Android: the gateway gets it when it registers.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Setting up the activity boots the SDK, which uploads the staged files once the gateway
        // connects.
        Robolectric.buildActivity(SDKInterface.class).setup();
        // Success means the tombstone is gone and exactly one of the two code caches was deleted,
        // with the other left on disk.
        waitFor(() -> !tombstone.exists() && codeA.exists() != codeB.exists());

        // The whole tombstone, newline included, arrives as a single array element.
        assertTrue(reports("type_crash").contains(Arrays.asList("native crash é\nframe 1")));
    }

    @Test
    public void writeRollsOverAt2MiBAndKeepsFiveCacheFiles() throws Exception {
        InteractLogMachine machine = new InteractLogMachine();
        InteractionLogInfo info = new InteractionLogInfo();
        info.code = "1";
        // The length in chars equals the byte length here because the serialized info is ASCII.
        int entry = JSON.toJSONString(info).length();
        for (int i = 0; i < 6; i++) {
            // Six old caches are stamped one minute apart with the oldest first, so trimming order
            // follows the index.
            assertTrue(lines("type_interaction-2020_01_0" + i + "-x.cache", 1, "{}").setLastModified(1_600_000_000_000L + i * 60_000L));
        }
        // The live file holds MAX - entry bytes: one line of MAX - entry - 1 'x' characters plus
        // its newline, just under the limit.
        File live = lines(machine.getFileName(System.currentTimeMillis()), 1, "x".repeat(MAX - entry - 1));

        machine.dump(info).await(new Tasker.StubAwait<>());
        // One entry plus its newline brings the file to MAX - entry + entry + 1 = MAX + 1. The
        // count stays 6, so no rollover happened, and the live file is not among the counted
        // caches.
        assertEquals(MAX + 1, live.length());
        assertEquals(6, caches().size());

        machine.dump(info).await(new Tasker.StubAwait<>());
        // The live file is now over the limit, so it is rolled into a cache before writing and
        // restarts with just this entry. The seven caches are trimmed to five by deleting the two
        // oldest.
        assertEquals(entry + 1, live.length());
        assertEquals(5, caches().size());
        assertFalse(new File(mDir, "type_interaction-2020_01_00-x.cache").exists() || new File(mDir, "type_interaction-2020_01_01-x.cache").exists());
    }

    @Test
    public void traverseReadsChunksThenTombstonesAndStopsAtTheLimit() throws Exception {
        // The "é" takes two bytes in UTF-8, so a line is 114 bytes, and size is 115 with its
        // newline.
        String line = "{\"stack_msg\":\"é" + "s".repeat(96) + "\"}";
        int size = line.getBytes(UTF_8).length + 1;
        // 20,971 lines of 115 bytes give 2,411,665 bytes, more than one chunk's MAX budget.
        lines("type_crash-2020_01_01", MAX / 100, line);
        Files.write(new File(CachePathUtils.getCrashLogDirPath(), "tombstone_01").toPath(), "native é".getBytes(UTF_8));

        var chunks = new CrashLogMachine().getStrategy().traverse();
        var first = chunks.next();
        // item1 is the log file under a ".cache" name. item3 is false because this chunk stops
        // before the file ends.
        assertTrue(first.item1.getName().matches("type_crash-2020_01_01-.+\\.cache"));
        assertFalse(first.item3);
        // A chunk stops at the first line that reaches the budget. 18,237 lines (2,097,255 bytes)
        // pass both checks, while 18,236 lines (2,097,140 bytes) would fail the first.
        int bytes = first.item2.size() * size;
        assertTrue(bytes >= MAX && bytes - size < MAX);
        var second = chunks.next();
        // The second chunk holds the remaining 2,734 lines and sets item3. The tombstone follows
        // as its own chunk after the log files.
        assertTrue(second.item3);
        assertEquals(MAX / 100, first.item2.size() + second.item2.size());
        assertEquals(line, second.item2.get(0));
        assertEquals(Arrays.asList("native é"), chunks.next().item2);
        assertFalse(chunks.hasNext());

        for (File file : mDir.listFiles((dir, name) -> name.startsWith("type_code"))) {
            assertTrue(file.delete());
        }
        for (int i = 0; i < 4; i++) {
            lines("type_code-2020_01_0" + i + "-x.cache", 30, "{}");
        }
        // The four code files hold 120 lines, but only 90 are expected across all chunks.
        int sent = 0;
        for (chunks = new CodeLogMachine().getStrategy().traverse(); chunks.hasNext(); ) {
            sent += chunks.next().item2.size();
        }
        assertEquals(90, sent);
    }

    private static void connect() throws Exception {
        // The array lets the anonymous callback hand its result to the polling lambda.
        Unit[] done = new Unit[1];
        ServiceFinderProxy.findService(IGatewayInnerService.class).connect().await(new Tasker.StubAwait<Unit>() {
            @Override
            public void onSuccess(Unit unit) {
                done[0] = unit;
            }
        });
        waitFor(() -> done[0] != null);
    }

    private static void crash(String message) throws InterruptedException {
        // The exception is left uncaught on a new thread. Joining makes sure that thread has ended
        // before the caller polls for the crash log.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        thread.start();
        thread.join();
    }

    private File lines(String name, int count, String line) throws IOException {
        File file = new File(mDir, name);
        // Each of the count copies ends in a newline, so the file size is count times the line's
        // UTF-8 length plus one.
        Files.write(file.toPath(), (line + "\n").repeat(count).getBytes(UTF_8));
        return file;
    }

    private List<File> caches() {
        return Arrays.asList(mDir.listFiles((dir, name) -> name.startsWith("type_interaction") && name.endsWith(".cache")));
    }

    private String read(String type) {
        StringBuilder sb = new StringBuilder();
        for (File file : mDir.listFiles((dir, name) -> name.startsWith(type))) {
            sb.append(FileIOUtils.readFile2String(file));
        }
        return sb.toString();
    }

    private List<JSONArray> reports(String logType) throws IOException {
        List<JSONArray> list = new ArrayList<>();
        for (JSONObject received : mServer.received("sdkerr")) {
            // Each received body names its log_type and carries stack_info as MIME Base64 of
            // gzip-compressed JSON array text, which is decoded and unzipped here.
            JSONObject body = JSON.parseObject(received.getString("body"));
            if (logType.equals(body.getString("log_type"))) {
                byte[] zipped = Base64.getMimeDecoder().decode(body.getString("stack_info"));
                list.add(JSON.parseArray(new String(new GZIPInputStream(new ByteArrayInputStream(zipped)).readAllBytes(), UTF_8)));
            }
        }
        return list;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Gives the condition 10 seconds, running pending main-looper tasks between checks so
        // posted work can complete.
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
