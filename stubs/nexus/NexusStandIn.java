// Stand-in for a Nexus repository (an outside server, not rebuilt): it stores what is PUT and serves
// it back. Start: java stubs/nexus/NexusStandIn.java PORT FOLDER
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class NexusStandIn {

    public static void main(String[] args) throws Exception {
        Path folder = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = folder.resolve(path.substring(1));
            byte[] body = new byte[0];
            int code = 404;
            // Any PUT is stored and answered 201 whatever its Authorization header, unlike a real
            // Nexus, which checks credentials before accepting an upload.
            if ("PUT".equals(exchange.getRequestMethod())) {
                Files.createDirectories(file.getParent());
                Files.copy(exchange.getRequestBody(), file, StandardCopyOption.REPLACE_EXISTING);
                code = 201;
            } else if (Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
                code = 200;
            }
            System.out.println(exchange.getRequestMethod() + " " + path + " " + code);
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Nexus stand-in on http://localhost:" + args[0] + "/ storing in " + folder.toAbsolutePath());
    }
}
