package com.normerel.stubs.server;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.protocol.JacksonJsonSupport;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.multipart.Attribute;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the support server (REST and socket.io), speaking what the README lists under
 * "Stand-in support server", on 127.0.0.1. One port serves both, as the SDK takes the socket endpoint of the connect reply for
 * socket.io and for startSupportStream, uploadFile and downloadFile alike: netty-socketio serves
 * /socket.io/ (protocol v2, Engine.IO 3, what io.socket:socket.io-client 1.0.0 speaks) and a
 * handler in front of it the REST paths. Sessions are issued for the codes given to addCode, each
 * with its socket.io namespace /{id}; the host's events are answered from the session's state
 * (StandInSession), which also offers the viewer's side as calls and, through command(), as text
 * lines.
 */
public class SupportServerStandIn {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final SocketIOServer server;
    private final Map<String, Map<String, Object>> codes = new HashMap<>();
    private final Map<String, StandInSession> sessions = new LinkedHashMap<>();
    private StandInSession lastSession;
    private int port;

    /**
     * port 0 takes a free one.
     */
    public SupportServerStandIn(int port) {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.setJsonSupport(new JacksonJsonSupport() {
            @Override
            protected void init(ObjectMapper objectMapper) {
                super.init(objectMapper);
                // netty-socketio puts a binary attachment into the JSON as base64 broken into
                // lines, which Jackson refuses unless told.
                objectMapper.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);
            }
        });
        server = new SocketIOServer(config);
        server.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                pipeline.addBefore(PACKET_HANDLER, "rest", new RestHandler());
            }
        });
    }

    public SupportServerStandIn start() {
        ChannelFuture bound = (ChannelFuture) server.startAsync().syncUninterruptibly();
        port = ((InetSocketAddress) bound.channel().localAddress()).getPort();
        return this;
    }

    public void stop() {
        server.stop();
    }

    /**
     * The REST base URL for ApiProvider (support/connect is resolved against it).
     */
    public String getBaseUrl() {
        return getEndpoint() + "/";
    }

    /**
     * The socket endpoint given in the connect reply (no trailing slash).
     */
    public String getEndpoint() {
        return "http://127.0.0.1:" + port;
    }

    /**
     * Makes the code known. Returns the connect reply it will give (without id, hostAuthToken and
     * servers), to change: "sessionfeatures" (chat, filetransfer full|push|pull|disabled,
     * remotecontrol, laserpointer), "userDescription" (the agent's name), "plugin_package_name".
     */
    public synchronized Map<String, Object> addCode(String code, String agentName) {
        Map<String, Object> reply = StandInSession.map("label", "Support session " + code, "pin", "1234",
                "sessionfeatures", StandInSession.map("chat", true, "filetransfer", "full",
                        "remotecontrol", true, "laserpointer", true),
                "settings", StandInSession.map("recording", false), "userDescription", agentName);
        codes.put(code, reply);
        return reply;
    }

    /**
     * The session issued for the code, or null before the host connected with it.
     */
    public synchronized StandInSession session(String code) {
        return sessions.get(code);
    }

    // ===== REST =====

    /**
     * POST support/connect {"code": …}: the session of a known code, issued at its first connect.
     */
    private synchronized Object[] connect(Map<String, Object> body) {
        String code = String.valueOf(body.get("code"));
        StandInSession session = sessions.get(code);
        if (!codes.containsKey(code) || session != null && session.isEnded()) {
            return new Object[]{new HttpResponseStatus(404, "Unknown session code"),
                    StandInSession.map("message", "Unknown session code")};
        }
        if (session == null) {
            session = new StandInSession(code, "s" + (sessions.size() + 1) + code.toLowerCase(),
                    codes.get(code));
            sessions.put(code, session);
            addNamespace(session);
        }
        lastSession = session;
        Map<String, Object> reply = new LinkedHashMap<>(session.connectReply);
        reply.put("id", session.id);
        reply.put("hostAuthToken", session.hostAuthToken);
        reply.put("servers", StandInSession.map("support", StandInSession.map("endpoint", getEndpoint())));
        return new Object[]{HttpResponseStatus.OK, reply};
    }

    private synchronized StandInSession sessionById(Object id, Object token) {
        for (StandInSession session : sessions.values()) {
            if (session.id.equals(id) && session.hostAuthToken.equals(token)) {
                return session;
            }
        }
        return null;
    }

    private class RestHandler extends ChannelInboundHandlerAdapter {
        @Override
        @SuppressWarnings("unchecked")
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            if (!(msg instanceof FullHttpRequest)
                    || new QueryStringDecoder(((FullHttpRequest) msg).uri()).path().startsWith("/socket.io")) {
                ctx.fireChannelRead(msg);
                return;
            }
            FullHttpRequest request = (FullHttpRequest) msg;
            // "{endpoint}/" + path gives "//path" when the endpoint ends in "/".
            String path = new QueryStringDecoder(request.uri()).path().replaceAll("^/+", "/");
            Object[] reply = {HttpResponseStatus.NOT_FOUND, StandInSession.map("message", "Not found")};
            try {
                if (path.endsWith("/support/connect")) {
                    reply = connect(JSON.readValue(ByteBufUtil.getBytes(request.content()), Map.class));
                } else if (path.equals("/startSupportStream") || path.endsWith("/startSupportStream")) {
                    Map<String, Object> body = JSON.readValue(ByteBufUtil.getBytes(request.content()), Map.class);
                    StandInSession session = sessionById(body.get("session_code"), body.get("host_auth_token"));
                    if (session != null) {
                        reply = new Object[]{HttpResponseStatus.OK, new HashMap<>()};
                    }
                } else if (path.equals("/uploadFile")) {
                    reply = upload(request);
                } else if (path.startsWith("/downloadFile/")) {
                    String[] parts = path.split("/");
                    StandInSession session = sessionById(parts.length == 6 ? parts[4] : null, parts.length == 6 ? parts[3] : null);
                    byte[] file = session != null && session.clientId.equals(parts[2]) ? session.offeredFile(parts[5]) : null;
                    if (file != null) {
                        reply = new Object[]{HttpResponseStatus.OK, file};
                    }
                }
            } catch (IOException | RuntimeException e) {
                reply = new Object[]{HttpResponseStatus.BAD_REQUEST, StandInSession.map("message", String.valueOf(e))};
            } finally {
                request.release();
            }
            byte[] content = reply[1] instanceof byte[] ? (byte[]) reply[1] : JSON.writeValueAsBytes(reply[1]);
            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                    (HttpResponseStatus) reply[0], Unpooled.wrappedBuffer(content));
            response.headers().set(HttpHeaderNames.CONTENT_TYPE,
                    reply[1] instanceof byte[] ? "application/octet-stream" : "application/json; charset=UTF-8");
            response.headers().set(HttpHeaderNames.CONTENT_LENGTH, content.length);
            response.headers().set(HttpHeaderNames.CONNECTION, "close");
            ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
        }

        /**
         * Multipart session_id, client_id, reconnect_token (the hostAuthToken) and userFile.
         */
        private Object[] upload(FullHttpRequest request) throws IOException {
            HttpPostRequestDecoder decoder = new HttpPostRequestDecoder(request);
            try {
                Map<String, String> fields = new HashMap<>();
                FileUpload file = null;
                for (InterfaceHttpData data : decoder.getBodyHttpDatas()) {
                    if (data instanceof FileUpload) {
                        file = (FileUpload) data;
                    } else if (data instanceof Attribute) {
                        fields.put(data.getName(), ((Attribute) data).getValue());
                    }
                }
                StandInSession session = sessionById(fields.get("session_id"), fields.get("reconnect_token"));
                if (session == null || file == null || !session.clientId.equals(fields.get("client_id"))) {
                    return new Object[]{HttpResponseStatus.BAD_REQUEST, StandInSession.map("message", "Bad upload")};
                }
                session.upload(file.getFilename(), file.get());
                return new Object[]{HttpResponseStatus.OK, StandInSession.map("success", true)};
            } finally {
                decoder.destroy();
            }
        }
    }

    // ===== socket.io =====

    /**
     * The namespace must exist before the host connects, so it is added when the session is
     * issued. Every listener acks inside itself: netty-socketio sends an empty ack for one that
     * returns without acking.
     */
    @SuppressWarnings("unchecked")
    private void addNamespace(StandInSession session) {
        SocketIONamespace namespace = server.addNamespace("/" + session.id);
        namespace.addConnectListener(client -> client.sendEvent("ready"));
        namespace.addDisconnectListener(client -> session.hostDisconnected(client));
        namespace.addEventListener("child-connect", Map.class, (client, identity, ack) -> {
            if (session.hostAuthToken.equals(identity.get("host_auth_token"))) {
                session.hostConnected(client);
                ack.sendAckData(StandInSession.map("success", true, "id", session.clientId, "role", "host",
                        "reconnect_token", session.reconnectToken, "override_token", session.overrideToken));
            } else {
                ack.sendAckData(StandInSession.map("success", false, "message", "Wrong host_auth_token"));
            }
        });
        namespace.addEventListener("child-subscribe", String.class, (client, channel, ack) -> {
            session.subscribe(channel, true);
            ack.sendAckData();
        });
        namespace.addEventListener("child-unsubscribe", String.class,
                (client, channel, ack) -> session.subscribe(channel, false));
        namespace.addMultiTypeEventListener("fetch", (client, args, ack) ->
                ack.sendAckData(null, session.fetch(args.first())), String.class, Object.class);
        namespace.addMultiTypeEventListener("request-set", (client, args, ack) -> {
            session.set(args.first(), args.second());
            ack.sendAckData();
        }, String.class, List.class);
        namespace.addMultiTypeEventListener("command", (client, args, ack) ->
                ack.sendAckData(session.command(args.first(), args.second(), args.get(2))),
                String.class, String.class, Object.class);
    }

    // ===== line commands =====

    /**
     * One text command, acting on the session last connected; returns what to print. See
     * README ("Stand-in support server") for the list.
     */
    public String command(String line) {
        String[] word = line.trim().split("\\s+", 3);
        String rest = word.length > 2 ? word[2] : "";
        StandInSession session;
        synchronized (this) {
            session = lastSession;
        }
        try {
            if (word[0].equals("code")) {
                addCode(word[1], rest.isEmpty() ? "Support Agent" : rest);
                return "code " + word[1] + " added";
            }
            if (session == null) {
                return "no session yet";
            }
            switch (word[0]) {
                case "join": session.joinViewer(word[1], rest.isEmpty() ? word[1] : rest); break;
                case "leave": session.leaveViewer(word[1]); break;
                case "chat": session.chat(word[1], rest); break;
                case "file": session.offerFile(word[1], Paths.get(rest).getFileName().toString(),
                        "application/octet-stream", Files.readAllBytes(Paths.get(rest))); break;
                case "request": session.requestPermission(word[1], rest); break;
                case "withdraw": session.withdrawRequest(word[1]); break;
                case "rc":
                case "lp": {
                    String[] xy = rest.split("\\s+");
                    session.mouse(word[0], "viewer", word[1], Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
                    break;
                }
                case "key": session.key("viewer", word[1], rest, rest.isEmpty() ? 0 : rest.charAt(0),
                        rest.isEmpty() ? 0 : Character.toUpperCase(rest.charAt(0))); break;
                case "setting": session.streamSetting(word[1], rest.matches("true|false")
                        ? (Object) Boolean.valueOf(rest) : (Object) Double.valueOf(rest)); break;
                case "terminate": session.terminate(); break;
                case "show": return session.show();
                default: return "unknown command: " + word[0];
            }
            return "ok";
        } catch (IOException | RuntimeException e) {
            return "failed: " + e;
        }
    }

    /**
     * Runs alone: java ... SupportServerStandIn [port] [CODE[=Agent name]]..., then reads line
     * commands from stdin.
     */
    public static void main(String[] args) throws IOException {
        SupportServerStandIn standIn = new SupportServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        for (int i = 1; i < args.length; i++) {
            String[] codeAndName = args[i].split("=", 2);
            standIn.addCode(codeAndName[0], codeAndName.length > 1 ? codeAndName[1] : "Support Agent");
        }
        standIn.start();
        System.out.println("Support server stand-in: REST base " + standIn.getBaseUrl()
                + ", socket endpoint " + standIn.getEndpoint());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.trim().isEmpty()) {
                System.out.println(standIn.command(line));
            }
        }
        standIn.stop();
    }
}
