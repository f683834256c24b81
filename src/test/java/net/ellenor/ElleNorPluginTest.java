/*
 * Boots a StandInServer in a temporary folder before each test, with a config.yml that holds the
 * key test-key and a port found free just before. It then drives the plug-in over real HTTP and
 * through dispatched commands. The token helper recomputes the HMAC independently of AuthUtil, and
 * signed stamps each request with the current second. Each test leaves a running server for stop
 * to shut down, so a test that boots another server must store it in the server field. Player
 * UUIDs are derived the offline-mode way, which matches the keys the whitelist command of
 * StandInServer uses.
 */
package net.ellenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Runs the plug-in in the stand-in server, as a server admin and an API client use it.
 */
class ElleNorPluginTest {

    /**
     * Shared by all tests and pinned to HTTP/1.1, so the client never attempts an HTTP/2 upgrade
     * on these plain-http requests.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    /**
     * JUnit supplies a fresh folder per test, which serves as the server folder, and deletes it
     * afterwards.
     */
    @TempDir
    Path dir;
    private StandInServer server;
    private JavaPlugin plugin;
    /**
     * The port that call targets; a test that writes a new config must also reassign this field.
     */
    private int port;

    /**
     * Records messages rather than printing them, and holds ellenor.admin only when admin is true,
     * so assertions see exactly what the plug-in sent to that sender.
     */
    private static class Sender implements CommandSender {
        final boolean admin;
        final List<String> messages = new ArrayList<>();

        Sender(boolean admin) {
            this.admin = admin;
        }

        @Override
        public boolean hasPermission(String permission) {
            return admin && permission.equals("ellenor.admin");
        }

        @Override
        public void sendMessage(String message) {
            messages.add(message);
        }
    }

    @BeforeEach
    void start() throws Exception {
        // The config must exist before start: the default-config copy then leaves it alone, and
        // the plug-in listens on the chosen port.
        port = writeConfig("");
        startServer(dir);
    }

    @AfterEach
    void stop() {
        // Dispatching stop disables the plug-in and ends the tick loop; a second stop after
        // stopFreesThePort changes nothing, because setEnabled(false) on a disabled plug-in does
        // not run onDisable.
        server.dispatchCommand(server, "stop");
    }

    private void startServer(Path folder) throws Exception {
        server = new StandInServer(folder.toFile(), false);
        // The plug-in is loaded from wherever the compiled ElleNorPlugin class lives, so
        // plugin.yml must sit in that same class folder or jar.
        plugin = server.start(ElleNorPlugin.class.getProtectionDomain().getCodeSource().getLocation());
    }

    /** Writes config.yml with the test key, a free port and the extra lines; returns the port. */
    private int writeConfig(String extra) throws IOException {
        int freePort;
        // Port 0 lets the OS choose a free port; the socket is closed before returning so that the
        // plug-in can bind the same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        Path config = Files.createDirectories(dir.resolve("plugins/ElleNor")).resolve("config.yml");
        // extra is appended verbatim after the two required keys, as startFailuresDisableThePlugin
        // does with its HTTPS lines.
        Files.writeString(config, "api-key: test-key\nserver-port: " + freePort + "\n" + extra);
        return freePort;
    }

    /**
     * Builds the expected token by hand rather than through AuthUtil, so a change in how AuthUtil
     * signs shows up as refused requests.
     */
    private static String token(long timestamp) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("test-key".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return HexFormat.of().formatHex(mac.doFinal(Long.toString(timestamp).getBytes(StandardCharsets.UTF_8)));
    }

    private static String player(String name, String uuid) {
        return new JSONObject().put("playerName", name).put("playerUUID", uuid).toString();
    }

    private static String player(String name) {
        return player(name, uuid(name));
    }

