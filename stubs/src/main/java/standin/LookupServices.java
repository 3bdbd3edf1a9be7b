// Stand-in for the three IP lookup services (ip-api, proxycheck, IPQualityScore): a loopback HTTP
// proxy that answers each service's requests itself, from the ranges in a small data file.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A plain request (absolute URI) is answered directly; a CONNECT is answered 200 and the tunnel is
 * served as TLS with the key store's certificate. Arguments: port api-key key-store password ranges.
 */
public final class LookupServices {
    private static final Range UNLISTED = new Range(0, 0, "", 0, "", "", 0, "");

    private final ServerSocket server;
    private final String apiKey;
    private final SSLContext tls;
    private final List<Range> ranges = new ArrayList<>();

    /** One line of the data file: cidr,type,risk,country code,country,asn,isp. */
    private record Range(int network, int mask, String type, int risk, String countryCode, String country, int asn, String isp) {
        boolean is(String... types) {
            return List.of(types).contains(type);
        }
    }

    public LookupServices(int port, String apiKey, File keyStore, String password, File data) throws Exception {
        this.apiKey = apiKey;
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, password.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password.toCharArray());
        tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        for (String line : Files.readAllLines(data.toPath())) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split(",");
            String[] cidr = f[0].split("/");
            int prefix = Integer.parseInt(cidr[1]);
            int mask = prefix == 0 ? 0 : -1 << (32 - prefix);
            ranges.add(new Range(ipv4(cidr[0]) & mask, mask, f[1], Integer.parseInt(f[2]), f[3], f[4], Integer.parseInt(f[5]), f[6]));
        }
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws Exception {
        LookupServices services = new LookupServices(Integer.parseInt(args[0]), args[1], new File(args[2]), args[3], new File(args[4]));
        System.out.println("Lookup services stand-in listening on 127.0.0.1:" + services.port());
        services.serve();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void serve() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                new Thread(() -> handle(socket), "lookup " + socket.getPort()).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void handle(Socket socket) {
        try (socket) {
            String[] request = readHead(socket.getInputStream()).split(" ");
            if (!request[0].equals("CONNECT")) {
                respond(socket.getOutputStream(), request[1]);
                return;
            }
            socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            socket.getOutputStream().flush();
            try (Socket tunnel = tls.getSocketFactory().createSocket(socket, null, true)) {
                respond(tunnel.getOutputStream(), readHead(tunnel.getInputStream()).split(" ")[1]);
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("Lookup stand-in: " + e);
        }
    }

    /** Reads the request line and headers byte by byte, so nothing after them is taken; gives the request line. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            head.write(b);
            if (head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) break;
        }
        return head.toString(StandardCharsets.ISO_8859_1).split("\r\n")[0];
    }

    private void respond(OutputStream out, String target) throws IOException {
        URI uri = URI.create(target);
        String path = uri.getRawPath();
        String query = uri.getRawQuery();
        String body;
        int status = 200;
        if (path.startsWith("/json/")) {
            body = ipApi(decode(path.substring("/json/".length())));
        } else if (path.startsWith("/v2/")) {
            String key = query == null ? "" : query.replaceAll("^(?:.*&)?key=([^&]*).*$|.*", "$1");
            body = proxyCheck(decode(path.substring("/v2/".length())), decode(key));
        } else if (path.startsWith("/api/json/ip/")) {
            String[] keyAndIp = path.substring("/api/json/ip/".length()).split("/", 2);
            body = ipQualityScore(decode(keyAndIp[1]), decode(keyAndIp[0]));
        } else {
            status = 404;
            body = "{\"message\":\"not found\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + " " + (status == 200 ? "OK" : "Not Found") + "\r\nContent-Type: application/json"
                + "\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    private String ipApi(String ip) {
        try {
            Range r = find(ip);
            // The mobile field is always false here, while ip-api reports it per address.
            return "{\"status\":\"success\",\"country\":" + q(r.country()) + ",\"countryCode\":" + q(r.countryCode())
                    + ",\"isp\":" + q(r.isp()) + ",\"as\":" + q(r.asn() > 0 ? "AS" + r.asn() + " " + r.isp() : "")
                    + ",\"proxy\":" + r.is("vpn", "proxy", "tor") + ",\"hosting\":" + r.is("hosting")
                    + ",\"mobile\":false,\"query\":" + q(ip) + "}";
        } catch (IllegalArgumentException e) {
            return "{\"status\":\"fail\",\"message\":" + q(e.getMessage()) + ",\"query\":" + q(ip) + "}";
        }
    }

    private String proxyCheck(String ip, String key) {
        try {
            // A missing key is refused here, while proxycheck answers keyless queries within a
            // small daily allowance.
            if (!key.equals(apiKey)) throw new IllegalArgumentException("API Key supplied is not valid.");
            Range r = find(ip);
            String type = r.is("vpn") ? "VPN" : r.is("tor") ? "TOR" : r.is("hosting") ? "Hosting" : "Residential";
            return "{\"status\": \"ok\", " + q(ip) + ": {\"asn\": " + q(r.asn() > 0 ? "AS" + r.asn() : "")
                    + ", \"provider\": " + q(r.isp()) + ", \"country\": " + q(r.country()) + ", \"isocode\": " + q(r.countryCode())
                    + ", \"proxy\": " + q(r.is("vpn", "proxy", "tor") ? "yes" : "no") + ", \"type\": " + q(type) + "}}";
        } catch (IllegalArgumentException e) {
            return "{\"status\": \"error\", \"message\": " + q(e.getMessage()) + "}";
        }
    }

    private String ipQualityScore(String ip, String key) {
        try {
            if (!key.equals(apiKey)) throw new IllegalArgumentException("Invalid or unauthorized key.");
            Range r = find(ip);
            return "{\"success\":true,\"fraud_score\":" + r.risk() + ",\"country_code\":" + q(r.countryCode())
                    + ",\"ISP\":" + q(r.isp()) + (r.asn() > 0 ? ",\"ASN\":" + r.asn() : "")
                    + ",\"proxy\":" + r.is("vpn", "proxy", "tor") + ",\"vpn\":" + r.is("vpn") + ",\"tor\":" + r.is("tor")
                    + ",\"active_vpn\":" + r.is("vpn") + ",\"active_tor\":" + r.is("tor") + "}";
        } catch (IllegalArgumentException e) {
            return "{\"success\":false,\"message\":" + q(e.getMessage()) + "}";
        }
    }

    /** The range that holds ip, or an empty one; a malformed, private or loopback ip throws. */
    private Range find(String ip) {
        int value = ipv4(ip);
        try {
            InetAddress address = InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(value).array());
            if (address.isSiteLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isAnyLocalAddress()) {
                throw new IllegalArgumentException("private range");
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("invalid query");
        }
        // An address outside every listed range gets empty names and no flags, while the real
        // services would still report its country and provider.
        return ranges.stream().filter(r -> (value & r.mask()) == r.network()).findFirst().orElse(UNLISTED);
    }

    private static int ipv4(String ip) {
        String[] parts = ip.split("\\.", -1);
        // Only dotted IPv4 is accepted, so an IPv6 query fails here, while the real services
        // answer IPv6 as well.
        if (parts.length != 4) throw new IllegalArgumentException("invalid query");
        int value = 0;
        for (String part : parts) {
            if (!part.matches("\\d{1,3}") || Integer.parseInt(part) > 255) throw new IllegalArgumentException("invalid query");
            value = value << 8 | Integer.parseInt(part);
        }
        return value;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static String q(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
