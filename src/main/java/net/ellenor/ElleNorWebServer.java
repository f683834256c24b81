/*
 * Serves an HTTP or HTTPS endpoint at /whitelist where POST adds a player and DELETE removes one,
 * both using a JSON body with playerUUID and playerName. Each request is first checked against a
 * timestamp header and a token that AuthUtil derives from the API key. Then the body is parsed and
 * the request is routed by path and method. A handler replies at once with a chunked 200 response
 * that reads from a pipe. The whitelist check and console command run later on a server scheduler
 * thread. A task one tick after that re-checks the result and writes the final JSON into the pipe,
 * which closes it.
 */
package net.ellenor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import fi.iki.elonen.NanoHTTPD;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public class ElleNorWebServer extends NanoHTTPD {

    private final ElleNorPlugin plugin;
    private final String apiKey;
    /**
     * Allowed clock difference in either direction. A timestamp of 1000 is accepted while the
     * server's clock reads between 970 and 1030 seconds.
     */
    private static final long AUTH_WINDOW_SECONDS = 30;

    private final boolean isFolia;

    /**
     * Any HTTPS setup error is rethrown as IOException, and a busy port surfaces as BindException
     * from start. ElleNorPlugin catches both and disables itself.
     */
    public ElleNorWebServer(int port, ElleNorPlugin plugin, String apiKey, boolean useHttps, String keystorePath, String keystorePassword, String keyPassword, boolean isFolia) throws IOException {
        super(port);
        this.plugin = plugin;
        this.apiKey = apiKey;
        this.isFolia = isFolia;

        if (useHttps) {
            try {
                // The keystore password unlocks the JKS file, and the separate key password
                // unlocks the private key inside it.
                KeyStore keyStore = KeyStore.getInstance("JKS");
                try (FileInputStream fis = new FileInputStream(keystorePath)) {
                    keyStore.load(fis, keystorePassword.toCharArray());
                }

                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keyStore, keyPassword.toCharArray());

                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Null trust managers and random source select the JDK defaults; only the server's
                // own key material is configured.
                sslContext.init(kmf.getKeyManagers(), null, null);
                makeSecure(sslContext.getServerSocketFactory(), null);
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to set up HTTPS: ", e);
                throw new IOException(e);
            }
        }

        // With daemon set to false, the listener thread is not a daemon, so it runs until stop()
        // is called.
        start(SOCKET_READ_TIMEOUT, false);
        plugin.getLogger().info("ElleNor Web Server started on port " + port + (useHttps ? " (HTTPS)" : ""));
    }

    @Override
    public Response serve(IHTTPSession session) {
        // NanoHTTPD stores header names in lower case, so these keys must be lower case too.
        String clientAuthToken = session.getHeaders().get("x-ellenor-auth-token");
        String clientTimestampStr = session.getHeaders().get("x-ellenor-timestamp");

        // Authentication happens before the body is read, so rejected requests never have their
        // bodies parsed.
        if (clientTimestampStr == null || !authenticate(clientAuthToken, clientTimestampStr)) {
            return newFixedLengthResponse(NanoHTTPD.Response.Status.UNAUTHORIZED, "application/json", createJsonError("Authentication failed.").toString());
        }

        final JSONObject body;
        try {
            Map<String, String> files = new HashMap<>();
            // For a non-form POST body, NanoHTTPD stores the raw text under "postData"; it drops a
            // DELETE's body, so that one is read here by its Content-Length. An absent body
            // becomes an empty object, which the handlers then reject as missing fields.
            if (session.getMethod() == Method.DELETE) {
                // A missing Content-Length reads nothing. A non-numeric one throws, which the
                // catch below turns into 400.
                int length = Integer.parseInt(session.getHeaders().getOrDefault("content-length", "0"));
                String raw = new String(session.getInputStream().readNBytes(length), StandardCharsets.UTF_8).trim();
                if (!raw.isEmpty()) files.put("postData", raw);
            } else {
                session.parseBody(files);
            }
            String postData = files.get("postData");
            // Text that is not a JSON object throws here and also becomes 400.
            body = (postData != null) ? new JSONObject(postData) : new JSONObject();
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "application/json", createJsonError("Could not parse request body.").toString());
        }

        try {
            String uri = session.getUri();
            // The path must match exactly; for example, GET /whitelist or POST /whitelist/ both
            // get 404.
            if ("/whitelist".equals(uri)) {
                if (session.getMethod() == Method.POST) {
                    return handleWhitelistAdd(body);
                } else if (session.getMethod() == Method.DELETE) {
                    return handleWhitelistRemove(body);
                }
            }
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "application/json", createJsonError("Invalid endpoint.").toString());
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Error processing " + session.getUri(), e);
            // Exceptions raised while a handler sets up its pipe end up here; failures inside
            // scheduled tasks are reported through the pipe instead.
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "application/json", createJsonError("Internal server error: " + e.getMessage()).toString());
        }
    }

    /**
     * Returns before any work is done; the HTTP status is always 200, and the JSON "status" field
     * carries the outcome. Every branch of the task writes to the pipe exactly once, and that
     * write closes it and ends the response.
     */
    private Response handleWhitelistAdd(JSONObject body) throws IOException {
        PipedInputStream inputStream = new PipedInputStream();
        PipedOutputStream outputStream = new PipedOutputStream(inputStream);

        scheduleServerTask(() -> {
            try {
                // optString returns "" for a missing key, so the emptiness check also catches
                // absent fields.
                String playerUUIDStr = body.optString("playerUUID");
                String playerName = body.optString("playerName");

                if (playerUUIDStr == null || playerUUIDStr.isEmpty() || playerName == null || playerName.isEmpty()) {
                    writeJsonResponse(outputStream, createJsonError("Missing playerUUID or playerName in request body."));
                    return;
                }

                // The name is pasted into a console command, so whitespace or control characters
                // would add arguments or break the line.
                if (!isSingleArgument(playerName)) {
                    writeJsonResponse(outputStream, createJsonError("Invalid playerName in request body."));
                    return;
                }

                plugin.getLogger().info("[ElleNor]: Processing whitelist add request for " + playerName);
                // A malformed UUID throws IllegalArgumentException, which the catch below reports
                // as an internal error.
                UUID playerUUID = UUID.fromString(playerUUIDStr);
                OfflinePlayer p = Bukkit.getOfflinePlayer(playerUUID);

                // The pre-check looks up the UUID, while the command below acts on the name.
                if (p.isWhitelisted()) {
                    writeJsonResponse(outputStream, new JSONObject().put("status", "Already Whitelisted"));
                    return;
                }

                // dispatchCommand does not report whether the whitelist changed, so the result is
                // checked again afterwards.
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "whitelist add " + playerName);

                // Waiting one tick lets the command take effect before the re-check; on this path
                // the pipe is written and closed only here.
                scheduleDelayedServerTask(() -> {
                    OfflinePlayer updatedP = Bukkit.getOfflinePlayer(playerUUID);
                    if (updatedP.isWhitelisted()) {
                        plugin.getLogger().info("[ElleNor]: " + playerName + " successfully added to the whitelist.");
                        writeJsonResponse(outputStream, new JSONObject().put("status", "Whitelisted"));
                    } else {
                        plugin.getLogger().warning("[ElleNor]: Verification failed. Could not add " + playerName + " to whitelist.");
                        writeJsonResponse(outputStream, createJsonError("Failed to add " + playerName + " to whitelist."));
                    }
                }, 1L);

            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Error in handleWhitelistAdd task", e);
                writeJsonResponse(outputStream, createJsonError("An internal error occurred: " + e.getMessage()));
            }
        });

        return newChunkedResponse(Response.Status.OK, "application/json", inputStream);
    }

    /**
     * Mirrors handleWhitelistAdd with the whitelist checks inverted, and the same single write
     * that closes the pipe.
     */
    private Response handleWhitelistRemove(JSONObject body) throws IOException {
        PipedInputStream inputStream = new PipedInputStream();
        PipedOutputStream outputStream = new PipedOutputStream(inputStream);

        scheduleServerTask(() -> {
            try {
                String playerUUIDStr = body.optString("playerUUID");
                String playerName = body.optString("playerName");

                if (playerUUIDStr == null || playerUUIDStr.isEmpty() || playerName == null || playerName.isEmpty()) {
                    writeJsonResponse(outputStream, createJsonError("Missing playerUUID or playerName in request body."));
                    return;
                }

                if (!isSingleArgument(playerName)) {
                    writeJsonResponse(outputStream, createJsonError("Invalid playerName in request body."));
                    return;
                }

                plugin.getLogger().info("[ElleNor]: Processing whitelist remove request for " + playerName);
                UUID playerUUID = UUID.fromString(playerUUIDStr);
                OfflinePlayer p = Bukkit.getOfflinePlayer(playerUUID);

                // A player who is not whitelisted is reported as already removed, and no command
                // is sent.
                if (!p.isWhitelisted()) {
                    writeJsonResponse(outputStream, new JSONObject().put("status", "Already Removed"));
                    return;
                }

                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "whitelist remove " + playerName);

                scheduleDelayedServerTask(() -> {
                    OfflinePlayer updatedP = Bukkit.getOfflinePlayer(playerUUID);
                    if (!updatedP.isWhitelisted()) {
                        plugin.getLogger().info("[ElleNor]: " + playerName + " successfully removed from the whitelist.");
                        writeJsonResponse(outputStream, new JSONObject().put("status", "Removed"));
                    } else {
                        plugin.getLogger().warning("[ElleNor]: Verification failed. Could not remove " + playerName + " from whitelist.");
                        writeJsonResponse(outputStream, createJsonError("Failed to remove " + playerName + " from whitelist."));
                    }
                }, 1L);

            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Error in handleWhitelistRemove task", e);
                writeJsonResponse(outputStream, createJsonError("An internal error occurred: " + e.getMessage()));
            }
        });

        return newChunkedResponse(Response.Status.OK, "application/json", inputStream);
    }

    /**
     * Try-with-resources closes the pipe after writing, which ends the chunked response for
     * NanoHTTPD. A write failure is only logged, because the HTTP status has already been sent.
     */
    private void writeJsonResponse(PipedOutputStream outputStream, JSONObject json) {
        try (outputStream) {
            outputStream.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Error writing JSON response to stream", e);
        }
    }

    /**
     * The timestamp is Unix seconds. For example, "abc" fails parsing and "" fails too, and a
     * token only matches while its timestamp stays inside the window.
     */
    private boolean authenticate(String authToken, String tsHeader) {
        if (authToken == null || tsHeader == null) return false;
        try {
            long ts = Long.parseLong(tsHeader);
            if (Math.abs(System.currentTimeMillis() / 1000 - ts) > AUTH_WINDOW_SECONDS) return false;
            String expected = AuthUtil.generateAuthToken(apiKey, ts);
            return expected.equals(authToken);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private boolean isSingleArgument(String value) {
        // "Steve" passes, while "Steve op" or a name with a tab or newline is rejected.
        return value.chars().noneMatch(c -> Character.isWhitespace(c) || Character.isISOControl(c));
    }

    /**
     * Every error body has the same shape: status "Error" plus a message under "error".
     */
    private JSONObject createJsonError(String message) {
        JSONObject errorJson = new JSONObject();
        errorJson.put("status", "Error");
        errorJson.put("error", message);
        return errorJson;
    }

    /**
     * Bukkit whitelist and command calls must run on the server thread, which is the global region
     * on Folia and the main thread otherwise.
     */
    private void scheduleServerTask(Runnable task) {
        if (isFolia) {
            plugin.getServer().getGlobalRegionScheduler().execute(plugin, task);
        } else {
            plugin.getServer().getScheduler().runTask(plugin, task);
        }
    }

    private void scheduleDelayedServerTask(Runnable task, long delayTicks) {
        if (isFolia) {
            // Folia's delayed runner passes a ScheduledTask argument, so the lambda ignores it and
            // runs the plain Runnable.
            plugin.getServer().getGlobalRegionScheduler().runDelayed(plugin, (scheduledTask) -> task.run(), delayTicks);
        } else {
            plugin.getServer().getScheduler().runTaskLater(plugin, task, delayTicks);
        }
    }
}
