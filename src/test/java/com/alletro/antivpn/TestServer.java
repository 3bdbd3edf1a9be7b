/*
 * Starts the console server on a new temp folder with the built plug-in jar copied into plugins/,
 * and waits for the enable line, so each test starts from freshly written config, messages and
 * whitelist. A static block starts one LookupServices per JVM and points the JVM's HTTP and HTTPS
 * proxy settings and trust store at it, so the plug-in's requests reach it. Tests drive the server
 * only by typing console lines and scanning captured output, where await keeps a read cursor.
 */
package com.alletro.antivpn;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.ConsoleServer;
import standin.LookupServices;

/**
 * The console server stand-in on a fresh folder with the built plug-in jar in plugins/, and the
 * lookup services stand-in on a free loopback port behind this JVM's proxy and trust-store settings.
 */
final class TestServer implements AutoCloseable {
    static final String API_KEY = "test-key";

    static {
        try {
            // Port 0 lets the OS choose a free port, which is read back through port() below.
            LookupServices lookups = new LookupServices(0, API_KEY, new File("stubs/lookup.p12"), "changeit", new File("stubs/ranges.csv"));
            Thread thread = new Thread(lookups::serve);
            // A daemon thread keeps the serving loop from holding the JVM open after the tests.
            thread.setDaemon(true);
            thread.start();
            for (String scheme : new String[]{"http", "https"}) {
                System.setProperty(scheme + ".proxyHost", "127.0.0.1");
                System.setProperty(scheme + ".proxyPort", String.valueOf(lookups.port()));
            }
            System.setProperty("javax.net.ssl.trustStore", "stubs/lookup.p12");
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        } catch (Exception e) {
            // Failing here fails class initialisation, so every test that creates a TestServer
            // errors.
            throw new ExceptionInInitializerError(e);
        }
    }

    final File dataFolder;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final ConsoleServer server;
    private final Thread mainThread;
    private int seen;

    TestServer() throws Exception {
        Path root = Files.createTempDirectory("server");
        Files.createDirectories(root.resolve("plugins"));
        // The plugin.jar system property must name the built jar. Without it, Path.of gets null
        // and throws.
        Files.copy(Path.of(System.getProperty("plugin.jar")), root.resolve("plugins/antivpn.jar"));
        dataFolder = root.resolve("plugins/AntiVPN").toFile();
        // Autoflush sends each printed line to the buffer straight away, where await can see it.
        server = new ConsoleServer(root.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
        mainThread = new Thread(server::run, "main");
        mainThread.start();
        await("AntiVPN enabled.");
    }

    /** Types a console line. */
    void type(String line) {
        server.console(line);
    }

    /** Waits for text after what earlier calls saw, and gives the whole line it stands in. */
    String await(String text) throws InterruptedException {
        // await polls every 20 ms for up to ten seconds, then fails the test.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            String out = output();
            int at = out.indexOf(text, seen);
            if (at >= 0) {
                int lineEnd = out.indexOf('\n', at);
                // Moving the cursor past the match stops the next await from finding the same text
                // again, for example a second Verdict line.
                seen = at + text.length();
                // The whole surrounding line is returned trimmed, from the newline before the
                // match to the next one or the end of the output.
                return out.substring(out.lastIndexOf('\n', at) + 1, lineEnd < 0 ? out.length() : lineEnd).trim();
            }
            // The failure message shows only output after the cursor, which is what this call
            // searched.
            if (System.currentTimeMillis() > end) fail("No '" + text + "' in:\n" + out.substring(seen));
            Thread.sleep(20);
        }
    }

    String output() {
        return output.toString(StandardCharsets.UTF_8);
    }

    /** Sets a config.yml value, as an admin edits the file, then runs antivpn reload. */
    void config(String path, Object value) throws Exception {
        File file = new File(dataFolder, "config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set(path, value);
        config.save(file);
        // Awaiting the reload reply makes sure the next step runs under the new settings, and it
        // also moves the cursor past that reply.
        type("antivpn reload");
        await("reloaded");
    }

    @Override
    public void close() throws Exception {
        type("stop");
        // The wait for shutdown is capped at ten seconds.
        mainThread.join(10_000);
    }
}