    private static String uuid(String name) {
        // The offline-mode UUID, derived the same way as in the whitelist command of
        // StandInServer, so player(name) and "whitelist add name" refer to one entry.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** Returns the HTTP status, a space and the body. */
    private String call(String method, String path, String body, long timestamp, String token) throws Exception {
        // The timestamp header is always sent; only the token can be left out, which makes an
        // unsigned request.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .method(method, HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/json")
                .header("x-ellenor-timestamp", Long.toString(timestamp));
        if (token != null) {
            request.header("x-ellenor-auth-token", token);
        }
        HttpResponse<String> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
        return response.statusCode() + " " + response.body();
    }

    private String signed(String method, String path, String body) throws Exception {
        // Whole Unix seconds, the same decimal value the token is computed over.
        long now = System.currentTimeMillis() / 1000;
        return call(method, path, body, now, token(now));
    }

    @Test
    void startWritesTheDefaultConfig() throws Exception {
        // Stops the server from start and boots a new one in an empty subfolder, so no config.yml
        // exists and the plug-in writes its bundled default.
        stop();
        startServer(dir.resolve("fresh"));
        String config = Files.readString(dir.resolve("fresh/plugins/ElleNor/config.yml"));
        assertTrue(config.contains("api-key: YOUR_SECRET_API_KEY_HERE"), config);
    }

    @Test
    void addsAPlayerOnce() throws Exception {
        assertEquals("200 {\"status\":\"Whitelisted\"}", signed("POST", "/whitelist", player("Steve")));
        // A repeated add answers 200 with a different status rather than an error; removal below
        // behaves the same way.
        assertEquals("200 {\"status\":\"Already Whitelisted\"}", signed("POST", "/whitelist", player("Steve")));
    }

    @Test
    void removesAPlayerOnce() throws Exception {
        // Alex is whitelisted through the server's own command, so the removal finds an entry the
        // plug-in did not create.
        server.dispatchCommand(server, "whitelist add Alex");
        assertEquals("200 {\"status\":\"Removed\"}", signed("DELETE", "/whitelist", player("Alex")));
        assertEquals("200 {\"status\":\"Already Removed\"}", signed("DELETE", "/whitelist", player("Alex")));
    }

    @Test
    void rejectsUnsignedUnparsableAndUnroutedRequests() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // Unsigned requests go without a body: NanoHTTPD would read one left unread as the next request.
        assertTrue(call("POST", "/whitelist", "", now, null).startsWith("401 "));
        // A token computed for a different second does not match the timestamp that was sent.
        assertTrue(call("POST", "/whitelist", "", now, token(now + 1)).startsWith("401 "));
        // The token is correct, yet a timestamp 31 seconds old is still refused.
        assertTrue(call("POST", "/whitelist", "", now - 31, token(now - 31)).startsWith("401 "));
        assertTrue(signed("POST", "/whitelist", "{").startsWith("400 "));
        // A valid signature on the wrong path or with an unrouted method such as PUT gives 404.
        assertTrue(signed("POST", "/other", player("Steve")).startsWith("404 "));
        assertTrue(signed("PUT", "/whitelist", player("Steve")).startsWith("404 "));
    }

    @Test
    void answersErrorsForInvalidPlayers() throws Exception {
        assertTrue(signed("POST", "/whitelist", "{\"playerName\":\"Steve\"}").contains("Missing playerUUID or playerName"));
        assertTrue(signed("DELETE", "/whitelist", player("Steve extra")).contains("Invalid playerName"));
        assertTrue(signed("POST", "/whitelist", player("Steve", "not-a-uuid")).contains("Invalid UUID string"));
        // Steve paired with the offline UUID of Herobrine passes validation, yet the add is
        // reported as failed.
        assertTrue(signed("POST", "/whitelist", player("Steve", uuid("Herobrine")))
                .contains("Failed to add Steve to whitelist."));
    }

    @Test
    void reloadRestartsOnTheNewPortForAdminsOnly() throws Exception {
        Sender admin = new Sender(true);
        Sender other = new Sender(false);
        // Moves to a new free port, so the final request succeeds only if a reload restarted the
        // web server there.
        port = writeConfig("");
        // dl reloads just as ellenor does; the extra argument in the third call gets the usage
        // line instead, and the non-admin gets only the permission message.
        server.dispatchCommand(admin, "dl reload");
        server.dispatchCommand(other, "ellenor reload");
        server.dispatchCommand(admin, "ellenor reload now");
        assertEquals(List.of("\u00A7aElleNor configuration reloaded and web server restarted.", "\u00A7eUsage: /ellenor reload"), admin.messages);
        assertEquals(List.of("\u00A7cYou do not have permission to use this command."), other.messages);
        assertEquals("200 {\"status\":\"Whitelisted\"}", signed("POST", "/whitelist", player("Steve")));
    }

    @Test
    void tabCompletesReloadForAdminsOnly() {
        // reload is offered only to a sender holding ellenor.admin, whether the command is typed
        // as ellenor or as its alias dl.
        assertEquals(List.of("reload"), server.tabComplete(new Sender(true), "ellenor re"));
        assertEquals(List.of(), server.tabComplete(new Sender(false), "dl re"));
    }

    @Test
    void startFailuresDisableThePlugin() throws Exception {
        // Keeps the port occupied so that the restart cannot bind it.
        try (ServerSocket taken = new ServerSocket(0)) {
            Files.writeString(dir.resolve("plugins/ElleNor/config.yml"), "server-port: " + taken.getLocalPort());
            Sender admin = new Sender(true);
            server.dispatchCommand(admin, "ellenor reload");
            // A failed restart leaves the plug-in disabled rather than enabled without a web
            // server.
            assertFalse(plugin.isEnabled());
            assertEquals(List.of("\u00A7cElleNor web server failed to restart and the plugin is disabled. See the console."), admin.messages);
        }
        // Asks for HTTPS with a keystore file that does not exist.
        writeConfig("use-https: true\nkeystore-path: " + dir.resolve("missing.jks"));
        // Runs onEnable again only because the plug-in is currently disabled; failing to start
        // there disables it again.
        plugin.setEnabled(true);
        assertFalse(plugin.isEnabled());
    }

    @Test
    void stopFreesThePort() throws Exception {
        server.dispatchCommand(server, "stop");
        // Once stopped, a connection to the old port is refused (ConnectException is an
        // IOException), so the web server released its socket.
        assertThrows(IOException.class, () -> new Socket("localhost", port).close());
    }
}
