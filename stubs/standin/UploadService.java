/*
 * STAND-IN for the customer's upload service, for tests and tries only; the real service can't be
 * had here. A small HTTPS server written from the exporter's calls alone:
 * - a request without the accepted basic credentials gets 401 and a Basic challenge;
 * - GET answers 200 (the exporter's connection test);
 * - POST with header "part" appends the body to the upload named by the headers customer_id,
 *   datatype and timestamp; parts must come in order from 0;
 * - POST without "part" closes that upload: 400 unless "total_length" equals the bytes received,
 *   else the upload is stored as <customer_id>_<datatype>_<timestamp>.gz in the folder, and
 *   "final_transaction: true" is recorded as a "Batch complete" line on standard output.
 *
 * java -cp target/test-classes standin.UploadService CUSTOMER_ID PASSWORD FOLDER [PORT]
 * The port defaults to 443; the TLS key is stubs/uploadservice.p12 (password "changeit"), or the
 * PKCS12 file named by -Dstandin.keystore.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class UploadService {
    private final String authorization;
    private final Path folder;
    private final Map<String, ByteArrayOutputStream> uploads = new HashMap<String, ByteArrayOutputStream>();
    private final Map<String, Integer> partsReceived = new HashMap<String, Integer>();

    UploadService(String customerId, String password, Path folder) {
        this.authorization = "Basic " + Base64.getEncoder()
                .encodeToString((customerId + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.folder = folder;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 443;
        UploadService service = new UploadService(args[0], args[1], Paths.get(args[2]));
        Files.createDirectories(service.folder);

        char[] secret = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "stubs/uploadservice.p12"))) {
            keys.load(in, secret);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, secret);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try {
                service.handle(exchange);
            } catch (RuntimeException e) {
                respond(exchange, 400, e.toString());
            }
        });
        server.start();
        System.out.println("Upload service stand-in listening on port " + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        Headers headers = exchange.getRequestHeaders();
        if (!authorization.equals(headers.getFirst("Authorization"))) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"upload\"");
            respond(exchange, 401, "Unauthorized");
            return;
        }
        if (exchange.getRequestMethod().equals("GET")) {
            respond(exchange, 200, "OK");
            return;
        }
        String name = headers.getFirst("customer_id") + "_" + headers.getFirst("datatype") + "_"
                + headers.getFirst("timestamp");
        String part = headers.getFirst("part");
        if (part != null) {
            ByteArrayOutputStream upload = uploads.computeIfAbsent(name, n -> new ByteArrayOutputStream());
            int expected = partsReceived.getOrDefault(name, 0);
            if (Integer.parseInt(part) != expected) {
                respond(exchange, 400, "Expected part " + expected);
                return;
            }
            upload.write(body);
            partsReceived.put(name, expected + 1);
            respond(exchange, 200, "Part " + part + " received");
            return;
        }
        ByteArrayOutputStream upload = uploads.getOrDefault(name, new ByteArrayOutputStream());
        if (Long.parseLong(headers.getFirst("total_length")) != upload.size()) {
            respond(exchange, 400, "total_length does not match the " + upload.size() + " bytes received");
            return;
        }
        uploads.remove(name);
        partsReceived.remove(name);
        Path file = folder.resolve(name + ".gz");
        Files.write(file, upload.toByteArray());
        System.out.println("Stored " + file);
        if ("true".equals(headers.getFirst("final_transaction"))) {
            System.out.println("Batch complete: " + name);
        }
        respond(exchange, 200, "Upload stored");
    }

    private static void respond(HttpExchange exchange, int status, String message) throws IOException {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
