/*
 * Stand-in for the Qiniu object storage service, which can't be reached here, for the SDK's Qiniu
 * jobs on loopback. Not Qiniu's code: written from what the real qiniu-java-sdk sends. JDK only.
 *
 * - An HTTPS server on loopback with a self-signed certificate for the Qiniu host names, made at
 *   start with the JDK's keytool into TRUSTSTORE (PKCS12, password changeit). It serves resumable
 *   upload v2 (init, part, complete) with upload tokens, and POST /delete/{entry} with "Qiniu"
 *   management tokens; both are checked against ACCESS_KEY and SECRET_KEY (HMAC-SHA1).
 * - A CONNECT relay on loopback at PROXY_PORT that sends the Qiniu host names to that server.
 *   Point the JVM at it with -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PROXY_PORT
 *   -Djavax.net.ssl.trustStore=TRUSTSTORE -Djavax.net.ssl.trustStorePassword=changeit.
 * - Private downloads over plain HTTP on loopback at DOWNLOAD_PORT (the config's browseUrl):
 *   GET /{key}?e=..&token=.. while the link is valid and signed; one download domain for all
 *   buckets. Objects are kept in memory.
 *
 * Run: java stubs/QiniuStandIn.java [ACCESS_KEY SECRET_KEY PROXY_PORT DOWNLOAD_PORT TRUSTSTORE]
 * (defaults: qiniu-ak qiniu-sk 8888 8889 qiniu-stand-in.p12)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class QiniuStandIn {

    static final String[] DOMAINS = {"qiniup.com", "qbox.me", "qiniuapi.com", "qiniuio.com", "qiniu.com"};
    static final Pattern UPLOAD = Pattern.compile("/buckets/([^/]+)/objects/([^/]+)/uploads(?:/([^/]+)(?:/(\\d+))?)?");
    static final Pattern POLICY_SCOPE = Pattern.compile("\"scope\"\\s*:\\s*\"([^\"]*)\"");
    static final Pattern POLICY_DEADLINE = Pattern.compile("\"deadline\"\\s*:\\s*(\\d+)");
    static final Pattern PART = Pattern.compile("\"partNumber\"\\s*:\\s*(\\d+)");

    static String accessKey;
    static String secretKey;
    /** "bucket:key" -> content */
    static final Map<String, byte[]> OBJECTS = new ConcurrentHashMap<>();
    /** uploadId -> "bucket:key" and its parts */
    static final Map<String, String> UPLOAD_ENTRIES = new ConcurrentHashMap<>();
    static final Map<String, Map<Integer, byte[]>> UPLOAD_PARTS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        accessKey = args.length > 0 ? args[0] : "qiniu-ak";
        secretKey = args.length > 1 ? args[1] : "qiniu-sk";
        int proxyPort = args.length > 2 ? Integer.parseInt(args[2]) : 8888;
        int downloadPort = args.length > 3 ? Integer.parseInt(args[3]) : 8889;
        Path trustStore = Path.of(args.length > 4 ? args[4] : "qiniu-stand-in.p12").toAbsolutePath();
        InetAddress loopback = InetAddress.getLoopbackAddress();

        HttpsServer api = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        api.setHttpsConfigurator(new HttpsConfigurator(sslContext(trustStore)));
        api.createContext("/", QiniuStandIn::api);
        api.setExecutor(Executors.newCachedThreadPool());
        api.start();

        HttpServer download = HttpServer.create(new InetSocketAddress(loopback, downloadPort), 0);
        download.createContext("/", QiniuStandIn::download);
        download.setExecutor(Executors.newCachedThreadPool());
        download.start();

        ServerSocket relay = new ServerSocket(proxyPort, 50, loopback);
        System.out.println("Qiniu stand-in: proxy 127.0.0.1:" + proxyPort + ", downloads http://127.0.0.1:" + downloadPort
                + ", trust store " + trustStore);
        while (true) {
            Socket client = relay.accept();
            new Thread(() -> relay(client, api.getAddress().getPort())).start();
        }
    }

    /** 用 keytool 生成自签名证书，作为服务端密钥库，也作为客户端的信任库 */
    static SSLContext sslContext(Path store) throws Exception {
        Files.deleteIfExists(store);
        StringBuilder names = new StringBuilder("SAN=");
        for (String domain : DOMAINS) {
            names.append("dns:").append(domain).append(",dns:*.").append(domain).append(',');
        }
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "qiniu", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=qiniu-stand-in", "-ext", names.substring(0, names.length() - 1), "-storetype", "PKCS12",
                "-keystore", store.toString(), "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + output);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store.toFile())) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** CONNECT host:443 -> the HTTPS server, only for the Qiniu host names */
    static void relay(Socket client, int apiPort) {
        try (client; Socket server = new Socket(InetAddress.getLoopbackAddress(), apiPort)) {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.write(b);
            }
            String[] request = head.toString(StandardCharsets.ISO_8859_1).split("[ \r\n]");
            String host = request.length > 1 ? request[1].replaceFirst(":\\d+$", "") : "";
            OutputStream out = client.getOutputStream();
            if (!request[0].equals("CONNECT") || !qiniuHost(host)) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            Thread back = new Thread(() -> pipe(server, client));
            back.start();
            pipe(client, server);
            back.join();
        } catch (Exception e) {
            // 连接被任一方关闭
        }
    }

    static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // 连接被任一方关闭
        }
    }

    static boolean qiniuHost(String host) {
        for (String domain : DOMAINS) {
            if (host.equals(domain) || host.endsWith("." + domain)) {
                return true;
            }
        }
        return false;
    }

    static void api(HttpExchange exchange) throws IOException {
        try (exchange) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getRawPath();
            String method = exchange.getRequestMethod();
            Matcher upload = UPLOAD.matcher(path);
            if (upload.matches()) {
                upload(exchange, upload, body);
            } else if (method.equals("POST") && path.startsWith("/delete/")) {
                if (!managementTokenValid(exchange, body)) {
                    json(exchange, 401, "{\"error\":\"bad token\"}");
                    return;
                }
                boolean removed = OBJECTS.remove(decode(path.substring("/delete/".length()))) != null;
                json(exchange, removed ? 200 : 612, removed ? "{}" : "{\"error\":\"no such file or directory\"}");
            } else {
                json(exchange, 404, "{\"error\":\"not found\"}");
            }
        }
    }

    static void upload(HttpExchange exchange, Matcher upload, byte[] body) throws IOException {
        String bucket = upload.group(1);
        // A "~" key is turned into null and the object is stored under "bucket:null"; Qiniu
        // instead names an object uploaded without a key after its hash.
        String key = upload.group(2).equals("~") ? null : decode(upload.group(2));
        String uploadId = upload.group(3);
        String method = exchange.getRequestMethod();
        if (!uploadTokenValid(exchange.getRequestHeaders().getFirst("Authorization"), bucket, key)) {
            json(exchange, 401, "{\"error\":\"bad token\"}");
            return;
        }
        if (uploadId == null && method.equals("POST")) {
            String id = Long.toHexString(System.nanoTime());
            UPLOAD_ENTRIES.put(id, bucket + ":" + key);
            UPLOAD_PARTS.put(id, new ConcurrentHashMap<>());
            json(exchange, 200, "{\"uploadId\":\"" + id + "\",\"expireAt\":" + (System.currentTimeMillis() / 1000 + 86400) + "}");
            return;
        }
        Map<Integer, byte[]> parts = UPLOAD_PARTS.get(uploadId);
        if (parts == null) {
            json(exchange, 612, "{\"error\":\"no such uploadId\"}");
        } else if (upload.group(4) != null && method.equals("PUT")) {
            parts.put(Integer.parseInt(upload.group(4)), body);
            String md5 = HexFormat.of().formatHex(digest("MD5", body));
            json(exchange, 200, "{\"etag\":\"" + md5 + "\",\"md5\":\"" + md5 + "\"}");
        } else if (upload.group(4) == null && method.equals("POST")) {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            Matcher part = PART.matcher(new String(body, StandardCharsets.UTF_8));
            while (part.find()) {
                content.writeBytes(parts.get(Integer.parseInt(part.group(1))));
            }
            // The object is written whether the token's scope named only the bucket or bucket:key;
            // Qiniu refuses to overwrite an existing key when the scope names only the bucket.
            OBJECTS.put(UPLOAD_ENTRIES.remove(uploadId), content.toByteArray());
            UPLOAD_PARTS.remove(uploadId);
            // The hash here is plain SHA-1 in URL-safe Base64; Qiniu's hash is its etag, which
            // puts a prefix byte before the SHA-1 and, above 4 MB, hashes the block digests, so
            // hash values differ from Qiniu's.
            String hash = Base64.getUrlEncoder().encodeToString(digest("SHA-1", content.toByteArray()));
            json(exchange, 200, "{\"hash\":\"" + hash + "\",\"key\":\"" + key + "\"}");
        } else {
            json(exchange, 405, "{\"error\":\"method not allowed\"}");
        }
    }

    /** UpToken ak:sign:policy，policy 的 scope 为 bucket 或 bucket:key，deadline 未过 */
    static boolean uploadTokenValid(String authorization, String bucket, String key) {
        if (authorization == null || !authorization.startsWith("UpToken ")) {
            return false;
        }
        String[] token = authorization.substring("UpToken ".length()).split(":");
        if (token.length != 3 || !token[0].equals(accessKey) || !token[1].equals(sign(token[2]))) {
            return false;
        }
        String policy = decode(token[2]);
        Matcher scope = POLICY_SCOPE.matcher(policy);
        Matcher deadline = POLICY_DEADLINE.matcher(policy);
        // Only scope and deadline are read from the policy; other fields Qiniu enforces, such as
        // fsizeLimit, mimeLimit or insertOnly, are ignored here.
        return scope.find() && deadline.find() && Long.parseLong(deadline.group(1)) > System.currentTimeMillis() / 1000
                && (scope.group(1).equals(bucket) || scope.group(1).equals(bucket + ":" + key));
    }

    /** Qiniu ak:sign，签名内容为方法、路径、Host、Content-Type、X-Qiniu-* 头与表单请求体 */
    static boolean managementTokenValid(HttpExchange exchange, byte[] body) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String query = exchange.getRequestURI().getRawQuery();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        StringBuilder data = new StringBuilder(exchange.getRequestMethod()).append(' ').append(exchange.getRequestURI().getRawPath())
                .append(query == null ? "" : "?" + query)
                .append("\nHost: ").append(exchange.getRequestHeaders().getFirst("Host"));
        if (contentType != null) {
            data.append("\nContent-Type: ").append(contentType);
        }
        Map<String, String> qiniuHeaders = new TreeMap<>();
        exchange.getRequestHeaders().forEach((name, values) -> {
            if (name.toLowerCase().startsWith("x-qiniu-") && name.length() > "x-qiniu-".length()) {
                StringBuilder canonical = new StringBuilder();
                for (String word : name.toLowerCase().split("-")) {
                    canonical.append(canonical.length() == 0 ? "" : "-").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
                }
                qiniuHeaders.put(canonical.toString(), values.get(0));
            }
        });
        qiniuHeaders.forEach((name, value) -> data.append('\n').append(name).append(": ").append(value));
        data.append("\n\n");
        if (body.length > 0 && contentType != null && !contentType.equals("application/octet-stream")) {
            data.append(new String(body, StandardCharsets.UTF_8));
        }
        // Only the "Qiniu" token form is accepted; Qiniu's management API also accepts "QBox"
        // tokens.
        return ("Qiniu " + accessKey + ":" + sign(data.toString())).equals(authorization);
    }

    /** GET /{key}?e=deadline&token=ak:sign，签名内容为 http://Host/{key}?e=deadline */
    static void download(HttpExchange exchange) throws IOException {
        try (exchange) {
            String query = exchange.getRequestURI().getRawQuery();
            int tokenAt = query == null ? -1 : query.lastIndexOf("&token=");
            if (tokenAt < 0 || !query.startsWith("e=")) {
                json(exchange, 401, "{\"error\":\"download token not specified\"}");
                return;
            }
            String signed = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getRawPath()
                    + "?" + query.substring(0, tokenAt);
            if (!query.substring(tokenAt + "&token=".length()).equals(accessKey + ":" + sign(signed))) {
                json(exchange, 401, "{\"error\":\"bad token\"}");
                return;
            }
            if (Long.parseLong(query.substring(2, tokenAt)) < System.currentTimeMillis() / 1000) {
                json(exchange, 401, "{\"error\":\"token out of date\"}");
                return;
            }
            String key = exchange.getRequestURI().getPath().substring(1);
            byte[] content = OBJECTS.entrySet().stream().filter(e -> e.getKey().substring(e.getKey().indexOf(':') + 1).equals(key))
                    .map(Map.Entry::getValue).findFirst().orElse(null);
            if (content == null) {
                json(exchange, 404, "{\"error\":\"Document not found\"}");
                return;
            }
            // Every download is served as application/octet-stream; Qiniu answers with the MIME
            // type stored for the object.
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
            exchange.getResponseBody().write(content);
        }
    }

    static void json(HttpExchange exchange, int status, String json) throws IOException {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("X-Reqid", Long.toHexString(System.nanoTime()));
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        exchange.getResponseBody().write(data);
    }

    static String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getUrlEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String decode(String urlSafeBase64) {
        return new String(Base64.getUrlDecoder().decode(urlSafeBase64), StandardCharsets.UTF_8);
    }

    static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
