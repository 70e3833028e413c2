// Stand-in for the recruitment site's server (https://recruit.example/oprec/web/main/), which can't be had
// here: a small working replacement on the JDK's HTTPS server. Its key is the store that the tests' JVM
// trusts (javax.net.ssl.trustStore), which the build makes with keytool. It keeps registrants in memory and
// takes its settings (phase, texts, news, passed NRPs) from stubs/recruit.properties or from the caller.
// The app reaches it through the JVM's proxy settings: a small proxy answers CONNECT and relays the bytes.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RecruitServer {
    static final String BASE = "/oprec/web/main/";
    static final String FIELDS = ",.,.,.,.";
    static final String PARTS = "<!><!><!>";

    final Properties settings = new Properties();
    final Map<String, Map<String, String>> registrants = new LinkedHashMap<>();
    final HttpsServer server;
    final ServerSocket proxy;

    public RecruitServer(String settingsFile) throws Exception {
        try (Reader reader = new FileReader(settingsFile, StandardCharsets.UTF_8)) {
            settings.load(reader);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        keys.init(KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), password), password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(BASE, this::handle);
        server.start();
        proxy = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        new Thread(this::tunnel).start();
    }

    public int port() {
        return proxy.getLocalPort();
    }

    public void stop() throws IOException {
        proxy.close();
        server.stop(0);
    }

    /** Answers each CONNECT, skipping its head, then relays the bytes both ways to the HTTPS server. */
    void tunnel() {
        try {
            while (true) {
                Socket client = proxy.accept();
                InputStream request = client.getInputStream();
                for (int ends = 0; ends < 4; ) {
                    int c = request.read();
                    ends = c < 0 ? 4 : c == "\r\n\r\n".charAt(ends) ? ends + 1 : c == '\r' ? 1 : 0;
                }
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                Socket site = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
                new Thread(() -> relay(site, client)).start();
                new Thread(() -> relay(client, site)).start();
            }
        } catch (IOException closed) {
        }
    }

    static void relay(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException closed) {
        }
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(BASE.length());
        String answer;
        if (path.equals("register") && exchange.getRequestMethod().equals("POST"))
            answer = register(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        else if (path.startsWith("phase/"))
            answer = phase(path.substring("phase/".length()));
        else if (path.equals("news"))
            answer = String.join(FIELDS, "init", text("news.title"), text("news.content"));
        else
            answer = null;
        byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    String register(Map<String, String> form) {
        String nrp = form.get("nrp");
        for (Map<String, String> registrant : registrants.values())
            if (registrant.get("nrp").equals(nrp))
                return "register" + PARTS + "Failed";
        String id = String.valueOf(registrants.size() + 1);
        registrants.put(id, form);
        return "register" + PARTS + "Success" + PARTS + id;
    }

    String phase(String id) {
        String phase = settings.getProperty("phase");
        Map<String, String> registrant = registrants.get(id);
        boolean passed = registrant != null
                && Arrays.asList(settings.getProperty("passed").split(",")).contains(registrant.get("nrp"));
        return String.join(FIELDS, "init", phase, text(phase.equals("1") ? "registration" : "announcement"),
                registrant == null ? "" : registrant.get("nama"), settings.getProperty("news"), passed ? "1" : "0");
    }

    String text(String key) {
        return settings.getProperty(key).replace("\n", "<newline>");
    }

    static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
        }
        return form;
    }
}
