// Stand-in for the game's gateway server: TCP on 127.0.0.1, frames of magic number + 4-byte
// big-endian length + serialized MessageProtos.Message; handshake (id 1, Gw-Cpub -> Gw-Spub with
// ECDH), heartbeats, replies by id, one-way pushes. StubServices computes each service's answer.
package com.dc.stub.gateway;

import com.alibaba.fastjson.JSONObject;
import com.dianchu.chaosgateway.MessageProtos;
import com.github.luben.zstd.Zstd;
import com.github.luben.zstd.ZstdInputStream;
import com.google.protobuf.ByteString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class GatewayStubServer {
    public static final int DEFAULT_PORT = 18600;
    /** Must equal TcpClientConfig.header's default. */
    public static final int MAGIC = 0x44434757;
    private static final int MAX_FRAME = 16 * 1024 * 1024;

    private final ServerSocket mServer;
    private final Set<Session> mSessions = ConcurrentHashMap.newKeySet();
    private final ExecutorService mPool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "gateway-stub");
        t.setDaemon(true);
        return t;
    });
    private final StubServices mServices;
    private final SecureRandom mRandom = new SecureRandom();
    private final Thread mAcceptor;
    private volatile boolean mVerbose;
    private final Map<String, Map<String, String>> mLastMeta = new ConcurrentHashMap<>();
    private volatile boolean mBanned;
    private volatile boolean mHolding;

    private GatewayStubServer(int port) throws IOException {
        mServer = new ServerSocket();
        mServer.setReuseAddress(true);
        mServer.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        mServices = new StubServices(mServer.getLocalPort());
        mAcceptor = new Thread(this::acceptLoop, "gateway-stub-accept");
        mAcceptor.setDaemon(true);
        mAcceptor.start();
    }

    /** Port 0 picks a free port; see getPort(). */
    public static GatewayStubServer start(int port) throws IOException {
        return new GatewayStubServer(port);
    }

    public static void main(String[] args) throws Exception {
        GatewayStubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        server.mVerbose = true;
        System.out.println("gateway stand-in listening on 127.0.0.1:" + server.getPort());
        server.mAcceptor.join();
    }

    public int getPort() {
        return mServer.getLocalPort();
    }

    public void stop() {
        try {
            mServer.close();
        } catch (IOException ignored) {
            // already closed
        }
        for (Session session : mSessions) {
            session.close();
        }
        mPool.shutdownNow();
        // The listening port is released only when the blocked accept() returns, so a restart on
        // the same port waits for the acceptor.
        try {
            mAcceptor.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Sends a one-way PUSH message to every client past its handshake, encoded the way that
     * client last sent its requests. Returns how many clients it reached.
     */
    public int pushToAll(String servicePath, String body) {
        int count = 0;
        for (Session session : mSessions) {
            if (!session.handshaken) {
                continue;
            }
            try {
                byte[] data = encode(session, session.compress, session.dataHandle, body.getBytes(StandardCharsets.UTF_8));
                session.write(MessageProtos.Message.newBuilder()
                        .setType(MessageProtos.MessageType.PUSH)
                        .setIsOneway(true)
                        .setServicePath(servicePath)
                        .setCompress(session.compress)
                        .setDatahandle(session.dataHandle)
                        .setBody(ByteString.copyFrom(data))
                        .build());
                count++;
            } catch (IOException | GeneralSecurityException e) {
                session.close();
            }
        }
        return count;
    }

    /**
     * What the record services (adtrace.v2, sdkerr, bigdata) received at servicePath, oldest first:
     * {"service","path","client","body","code"}, code "500" when it was refused.
     */
    public List<JSONObject> received(String servicePath) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject entry : mServices.mReceived) {
            if (servicePath.equals(entry.getString("service"))) {
                list.add(entry);
            }
        }
        return list;
    }

    /**
     * While failing, the record service at servicePath answers every request with Gw-Code 500, and
     * "approute" answers Code 1 (no route).
     */
    public void setFailing(String servicePath, boolean failing) {
        if (failing) {
            mServices.mFailing.add(servicePath);
        } else {
            mServices.mFailing.remove(servicePath);
        }
    }

    /** The metadata of the last request to servicePath, or null before one arrived. */
    public Map<String, String> lastMetadata(String servicePath) {
        return mLastMeta.get(servicePath);
    }

    /** While banned, every request is refused with Gw-Code 102 (client IP banned). */
    public void setBanned(boolean banned) {
        mBanned = banned;
    }

    /** While holding, requests are read but get no reply, as from a stalled backend. */
    public void setHolding(boolean holding) {
        mHolding = holding;
    }

    private void acceptLoop() {
        while (!mServer.isClosed()) {
            try {
                Session session = new Session(mServer.accept());
                mSessions.add(session);
                try {
                    mPool.execute(() -> serve(session));
                } catch (RejectedExecutionException e) {
                    session.close();
                }
                if (mServer.isClosed()) {
                    session.close();
                }
            } catch (IOException e) {
                if (!mServer.isClosed()) {
                    log("accept failed: " + e);
                }
            }
        }
    }

    private void serve(Session session) {
        try {
            DataInputStream in = new DataInputStream(session.socket.getInputStream());
            while (true) {
                int magic = in.readInt();
                if (magic != MAGIC) {
                    throw new IOException("bad magic 0x" + Integer.toHexString(magic));
                }
                int length = in.readInt();
                if (length < 0 || length > MAX_FRAME) {
                    throw new IOException("bad frame length " + length);
                }
                byte[] payload = new byte[length];
                in.readFully(payload);
                MessageProtos.Message msg = MessageProtos.Message.parseFrom(payload);
                if (msg.getIsHeartbeat()) {
                    session.write(MessageProtos.Message.newBuilder()
                            .setType(MessageProtos.MessageType.RESP).setIsHeartbeat(true).build());
                } else if (msg.getId() == 1) {
                    handshake(session, msg);
                } else {
                    MessageProtos.Message answer = request(session, msg);
                    if (!msg.getIsOneway() && !mHolding) {
                        session.write(answer);
                    }
                }
            }
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            if (!session.socket.isClosed() && !(e instanceof EOFException)) {
                log("session " + session.socket.getRemoteSocketAddress() + " closed: " + e);
            }
        } finally {
            session.close();
            mSessions.remove(session);
        }
    }

    private void handshake(Session session, MessageProtos.Message msg) throws IOException, GeneralSecurityException {
        MessageProtos.Message.Builder reply = MessageProtos.Message.newBuilder()
                .setId(1)
                .setType(MessageProtos.MessageType.RESP);
        String clientPub = msg.getMetadataMap().get("Gw-Cpub");
        session.key = null;
        if (clientPub != null && !clientPub.isEmpty()) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"), mRandom);
            KeyPair pair = generator.generateKeyPair();
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(pair.getPrivate());
            agreement.doPhase(KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(clientPub))), true);
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret());
            session.key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
            reply.putMetadata("Gw-Spub", Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
        }
        session.appKey = msg.getMetadataMap().get("Gw-Key");
        session.handshaken = true;
        log("handshake from " + session.socket.getRemoteSocketAddress() + " key=" + session.appKey
                + " encrypted=" + (session.key != null));
        session.write(reply.build());
    }

    private MessageProtos.Message request(Session session, MessageProtos.Message msg) {
        Map<String, String> meta = new HashMap<>(msg.getMetadataMap());
        String httpPath = meta.getOrDefault("Http-Path", msg.getServiceMethod());
        Map<String, String> rspMeta = new HashMap<>();
        String text;
        mLastMeta.put(msg.getServicePath(), Map.copyOf(meta));
        if (!session.handshaken) {
            rspMeta.put("Gw-Code", "100");
            text = StubServices.fail("100", "handshake required");
        } else if (mBanned) {
            rspMeta.put("Gw-Code", "102");
            text = StubServices.fail("102", "client ip banned");
        } else {
            try {
                byte[] body = decode(session, msg.getCompress(), msg.getDatahandle(), msg.getBody().toByteArray());
                session.compress = msg.getCompress();
                session.dataHandle = msg.getDatahandle();
                meta.put("Client-Ip", session.socket.getInetAddress().getHostAddress());
                text = mServices.answer(msg.getServicePath(), httpPath, meta,
                        new String(body, StandardCharsets.UTF_8), rspMeta);
            } catch (IOException | GeneralSecurityException | RuntimeException e) {
                rspMeta.put("Gw-Code", "237");
                text = StubServices.fail("237", "undecodable request: " + e);
            }
        }
        log(msg.getServicePath() + "/" + httpPath + " #" + msg.getId() + " -> " + rspMeta.getOrDefault("Gw-Code", "0"));
        MessageProtos.CompressType compress = msg.getCompress();
        MessageProtos.DataHandleType dataHandle = msg.getDatahandle();
        byte[] out;
        try {
            out = encode(session, compress, dataHandle, text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            compress = MessageProtos.CompressType.NONE_COMPRESS;
            dataHandle = MessageProtos.DataHandleType.NONE_HANDLE;
            rspMeta.put("Gw-Code", "237");
            out = StubServices.fail("237", "cannot encode answer: " + e).getBytes(StandardCharsets.UTF_8);
        }
        return MessageProtos.Message.newBuilder()
                .setId(msg.getId())
                .setType(MessageProtos.MessageType.RESP)
                .setServicePath(msg.getServicePath())
                .setServiceMethod(msg.getServiceMethod())
                .putAllMetadata(rspMeta)
                .setCompress(compress)
                .setDatahandle(dataHandle)
                .setBody(ByteString.copyFrom(out))
                .build();
    }

    private byte[] decode(Session session, MessageProtos.CompressType compress, MessageProtos.DataHandleType dataHandle,
                          byte[] data) throws IOException, GeneralSecurityException {
        if (data.length == 0) {
            return data;
        }
        if (dataHandle == MessageProtos.DataHandleType.ENCRYPTION) {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, session.requireKey(), new GCMParameterSpec(128, data, 0, 12));
            data = cipher.doFinal(data, 12, data.length - 12);
        }
        switch (compress) {
            case GZIP:
                return readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
            case ZSTD:
                return readAll(new ZstdInputStream(new ByteArrayInputStream(data)));
            default:
                return data;
        }
    }

    private byte[] encode(Session session, MessageProtos.CompressType compress, MessageProtos.DataHandleType dataHandle,
                          byte[] data) throws IOException, GeneralSecurityException {
        switch (compress) {
            case GZIP:
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(buffer)) {
                    gzip.write(data);
                }
                data = buffer.toByteArray();
                break;
            case ZSTD:
                data = Zstd.compress(data);
                break;
            default:
                break;
        }
        if (dataHandle == MessageProtos.DataHandleType.ENCRYPTION) {
            byte[] iv = new byte[12];
            mRandom.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, session.requireKey(), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(data);
            data = new byte[12 + sealed.length];
            System.arraycopy(iv, 0, data, 0, 12);
            System.arraycopy(sealed, 0, data, 12, sealed.length);
        }
        return data;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    private void log(String line) {
        if (mVerbose) {
            System.out.println("[gateway-stub] " + line);
        }
    }

    private static final class Session {
        final Socket socket;
        final DataOutputStream out;
        volatile boolean handshaken;
        volatile SecretKey key;
        volatile String appKey;
        volatile MessageProtos.CompressType compress = MessageProtos.CompressType.NONE_COMPRESS;
        volatile MessageProtos.DataHandleType dataHandle = MessageProtos.DataHandleType.NONE_HANDLE;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            socket.setTcpNoDelay(true);
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        SecretKey requireKey() throws GeneralSecurityException {
            if (key == null) {
                throw new GeneralSecurityException("no session key: handshake carried no Gw-Cpub");
            }
            return key;
        }

        synchronized void write(MessageProtos.Message msg) throws IOException {
            byte[] payload = msg.toByteArray();
            out.writeInt(MAGIC);
            out.writeInt(payload.length);
            out.write(payload);
            out.flush();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }
}
