/*
 * Base of the server stand-ins (the update server and the quiz server can't be had here): a small
 * HTTP server on 127.0.0.1 at a free port, or an HTTPS one whose key is the certificate that the
 * test JVM trusts (javax.net.ssl.trustStore, set in the pom: stubs/server/standin.p12).
 */
package de.sytalin.basicapp.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.http.entity.ContentType;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The constructor binds port 0 so the system picks a free port, which authority() reads back.
 * Every request reaches handle(exchange), which passes the decoded path to the subclass and closes
 * the exchange even when the subclass throws. Subclasses read input with parameters(), which keeps
 * only pairs with a non-empty name. They reply with send(), where an empty body is announced as
 * length -1 so no body is sent.
 */
public abstract class StandInServer implements HttpHandler, AutoCloseable {

    private final HttpServer server;

    protected StandInServer() throws IOException {
        this(false);
    }

    protected StandInServer(boolean https) throws IOException {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", 0);
        if (https) {
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(trustedContext()));
            server = httpsServer;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", this);
        server.start();
    }

    /** TLS with the key of the certificate that the JVM trusts */
    private static SSLContext trustedContext() throws IOException {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** host:port of the server */
    public String authority() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            handle(exchange, exchange.getRequestURI().getPath());
        } finally {
            exchange.close();
        }
    }

    protected abstract void handle(HttpExchange exchange, String path) throws IOException;

    /** the query of a GET (UTF-8) or the form of a POST (the charset its Content-Type names, else ISO-8859-1) */
    protected static Map<String, String> parameters(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        Charset charset = StandardCharsets.UTF_8;
        if ("POST".equals(exchange.getRequestMethod())) {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            query = body.toString(StandardCharsets.ISO_8859_1);
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            Charset named = contentType == null ? null : ContentType.parse(contentType).getCharset();
            charset = named != null ? named : StandardCharsets.ISO_8859_1;
        }
        Map<String, String> parameters = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    parameters.put(URLDecoder.decode(pair.substring(0, equals), charset),
                            URLDecoder.decode(pair.substring(equals + 1), charset));
                }
            }
        }
        return parameters;
    }

    protected static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
    }

    protected static void send(HttpExchange exchange, String text) throws IOException {
        send(exchange, 200, text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
