/*
 * Stand-in for the anti-theft server (https://sec.vendor.example, http://sec.vendor.example and
 * https://sec.antitheft.example). It serves the app's API on 127.0.0.1, port 443 over HTTPS with
 * the certificate in the key store that javax.net.ssl.trustStore names (stubs/server.p12) and port
 * 80 over HTTP; stubs/hosts, given to the JVM as jdk.net.hosts.file, points the host names here.
 * register.do hands out a new MAC secret. The other paths check the AppMac Authorization header
 * against the secrets handed out and the path (401 if it fails) and its time against the server's
 * clock, which can be set off: more than five minutes apart answers {"r":"1050"} with the
 * server's Date. It keeps what it received, and whether over HTTPS, for a harness to read.
 */
package com.obtatec.server;

import com.obtatec.mac.AppMac;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class AntiTheftServer extends Handler.Abstract {
    private static final String URI_REG = "/api/fd/register.do";
    private static final List<String> SIGNED_URIS = Arrays.asList("/api/fd/cancel.do",
            "/api/fd/changecapacity.do", "/api/fd/uploadlockStatus.do", "/api/fd/uploadlocation.do");
    private static final long MAX_SKEW_MS = 5 * 60 * 1000L;
    private static final Pattern AUTH_FIELDS = Pattern.compile("id=\"([^\"]*)\",ts=\"(\\d+)\"");
    private static AntiTheftServer sServer;

    /** One request as it arrived, with the status it was answered with. */
    public static class Received {
        public final String path;
        public final String auth;
        public final String body;
        public final int status;
        public final String answer;
        public final boolean secure;

        Received(String path, String auth, String body, int status, String answer, boolean secure) {
            this.path = path;
            this.auth = auth;
            this.body = body;
            this.status = status;
            this.answer = answer;
            this.secure = secure;
        }
    }

    public final List<Received> received = new CopyOnWriteArrayList<>();
    private final Set<String> mSecrets = ConcurrentHashMap.newKeySet();
    private volatile long mClockOffsetMs;

    /** Starts the server once for this JVM and returns it. */
    public static synchronized AntiTheftServer launch() throws Exception {
        if (sServer == null) {
            AntiTheftServer handler = new AntiTheftServer();
            Server server = new Server();
            HttpConfiguration http = new HttpConfiguration();
            http.setSendDateHeader(false);
            HttpConfiguration https = new HttpConfiguration(http);
            https.addCustomizer(new SecureRequestCustomizer());
            SslContextFactory.Server ssl = new SslContextFactory.Server();
            ssl.setKeyStorePath(System.getProperty("javax.net.ssl.trustStore"));
            ssl.setKeyStorePassword(System.getProperty("javax.net.ssl.trustStorePassword"));
            ServerConnector plain = new ServerConnector(server, new HttpConnectionFactory(http));
            plain.setHost("127.0.0.1");
            plain.setPort(80);
            ServerConnector secure = new ServerConnector(server, ssl, new HttpConnectionFactory(https));
            secure.setHost("127.0.0.1");
            secure.setPort(443);
            server.setConnectors(new Connector[] {plain, secure});
            server.setHandler(handler);
            server.start();
            sServer = handler;
        }
        return sServer;
    }

    public void setClockOffset(long offsetMs) {
        mClockOffsetMs = offsetMs;
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        String path = request.getHttpURI().getPath();
        String body = Content.Source.asString(request, StandardCharsets.UTF_8);
        String auth = request.getHeaders().get("Authorization");
        long now = System.currentTimeMillis() + mClockOffsetMs;
        int status = 200;
        String answer = "";
        if (URI_REG.equals(path)) {
            String secret = UUID.randomUUID().toString();
            mSecrets.add(secret);
            answer = "{\"s\":\"" + secret + "\"}";
        } else if (!SIGNED_URIS.contains(path)) {
            status = 404;
        } else {
            Matcher fields = AUTH_FIELDS.matcher(auth == null ? "" : auth);
            long signedMs = fields.find() ? Long.parseLong(fields.group(2)) * 1000 : 0;
            if (signedMs == 0 || !signedWithIssuedSecret(auth, fields.group(1), path, signedMs)) {
                status = 401;
            } else if (Math.abs(signedMs - now) > MAX_SKEW_MS) {
                answer = "{\"r\":\"1050\"}";
            }
        }
        received.add(new Received(path, auth, body, status, answer, request.isSecure()));
        response.setStatus(status);
        response.getHeaders().put("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                Instant.ofEpochMilli(now).atZone(ZoneOffset.UTC)));
        Content.Sink.write(response, true, answer, callback);
        return true;
    }

    private boolean signedWithIssuedSecret(String auth, String userId, String path, long signedMs) {
        for (String secret : mSecrets) {
            if (AppMac.getAuth(secret, userId, path, signedMs).equals(auth)) {
                return true;
            }
        }
        return false;
    }
}
