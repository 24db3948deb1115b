/*
 * Measures reachability and delay to host/port pairs with socket pings. An instance is built by
 * onAddress, adjusted with chained setters that reject out-of-range values, and then doPing
 * resolves the host and passes the address, the options and the instance itself to
 * PingTools.doSocketPing. easyPing wraps one such ping and returns null on any exception.
 * concurrencyPing runs easyPing for many pairs on pooled threads and gathers the reachable
 * results. It returns when every pair has answered, when 30 s have passed, or when enough results
 * have arrived after a short delay.
 */
package com.dc.angry.gateway.ping;

import android.text.TextUtils;

import com.dc.angry.base.arch.tuple.Tuple2;
import com.dc.angry.utils.common.ExHandleUtils;
import com.dc.angry.utils.common.ThreadUtils;
import com.dc.angry.utils.log.Agl;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class Ping {

    /**
     * RESOLVE_IP_DELAY caps the wait for a DNS lookup at 20000 ms. PING_DELAY, 30000 ms, is both
     * the overall wait in concurrencyPing and the timeout that doPing puts on the options.
     */
    public static final int RESOLVE_IP_DELAY = 1000 * 20;
    public static final int PING_DELAY = 1000 * 30;

    public static final int PING_JAVA = 0x000;
    public static final int PING_NATIVE = 0x001;
    public static final int PING_HYBRID = 0x002;

    private String host = null;
    private String port = null;
    private InetAddress inetAddress;
    private final PingOptions pingOptions = new PingOptions();
    private int delayBetweenScansMillis = 0;
    private int times = 1;
    private boolean cancelled = false;

    private Ping() {
    }

    public interface PingListener {
        void onError(Exception e);
        void onFinished(PingStats pingStats);
        void onResult(PingResult pingResult);
    }

    public static Ping onAddress(String host, String port) {
        Ping me = new Ping();
        me.setAddressAndPort(host, port);
        return me;
    }

    public String getPort() {
        return port;
    }

    /**
     * Uses a 200 ms delay between scans. Any resolution failure, timeout or ping error is logged
     * and turned into null, so callers must check for null.
     */
    public static PingResult easyPing(String host, String port) {
        try {
            PingResult pingResult = Ping.onAddress(host, port)
                    .setDelayMillis(200)
                    .doPing();
            Agl.d("ip=> " + host + " ping delay " + pingResult.timeTaken + " ms");
            return pingResult;
        } catch (Exception e) {
            e.printStackTrace();
            Agl.logCode(ExHandleUtils.exMsg(e));
        }
        return null;
    }

    public static List<PingResult> concurrencyPing(Map<String, String> addPortPairs) {
        // With the defaults, the call returns once at least one reachable result exists and more
        // than 500 ms have elapsed.
        return concurrencyPing(addPortPairs, 1, 500);
    }

    /**
     * Each map key is pinged as a host and its value as a port. For example, with three pairs,
     * gear1Lower 1 and gear1Delay 500, a reachable answer at 120 ms still waits until past 500 ms.
     * If no pair is reachable, nothing is ever added, so the loop runs the full 30000 ms. A null
     * map returns an empty list.
     */
    public static List<PingResult> concurrencyPing(Map<String, String> addPortPairs, int gear1Lower, int gear1Delay) {
        // Worker threads add to this list while the caller polls its size. Tasks are not stopped
        // on return, so the list can still grow afterwards.
        final List<PingResult> resultList = new CopyOnWriteArrayList<>();
        final long startTime = System.currentTimeMillis();
        if (null != addPortPairs) {
            for (final Map.Entry<String, String> entry : addPortPairs.entrySet()) {
                ThreadUtils.executeByCached(new ThreadUtils.SimpleTask<Object>() {
                    @Override
                    public void exec() {
                        PingResult pingResult = easyPing(entry.getKey(), entry.getValue());
                        if (pingResult != null && pingResult.isReachable()) {
                            // Stamps each result with the input pair so callers can match results
                            // back to their addresses.
                            pingResult.ip = entry.getKey();
                            pingResult.port = entry.getValue();
                            resultList.add(pingResult);
                        }
                    }
                });
            }
            //等待: 全部完成, 或总超时, 或已有足够结果且超过 gear1Delay
            while (resultList.size() < addPortPairs.size()) {
                if (System.currentTimeMillis() - startTime > PING_DELAY ) {
                    break;
                }
                if (resultList.size() >= gear1Lower  && (System.currentTimeMillis() - startTime) > gear1Delay) {
                    break;
                }
            }
        }
        return resultList;
    }

    public static Ping onAddress(InetAddress inetAddress) {
        Ping me = new Ping();
        me.setInetAddress(inetAddress);
        return me;
    }

    /**
     * doPing sets the timeout to PING_DELAY before pinging, which replaces any value set here.
     */
    public Ping setTimeOutMillis(int timeOutMillis) {
        if (timeOutMillis < 0) {
            throw new IllegalArgumentException("Times cannot be less than 0");
        }
        pingOptions.setTimeoutMillis(timeOutMillis);
        return this;
    }

    public Ping setDelayMillis(int delayBetweenScansMillis) {
        if (delayBetweenScansMillis < 0) {
            throw new IllegalArgumentException("Delay cannot be less than 0");
        }
        this.delayBetweenScansMillis = delayBetweenScansMillis;
        return this;
    }

    public Ping setTimeToLive(int ttl) {
        if (ttl < 1) {
            throw new IllegalArgumentException("TTL cannot be less than 1");
        }
        pingOptions.setTimeToLive(ttl);
        return this;
    }

    /**
     * Zero is accepted; only negative counts are rejected.
     */
    public Ping setTimes(int times) {
        if (times < 0) {
            throw new IllegalArgumentException("Times cannot be less than 0");
        }
        this.times = times;
        return this;
    }

    private void setInetAddress(InetAddress inetAddress) {
        this.inetAddress = inetAddress;
    }

    private void setAddressAndPort(String host, String port) {
        this.host = host;
        this.port = port;
    }

    /**
     * A null or empty host throws UnknownHostException at once. The lookup runs on a cached thread
     * while this thread polls the flag until it is set or 20000 ms pass. If no address came back,
     * TimeoutException carries the lookup's error message, or null if the wait simply ran out.
     */
    public static InetAddress resolveHostIpAddress(String host) throws UnknownHostException, TimeoutException {
        if (TextUtils.isEmpty(host)) {
            throw new UnknownHostException("host is null");
        }
        final AtomicBoolean exitFlag = new AtomicBoolean(false);
        final long startTime = System.currentTimeMillis();
        final Tuple2<InetAddress, String> info = new Tuple2<>(null, null);
        ThreadUtils.executeByCached(new ThreadUtils.SimpleTask<Void>() {
            @Override
            public void exec() {
                try {
                    info.item1 = InetAddress.getByName(host);
                } catch (Exception e) {
                    e.printStackTrace();
                    info.item2 = ExHandleUtils.exMsg(e);
                }
                // The flag is set after success or failure alike, so the wait ends as soon as the
                // lookup finishes either way.
                exitFlag.set(true);
            }
        });
        //等待解析结束或超时
        for (;;) {
            if (exitFlag.get() || (System.currentTimeMillis() - startTime) > RESOLVE_IP_DELAY) {
                break;
            }
        }
        if (null == info.item1) {
            throw new TimeoutException(info.item2);
        }
        return info.item1;
    }

    public void cancel() {
        cancelled = true;
    }

    public PingResult doPing() throws UnknownHostException, TimeoutException {
        cancelled = false;
        // With a host set, the address is resolved again on every call. Otherwise the address
        // given to onAddress(InetAddress) is used.
        inetAddress = host == null ? inetAddress : resolveHostIpAddress(host);
        pingOptions.setTimeoutMillis(PING_DELAY);
        return PingTools.doSocketPing(host, inetAddress, pingOptions, this);
    }

}
