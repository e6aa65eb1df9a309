/*
 * Stand-in for the app's update servers (upd.mirror1.example to upd.mirror4.example), which can't be had here.
 * It serves HTTPS on 127.0.0.1:443 the files of a folder, one subfolder per host name taken from the request's
 * Host header; a missing file answers 404. Its key is server.p12 beside it (self-signed for the four names),
 * given to the JVM as javax.net.ssl.keyStore and as the app's trust store; the hosts file beside it points the
 * names at this machine (jdk.net.hosts.file). pom.xml's surefire argLine sets all three.
 */
package updateserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import javax.net.ssl.SSLContext;

public class UpdateServer {

    public static HttpsServer start(Path folder) throws IOException, GeneralSecurityException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            Path file = folder.resolve(host + exchange.getRequestURI().getPath());
            System.out.println("update server: " + host + exchange.getRequestURI());
            if (Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}
