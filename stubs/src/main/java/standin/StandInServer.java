// Stand-in for a Paper or Folia server (see stubs/), not a Minecraft server: it loads one plug-in,
// ticks the tasks it schedules, runs console commands and keeps the whitelist in memory.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Start: java -jar server-stand-in.jar PLUGIN.jar [--folia], in the folder that stands for the
 * server's. The server itself is the console sender, which has every permission.
 */
public class StandInServer implements Server, PluginManager, BukkitScheduler, GlobalRegionScheduler, CommandSender {

    private static final String FOLIA_CLASS = "io.papermc.paper.threadedregions.RegionizedServer";

    private record Task(long dueTick, Runnable work) {
    }

    private final File baseFolder;
    private final boolean folia;
    private final Set<UUID> whitelist = ConcurrentHashMap.newKeySet();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private final Thread mainThread = new Thread(this::tick, "Server thread");
    private volatile boolean running = true;
    private long currentTick;
    private JavaPlugin plugin;

    public StandInServer(File baseFolder, boolean folia) {
        this.baseFolder = baseFolder;
        this.folia = folia;
        mainThread.setDaemon(true);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        StandInServer server = new StandInServer(new File("."), Arrays.asList(args).contains("--folia"));
        server.start(new File(args[0]).toURI().toURL());
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String typed = line;
                    server.runTask(null, () -> server.console(typed));
                }
            } catch (Exception e) {
                Logger.getLogger("Server").log(Level.WARNING, "Console closed", e);
            }
        }, "Console");
        console.setDaemon(true);
        console.start();
        server.mainThread.join();
        System.exit(0);
    }

    /**
     * Loads the plug-in at the given jar or class folder, enables it and starts ticking. Its own
     * classes are taken from there before the class path, so the Folia class stays hidden from
     * them without --folia even when they are on the class path too.
     */
    public JavaPlugin start(URL pluginLocation) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {pluginLocation}, getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.equals(FOLIA_CLASS) && !folia) {
                    throw new ClassNotFoundException(name);
                }
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    try {
                        return loaded != null ? loaded : findClass(name);
                    } catch (ClassNotFoundException e) {
                        return super.loadClass(name, resolve);
                    }
                }
            }
        };
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        @SuppressWarnings("unchecked")
        Map<String, Map<String, List<String>>> declared = (Map<String, Map<String, List<String>>>) description.get("commands");
        declared.forEach((commandName, properties) -> {
            PluginCommand command = new PluginCommand(commandName);
            commands.put(commandName.toLowerCase(), command);
            if (properties != null) {
                properties.getOrDefault("aliases", List.of()).forEach(alias -> commands.put(alias.toLowerCase(), command));
            }
        });
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(baseFolder, "plugins/" + name), Logger.getLogger(name), commands);
        Bukkit.setServer(this);
        plugin.setEnabled(true);
        mainThread.start();
        return plugin;
    }

    /**
     * 20 ticks a second; each runs the tasks that are due, in the order they were queued.
     */
    private void tick() {
        while (running) {
            List<Task> due = new ArrayList<>();
            synchronized (tasks) {
                currentTick++;
                tasks.removeIf(task -> task.dueTick() <= currentTick && due.add(task));
            }
            for (Task task : due) {
                try {
                    task.work().run();
                } catch (RuntimeException e) {
                    Logger.getLogger("Server").log(Level.SEVERE, "A scheduled task failed", e);
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * A line that ends in a tab prints the command's completions instead of running it.
     */
    private void console(String line) {
        if (line.endsWith("\t")) {
            sendMessage(tabComplete(this, line.substring(0, line.length() - 1)).toString());
        } else if (!line.isBlank()) {
            dispatchCommand(this, line);
        }
    }

    /**
     * The plug-in's command by name or alias; none while the plug-in is disabled.
     */
    private PluginCommand enabledCommand(String label) {
        // A command of a disabled plug-in reads as unknown here, whereas Bukkit's PluginCommand
        // throws a CommandException saying the plug-in is disabled.
        return plugin.isEnabled() ? commands.get(label.toLowerCase()) : null;
    }

    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = enabledCommand(words[0]);
        return command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        // Runs on the calling thread, as the tests rely on; Paper throws when a command is
        // dispatched off the main thread.
        String[] words = commandLine.trim().split(" ");
        String label = words[0].toLowerCase();
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        // whitelist and stop run for any sender without a permission check, unlike the server's
        // own commands.
        if (label.equals("whitelist") && args.length == 2 && (args[0].equals("add") || args[0].equals("remove"))) {
            boolean add = args[0].equals("add");
            // The UUID always comes from the name the offline-mode way, with no profile lookup,
            // whereas an online-mode server resolves names through a lookup instead.
            UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + args[1]).getBytes(StandardCharsets.UTF_8));
            if (add ? whitelist.add(id) : whitelist.remove(id)) {
                sender.sendMessage((add ? "Added " + args[1] + " to" : "Removed " + args[1] + " from") + " the whitelist");
            } else {
                sender.sendMessage(add ? "Player is already whitelisted" : "Player is not whitelisted");
            }
            return true;
        }
        if (label.equals("stop")) {
            disablePlugin(plugin);
            running = false;
            return true;
        }
        PluginCommand command = enabledCommand(label);
        if (command == null) {
            sender.sendMessage("Unknown command: " + label);
            return false;
        }
        return command.execute(sender, words[0], args);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        return () -> whitelist.contains(id);
    }

    @Override
    public CommandSender getConsoleSender() {
        return this;
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public void sendMessage(String message) {
        System.out.println(message);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public void disablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(false);
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public void runTask(JavaPlugin owner, Runnable task) {
        runTaskLater(owner, task, 0);
    }

    @Override
    public void runTaskLater(JavaPlugin owner, Runnable task, long delayTicks) {
        synchronized (tasks) {
            tasks.add(new Task(currentTick + delayTicks, task));
        }
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return this;
    }

    @Override
    public void execute(JavaPlugin owner, Runnable task) {
        runTask(owner, task);
    }

    @Override
    public void runDelayed(JavaPlugin owner, Consumer<ScheduledTask> task, long delayTicks) {
        ScheduledTask handle = new ScheduledTask() {
        };
        runTaskLater(owner, () -> task.accept(handle), delayTicks);
    }
}
