// Stand-in for the site's /api/geo-check endpoint, which can't be had here. Run it as
//   java stubs/geo/GeoCheckServer.java PORT [blocked-address...]
// It listens on loopback and answers 403 to a client whose address is in the blocked list (its
// stand-in for a region lookup) and 200 to any other, printing each request's User-Agent and status.
package geo;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

public class GeoCheckServer {

    public static HttpServer start(int port, List<String> blocked) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/geo-check", exchange -> {
            String client = exchange.getRemoteAddress().getAddress().getHostAddress();
            int status = blocked.contains(client) ? 403 : 200;
            System.out.println(exchange.getRequestHeaders().getFirst("User-Agent") + " -> " + status);
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Arrays.asList(args).subList(1, args.length));
    }
}
