package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the update server (which cannot be had here): serves one folder over HTTP on
 * loopback. GET returns a file (honouring "Range: bytes=N-"), HEAD answers 200 when the file is
 * there (the panic file is tested so). appcast.xml is served signed with the project's appcast key
 * (stubs/updateserver/appcast-private.pem, whose certificate is the app's asset
 * appcast-public.keystore): SHA256withRSA over its path= and url= tokens in file order, put into
 * an empty &lt;signature/&gt;. An appcast whose signature is already filled is served as it is.
 *
 * Run: java -cp CLASSES updateserver.UpdateServer FOLDER [PORT] and set the app's pref
 * remoteAppcastUrl to the URL it prints.
 */
public class UpdateServer {

    public static final String KEY_FILE = "stubs/updateserver/appcast-private.pem";
    public static final Pattern EMPTY_SIGNATURE = Pattern.compile("<signature\\s*/>|<signature>\\s*</signature>");

    public final File folder;
    public final PrivateKey key;
    public HttpServer server;

    public UpdateServer(File folder) throws Exception {
        this.folder = folder;
        String pem = new String(Files.readAllBytes(new File(KEY_FILE).toPath()), StandardCharsets.US_ASCII);
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        this.key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    /** Starts on 127.0.0.1 (port 0: any free port) and returns the folder's URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return getUrl();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The appcast with its signature filled in, as the server sends it. */
    public String signAppcast(String xml) throws Exception {
        Matcher empty = EMPTY_SIGNATURE.matcher(xml);
        if (!empty.find()) {
            return xml;
        }
        StringBuilder signed = new StringBuilder();
        for (String token : xml.split("\\s+")) {
            if (token.startsWith("path=") || token.startsWith("url=")) {
                signed.append(token);
            }
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(signed.toString().getBytes(StandardCharsets.UTF_8));
        String base64 = Base64.getEncoder().encodeToString(signature.sign());
        return xml.substring(0, empty.start()) + "<signature>" + base64 + "</signature>" + xml.substring(empty.end());
    }

    public void handle(HttpExchange exchange) throws IOException {
        try {
            String name = exchange.getRequestURI().getPath();
            File file = new File(folder, name).getCanonicalFile();
            if (!file.getPath().startsWith(folder.getCanonicalPath()) || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            if (file.getName().equals("appcast.xml")) {
                body = signAppcast(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            }
            if (exchange.getRequestMethod().equals("HEAD")) {
                exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            int from = 0;
            String range = exchange.getRequestHeaders().getFirst("Range");
            boolean partial = range != null && range.matches("bytes=\\d+-");
            if (partial) {
                from = Math.min(Integer.parseInt(range.substring(6, range.length() - 1)), body.length);
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            }
            exchange.sendResponseHeaders(partial ? 206 : 200, body.length - from == 0 ? -1 : body.length - from);
            OutputStream out = exchange.getResponseBody();
            out.write(body, from, body.length - from);
            out.close();
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    public static void main(String[] args) throws Exception {
        UpdateServer server = new UpdateServer(new File(args[0]));
        System.out.println(server.start(args.length > 1 ? Integer.parseInt(args[1]) : 8080));
    }
}
