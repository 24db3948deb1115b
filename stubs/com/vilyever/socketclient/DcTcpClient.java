// Stand-in for the maker's socket-client library: a framed TCP client (magic number + big-endian length
// field + payload), with heartbeats and listener callbacks.
package com.vilyever.socketclient;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class DcTcpClient {

    public interface ConnectStatusListener {
        void onResponse(byte[] bytes);

        void onConnected();

        void onDisconnected(DisconnectedEvent event);
    }

    public interface HeartbeatChecker {
        boolean isHeartbeat(byte[] data);
    }

    public interface SendStatusListener {
        void onSendSuccess();

        void onSendCancel();
    }

    public static class DisconnectedEvent {
        private final boolean mManualDisconnect;
        private final String mReason;

        DisconnectedEvent(boolean manualDisconnect, String reason) {
            mManualDisconnect = manualDisconnect;
            mReason = reason;
        }

        public boolean isManualDisconnect() {
            return mManualDisconnect;
        }

        public String getReason() {
            return mReason;
        }

        @Override
        public String toString() {
            return "DisconnectedEvent{manual=" + mManualDisconnect + ", reason=" + mReason + "}";
        }
    }

    public static class DcClientBuilder {
        private final String mIp;
        private final String mPort;
        private int mConnectTimeout = 6000;
        private int mLengthBytes = 4;
        private int mMagicNumber;
        private long mHeartbeatInterval;
        private byte[] mHeartbeatData;
        private HeartbeatChecker mHeartbeatChecker;

        public DcClientBuilder(String ip, String port) {
            mIp = ip;
            mPort = port;
        }

        public DcClientBuilder setConnectTimeout(int millis) {
            mConnectTimeout = millis;
            return this;
        }

        public DcClientBuilder setBytesThatIndicateDataLength(int bytes) {
            if (bytes < 1 || bytes > 4) {
                throw new IllegalArgumentException("length field must be 1..4 bytes: " + bytes);
            }
            mLengthBytes = bytes;
            return this;
        }

        public DcClientBuilder setMagicNumber(int magicNumber) {
            mMagicNumber = magicNumber;
            return this;
        }

        public DcClientBuilder setHeartbeatInterval(long millis) {
            mHeartbeatInterval = millis;
            return this;
        }

        public DcClientBuilder setHeartbeatData(byte[] data, HeartbeatChecker checker) {
            mHeartbeatData = data;
            mHeartbeatChecker = checker;
            return this;
        }

        public DcTcpClient build() {
            return new DcTcpClient(this);
        }
    }

    private final DcClientBuilder mConfig;
    private final ExecutorService mWriter = Executors.newSingleThreadExecutor(r -> daemon(r, "DcTcpClient-writer"));
    private final AtomicBoolean mClosed = new AtomicBoolean(false);
    private volatile Socket mSocket;
    private volatile OutputStream mOut;
    private volatile boolean mConnected;
    private volatile ConnectStatusListener mListener;
    private ScheduledExecutorService mHeartbeat;

    private DcTcpClient(DcClientBuilder config) {
        mConfig = config;
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    public void connect(ConnectStatusListener listener) {
        mListener = listener;
        daemon(this::run, "DcTcpClient-" + mConfig.mIp + ":" + mConfig.mPort).start();
    }

    public boolean isConnected() {
        Socket socket = mSocket;
        return mConnected && socket != null && socket.isConnected() && !socket.isClosed();
    }

    public void send(byte[] data) {
        if (!enqueue(data, null)) {
            throw new IllegalStateException("not connected");
        }
    }

    public void send(byte[] data, SendStatusListener status) {
        if (!enqueue(data, status)) {
            status.onSendCancel();
        }
    }

    private boolean enqueue(byte[] data, SendStatusListener status) {
        if (!isConnected()) {
            return false;
        }
        byte[] frame = frame(data);
        try {
            mWriter.execute(() -> {
                try {
                    OutputStream out = mOut;
                    out.write(frame);
                    out.flush();
                    if (status != null) {
                        status.onSendSuccess();
                    }
                } catch (IOException e) {
                    if (status != null) {
                        status.onSendCancel();
                    }
                    close(false, "send failed: " + e);
                }
            });
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    public void disconnect() {
        close(true, "manual disconnect");
    }

    private void run() {
        Socket socket = new Socket();
        mSocket = socket;
        try {
            socket.connect(new InetSocketAddress(mConfig.mIp, Integer.parseInt(mConfig.mPort)), mConfig.mConnectTimeout);
            socket.setTcpNoDelay(true);
            mOut = socket.getOutputStream();
        } catch (IOException | RuntimeException e) {
            close(false, "connect failed: " + e);
            return;
        }
        if (mClosed.get()) {
            closeQuietly(socket);
            return;
        }
        mConnected = true;
        startHeartbeat();
        ConnectStatusListener listener = mListener;
        try {
            listener.onConnected();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (!mClosed.get()) {
                int magic = in.readInt();
                if (magic != mConfig.mMagicNumber) {
                    throw new IOException("bad magic number 0x" + Integer.toHexString(magic));
                }
                int length = 0;
                for (int i = 0; i < mConfig.mLengthBytes; i++) {
                    length = (length << 8) | in.readUnsignedByte();
                }
                if (length < 0) {
                    throw new IOException("bad frame length " + length);
                }
                byte[] payload = new byte[length];
                in.readFully(payload);
                HeartbeatChecker checker = mConfig.mHeartbeatChecker;
                if (checker == null || !checker.isHeartbeat(payload)) {
                    listener.onResponse(payload);
                }
            }
        } catch (Exception e) {
            close(false, e.toString());
        }
    }

    private void startHeartbeat() {
        if (mConfig.mHeartbeatData == null || mConfig.mHeartbeatInterval <= 0) {
            return;
        }
        synchronized (this) {
            if (mClosed.get()) {
                return;
            }
            mHeartbeat = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "DcTcpClient-heartbeat"));
            long interval = mConfig.mHeartbeatInterval;
            mHeartbeat.scheduleWithFixedDelay(() -> enqueue(mConfig.mHeartbeatData, null),
                    interval, interval, TimeUnit.MILLISECONDS);
        }
    }

    private byte[] frame(byte[] data) {
        int lengthBytes = mConfig.mLengthBytes;
        if (lengthBytes < 4 && data.length >= (1 << (8 * lengthBytes))) {
            throw new IllegalArgumentException("payload too long for a " + lengthBytes + "-byte length field: " + data.length);
        }
        ByteBuffer buffer = ByteBuffer.allocate(4 + lengthBytes + data.length);
        buffer.putInt(mConfig.mMagicNumber);
        for (int i = lengthBytes - 1; i >= 0; i--) {
            buffer.put((byte) (data.length >>> (8 * i)));
        }
        buffer.put(data);
        return buffer.array();
    }

    private void close(boolean manual, String reason) {
        if (!mClosed.compareAndSet(false, true)) {
            return;
        }
        boolean wasOpen = mConnected || !manual;
        mConnected = false;
        synchronized (this) {
            if (mHeartbeat != null) {
                mHeartbeat.shutdownNow();
            }
        }
        mWriter.shutdown();
        Socket socket = mSocket;
        if (socket != null) {
            closeQuietly(socket);
        }
        ConnectStatusListener listener = mListener;
        if (listener != null && wasOpen) {
            listener.onDisconnected(new DisconnectedEvent(manual, reason));
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // closing an already broken socket
        }
    }
}
