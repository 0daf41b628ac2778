/*
 * Stand-in for an S3-compatible object server (the role MinIO plays for the SDK), for the MinIO
 * jobs on loopback, since no MinIO server is served here. Path-style requests only; buckets, their
 * policy and objects are kept in memory; request signatures are not checked. It answers the
 * requests the minio client sends for the SDK: list buckets; head, create, delete bucket; get
 * bucket location; put and get bucket policy; put, get, head and delete object; with S3's XML
 * errors. JDK classes only.
 *
 * Run: java stubs/S3StandIn.java PORT
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executors;

public class S3StandIn {

    static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE',' dd MMM yyyy HH':'mm':'ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
    static final DateTimeFormatter XML_DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH':'mm':'ss'.'SSS'Z'", Locale.US).withZone(ZoneOffset.UTC);

    record StoredObject(byte[] data, String contentType, String etag, Instant modified) {
    }

    static class Bucket {
        final Instant created = Instant.now();
        final Map<String, StoredObject> objects = new ConcurrentSkipListMap<>();
        volatile String policy;
    }

    static final Map<String, Bucket> BUCKETS = new ConcurrentSkipListMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", S3StandIn::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("S3 stand-in listening on http://127.0.0.1:" + port);
    }

    static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            int slash = path.indexOf('/', 1);
            String bucketName = slash < 0 ? path.substring(1) : path.substring(1, slash);
            String key = slash < 0 ? "" : path.substring(slash + 1);
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (bucketName.isEmpty()) {
                listBuckets(exchange);
            } else if (key.isEmpty()) {
                bucket(exchange, bucketName, query == null ? "" : query, body);
            } else {
                object(exchange, bucketName, key, body);
            }
        }
    }

    static void listBuckets(HttpExchange exchange) throws IOException {
        StringBuilder xml = new StringBuilder("<ListAllMyBucketsResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">"
                + "<Owner><ID>stand-in</ID><DisplayName>stand-in</DisplayName></Owner><Buckets>");
        BUCKETS.forEach((name, bucket) -> xml.append("<Bucket><Name>").append(name).append("</Name><CreationDate>")
                .append(XML_DATE.format(bucket.created)).append("</CreationDate></Bucket>"));
        sendXml(exchange, 200, xml.append("</Buckets></ListAllMyBucketsResult>").toString());
    }

    static void bucket(HttpExchange exchange, String name, String query, byte[] body) throws IOException {
        String method = exchange.getRequestMethod();
        Bucket bucket = BUCKETS.get(name);
        if (method.equals("PUT") && query.isEmpty()) {
            // Any request body, such as a CreateBucketConfiguration naming a region, is ignored;
            // S3 creates the bucket in the region it names.
            if (BUCKETS.putIfAbsent(name, new Bucket()) != null) {
                error(exchange, 409, "BucketAlreadyOwnedByYou", name, null);
                return;
            }
            exchange.getResponseHeaders().set("Location", "/" + name);
            exchange.sendResponseHeaders(200, -1);
        } else if (bucket == null) {
            error(exchange, 404, "NoSuchBucket", name, null);
        } else if (method.equals("HEAD")) {
            exchange.sendResponseHeaders(200, -1);
        } else if (method.equals("GET") && query.startsWith("location")) {
            // Always answers us-east-1 whatever the bucket; S3 reports the bucket's own region.
            sendXml(exchange, 200, "<LocationConstraint xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">us-east-1</LocationConstraint>");
        } else if (method.equals("PUT") && query.startsWith("policy")) {
            // The policy is stored as sent without parsing; S3 rejects a malformed policy with
            // MalformedPolicy.
            bucket.policy = new String(body, StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(204, -1);
        } else if (method.equals("GET") && query.startsWith("policy")) {
            if (bucket.policy == null) {
                error(exchange, 404, "NoSuchBucketPolicy", name, null);
                return;
            }
            send(exchange, 200, "application/json", bucket.policy.getBytes(StandardCharsets.UTF_8));
        } else if (method.equals("DELETE") && query.isEmpty()) {
            if (!bucket.objects.isEmpty()) {
                error(exchange, 409, "BucketNotEmpty", name, null);
                return;
            }
            BUCKETS.remove(name);
            exchange.sendResponseHeaders(204, -1);
        } else {
            // A GET on a bucket with no query, which S3 answers with an object listing, ends here
            // with 501.
            error(exchange, 501, "NotImplemented", name, null);
        }
    }

    static void object(HttpExchange exchange, String bucketName, String key, byte[] body) throws IOException {
        String method = exchange.getRequestMethod();
        Bucket bucket = BUCKETS.get(bucketName);
        if (bucket == null) {
            error(exchange, 404, "NoSuchBucket", bucketName, key);
            return;
        }
        switch (method) {
            case "PUT" -> {
                String etag = "\"" + HexFormat.of().formatHex(md5(body)) + "\"";
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                // Only Content-Type is kept; x-amz-meta-* user metadata, which S3 stores and
                // returns on GET and HEAD, is dropped.
                bucket.objects.put(key, new StoredObject(body, type == null ? "application/octet-stream" : type, etag, Instant.now()));
                exchange.getResponseHeaders().set("ETag", etag);
                exchange.sendResponseHeaders(200, -1);
            }
            case "GET", "HEAD" -> {
                StoredObject object = bucket.objects.get(key);
                if (object == null) {
                    error(exchange, 404, "NoSuchKey", bucketName, key);
                    return;
                }
                exchange.getResponseHeaders().set("ETag", object.etag());
                exchange.getResponseHeaders().set("Last-Modified", HTTP_DATE.format(object.modified()));
                if (method.equals("HEAD")) {
                    exchange.getResponseHeaders().set("Content-Type", object.contentType());
                    exchange.getResponseHeaders().set("Content-Length", String.valueOf(object.data().length));
                    exchange.sendResponseHeaders(200, -1);
                } else {
                    // A Range header is ignored and the whole object is sent with 200; S3 answers
                    // a range request with 206 and only the requested bytes.
                    send(exchange, 200, object.contentType(), object.data());
                }
            }
            case "DELETE" -> {
                bucket.objects.remove(key);
                exchange.sendResponseHeaders(204, -1);
            }
            default -> error(exchange, 501, "NotImplemented", bucketName, key);
        }
    }

    static void error(HttpExchange exchange, int status, String code, String bucket, String key) throws IOException {
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        String resource = "/" + bucket + (key == null ? "" : "/" + key);
        sendXml(exchange, status, "<Error><Code>" + code + "</Code><Message>" + code + "</Message><BucketName>" + bucket
                + "</BucketName>" + (key == null ? "" : "<Key>" + escape(key) + "</Key>") + "<Resource>" + escape(resource)
                + "</Resource><RequestId>" + System.nanoTime() + "</RequestId></Error>");
    }

    static void sendXml(HttpExchange exchange, int status, String xml) throws IOException {
        send(exchange, status, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        exchange.getResponseBody().write(data);
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
