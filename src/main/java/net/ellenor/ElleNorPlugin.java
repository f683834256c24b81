/*
 * Runs an embedded web server that lets remote clients change the server whitelist, and provides
 * an /ellenor reload command to restart it. onEnable checks whether the server is Folia by looking
 * for a Folia-only class, writes the default config, then calls loadAndStartWebServer. That method
 * reads config.yml, warns about default credentials and builds ElleNorWebServer, passing along the
 * scheduler choice. If the server fails to start, the plugin disables itself. Reload uses the same
 * method and stops the running server before starting a new one. onDisable stops whichever server
 * instance the plugin still holds.
 */
package net.ellenor;

import java.io.IOException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.java.JavaPlugin;

public class ElleNorPlugin extends JavaPlugin implements TabCompleter {

    /**
     * Null until a server is first built. It is only reassigned when construction succeeds, so
     * after a failed reload it still refers to the old, already stopped server.
     */
    private ElleNorWebServer webServer;
    /**
     * Values from the last config load, kept only so they can be passed to the web server
     * constructor.
     */
    private String apiKey;
    private int serverPort;
    private boolean useHttps;
    private String keystorePath;
    private String keystorePassword;
    private String keyPassword;

    /**
     * Set once in onEnable and passed to every web server, which uses it to pick the Folia or
     * classic scheduler.
     */
    private boolean isFolia = false;

    @Override
    public void onEnable() {

        try {
            // The class only exists on Folia, so a ClassNotFoundException means a classic
            // Paper/Spigot scheduler is used.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            isFolia = true;
            getLogger().info("===================================================");
            getLogger().info("SERVER TYPE: Folia detected. Using region-based scheduler.");
            getLogger().info("===================================================");
        } catch (ClassNotFoundException e) {
            isFolia = false;
            getLogger().info("===================================================");
            getLogger().info("SERVER TYPE: Paper/Spigot detected. Using classic scheduler.");
            getLogger().info("===================================================");
        }

        // Writes the bundled config.yml only when none exists, so the reloadConfig call that
        // follows reads the user's file.
        saveDefaultConfig();
        loadAndStartWebServer();

        // The plugin is both executor and tab completer. Registration happens even if the start
        // attempt above has just disabled the plugin.
        getCommand("ellenor").setExecutor(this);
        getCommand("ellenor").setTabCompleter(this); // Register the tab completer

        // A start failure has already disabled the plugin, so it must not be reported as enabled.
        if (isEnabled()) {
            getLogger().info("ElleNor plugin has been enabled!");
        }
    }

    @Override
    public void onDisable() {

        // Null here means no server was ever constructed, for example when the first start failed.
        if (webServer != null) {
            webServer.stop();
            getLogger().info("ElleNor Web Server stopped.");
        }
        getLogger().info("ElleNor plugin has been disabled!");
    }

    /**
     * Shared by enable and /ellenor reload. The old server is stopped first so its port is free
     * before the new one binds to the same or a changed port.
     */
    private void loadAndStartWebServer() {

        if (webServer != null) {
            webServer.stop();
            getLogger().info("Existing ElleNor Web Server stopped for reload.");
        }

        // Re-reads the file from disk so that /ellenor reload picks up edits made since startup.
        reloadConfig();

        // Each getter falls back to the shown default when its key is missing from the file.
        apiKey = getConfig().getString("api-key", "YOUR_SECRET_API_KEY_HERE");
        serverPort = getConfig().getInt("server-port", 8080);
        useHttps = getConfig().getBoolean("use-https", false);
        keystorePath = getConfig().getString("keystore-path", "plugins/ElleNor/keystore.jks");
        keystorePassword = getConfig().getString("keystore-password", "changeit");
        keyPassword = getConfig().getString("key-password", "changeit");


        // This is only a warning; the server still starts and accepts the default key.
        if (apiKey.equals("YOUR_SECRET_API_KEY_HERE")) {
            getLogger().warning("===================================================");
            getLogger().warning("WARNING: ElleNor API Key is still default!");
            getLogger().warning("Please change 'api-key' in plugins/ElleNor/config.yml");
            getLogger().warning("to a strong, unique key for security!");
            getLogger().warning("===================================================");
        }

        // Only checked when HTTPS is on; either password left at its default triggers the warning.
        if (useHttps && (keystorePassword.equals("changeit") || keyPassword.equals("changeit"))) {
            getLogger().warning("===================================================");
            getLogger().warning("WARNING: HTTPS is enabled but KeyStore/Key passwords are default!");
            getLogger().warning("Please change 'keystore-password' and 'key-password' in plugins/ElleNor/config.yml");
            getLogger().warning("for security!");
            getLogger().warning("===================================================");
        }

        try {

            // The constructor binds the port and starts listening, so failures surface here rather
            // than later.
            webServer = new ElleNorWebServer(serverPort, this, apiKey, useHttps, keystorePath, keystorePassword, keyPassword, isFolia);
        } catch (BindException e) {

            // BindException is a subclass of IOException, so its branch must come first to get the
            // port-specific message.
            getLogger().severe("===================================================");
            getLogger().severe("ElleNor FAILED TO START: Port " + serverPort + " is already in use.");
            getLogger().severe("Please check if another application (or another Minecraft server)");
            getLogger().severe("is using this port, or change the 'server-port' in plugins/ElleNor/config.yml");
            getLogger().severe("===================================================");

            // Disabling triggers onDisable, which calls stop on whatever webServer still
            // references.
            getServer().getPluginManager().disablePlugin(this);
        } catch (IOException e) {

            getLogger().log(Level.SEVERE, "Failed to start ElleNor Web Server due to an IO error: " + e.getMessage(), e);

            getServer().getPluginManager().disablePlugin(this);
        } catch (Exception e) {

            getLogger().log(Level.SEVERE, "An unexpected error occurred while starting ElleNor Web Server: " + e.getMessage(), e);

            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Either command name is accepted; any other command returns false without a message.
        if (!command.getName().equalsIgnoreCase("ellenor") && !command.getName().equalsIgnoreCase("dl")) {
            return false;
        }

        // Permission is checked before arguments, so senders without permission never see the
        // usage hint.
        if (!sender.hasPermission("ellenor.admin")) {
            sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
            return true;
        }

        // Only exactly one argument equal to "reload" (any case) matches; "reload now" falls
        // through to the usage message.
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            loadAndStartWebServer();
            // A failed start disables the plugin inside loadAndStartWebServer, so isEnabled tells
            // the two outcomes apart.
            if (isEnabled()) {
                sender.sendMessage(ChatColor.GREEN + "ElleNor configuration reloaded and web server restarted.");
            } else {
                sender.sendMessage(ChatColor.RED + "ElleNor web server failed to restart and the plugin is disabled. See the console.");
            }
            return true;
        }

        sender.sendMessage(ChatColor.YELLOW + "Usage: /" + label + " reload");
        // Returning false also makes Bukkit print the usage defined in plugin.yml.
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (command.getName().equalsIgnoreCase("ellenor") || command.getName().equalsIgnoreCase("dl")) {

            // An empty list shows no suggestions at all to senders without permission.
            if (!sender.hasPermission("ellenor.admin")) {
                return new ArrayList<>();
            }

            if (args.length == 1) {
                List<String> completions = new ArrayList<>();
                // Lowercasing lets "REL" match. An empty first argument also matches, because
                // every string starts with "".
                String input = args[0].toLowerCase();

                if ("reload".startsWith(input)) {
                    completions.add("reload");
                }
                return completions;
            }
        }
        // Null lets Bukkit use its default completion, which lists player names, for other
        // commands and argument positions.
        return null;
    }
}
