// Stand-in for the host program: a small console server that loads the plug-in jars in plugins/
// by their plugin.yml, the way the host does, and plays connecting players from console lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Console lines: connect &lt;name&gt; &lt;ip&gt;, op &lt;name&gt;, tab &lt;command line&gt;, stop, and any
 * other line runs as a console command. The thread that calls run() is the main thread.
 */
public final class ConsoleServer implements Server, PluginManager, BukkitScheduler, CommandSender {
    private final File root;
    private final PrintStream out;
    private final BlockingQueue<String> console = new LinkedBlockingQueue<>();
    private final List<Task> tasks = new ArrayList<>();
    private final List<RegisteredListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, OnlinePlayer> online = new ConcurrentHashMap<>();
    private final Set<String> operators = ConcurrentHashMap.newKeySet();
    private volatile Thread mainThread;
    private volatile long tick;

    private record Task(long dueTick, Runnable task) {
    }

    private record RegisteredListener(EventPriority priority, Listener listener, Method method) {
    }

    public ConsoleServer(File root, PrintStream out) {
        this.root = root;
        this.out = out;
    }

    public static void main(String[] args) {
        ConsoleServer server = new ConsoleServer(new File("."), System.out);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) server.console(line);
            } catch (Exception ignored) {
                // end of input stops the server below
            }
            server.console("stop");
        });
        reader.setDaemon(true);
        reader.start();
        server.run();
    }

    /** Queues a console line for the main thread. */
    public void console(String line) {
        console.add(line);
    }

    public void run() {
        mainThread = Thread.currentThread();
        Bukkit.setServer(this);
        File[] jars = new File(root, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) load(jar);
        print("Done. Type connect <name> <ip>, op <name>, tab <command line>, a command, or stop.");
        while (true) {
            for (String line; (line = console.poll()) != null; ) {
                if (line.trim().equals("stop")) {
                    // Plug-ins are disabled in load order here, while Bukkit disables them in
                    // reverse order.
                    plugins.forEach(JavaPlugin::onDisable);
                    return;
                }
                try {
                    handle(line);
                } catch (Exception e) {
                    print("Error in '" + line + "': " + e);
                }
            }
            List<Task> due = new ArrayList<>();
            synchronized (tasks) {
                tasks.removeIf(task -> task.dueTick() <= tick && due.add(task));
            }
            for (Task task : due) {
                try {
                    task.task().run();
                } catch (RuntimeException e) {
                    print("Task failed: " + e);
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            tick++;
        }
    }

    private void load(File jar) {
        try (JarFile file = new JarFile(jar); InputStream in = file.getInputStream(file.getJarEntry("plugin.yml"))) {
            Map<?, ?> description = new Yaml().load(in);
            String name = description.get("name").toString();
            ClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader());
            JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.get("main").toString())
                    .getDeclaredConstructor().newInstance();
            Map<String, PluginCommand> own = new HashMap<>();
            if (description.get("commands") instanceof Map<?, ?> declared) {
                declared.keySet().forEach(command -> own.put(command.toString(), new PluginCommand()));
            }
            // A later plug-in's command of the same name replaces the earlier one here, while
            // Bukkit keeps the first and reaches the other by its plugin-prefixed name.
            commands.putAll(own);
            plugin.init(this, name, jar, logger(name), own);
            plugins.add(plugin);
            // Each plug-in is enabled as soon as it loads, in file listing order and with no
            // onLoad call, unlike Bukkit, which loads all plug-ins, orders them by dependencies
            // and then enables them.
            plugin.onEnable();
        } catch (Exception e) {
            print("Could not load " + jar + ": " + e);
        }
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    private void handle(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "" -> {
            }
            case "connect" -> connect(words[1], words[2]);
            case "op" -> {
                operators.add(words[1]);
                print(words[1] + " is now a server operator.");
            }
            case "tab" -> {
                String[] parts = line.stripLeading().substring(3).stripLeading().split(" ", -1);
                PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
                List<String> completions = command == null ? List.of()
                        : command.tabComplete(this, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
                print("Completions: " + String.join(", ", completions));
            }
            default -> {
                if (!runCommand(this, line.trim())) print("Unknown command: " + words[0]);
            }
        }
    }

    private void connect(String name, String ip) throws Exception {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        InetAddress address = InetAddress.getByName(ip);
        print(name + " is connecting from " + ip + " with UUID " + uuid);
        new Thread(() -> {
            AsyncPlayerPreLoginEvent event = new AsyncPlayerPreLoginEvent(name, address, uuid);
            callEvent(event);
            if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
                print(name + " was refused: " + event.getKickMessage());
                return;
            }
            runTask(null, () -> {
                OnlinePlayer player = new OnlinePlayer(name, uuid, new InetSocketAddress(address, 0));
                online.put(name, player);
                print(name + " joined the game.");
                callEvent(new PlayerJoinEvent(player));
            });
        }, "pre-login " + name).start();
    }

    private void callEvent(Object event) {
        for (RegisteredListener registered : listeners) {
            if (!registered.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                registered.method().invoke(registered.listener(), event);
            } catch (InvocationTargetException e) {
                print("Could not pass " + event.getClass().getSimpleName() + ": " + e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private boolean runCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        // Only the names under commands in plugin.yml resolve here, while Bukkit also accepts
        // declared aliases and the plugin-prefixed form.
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        return command != null && command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private void print(String line) {
        out.println(line.replaceAll("\u00a7[0-9a-fk-orA-FK-OR]", ""));
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null) listeners.add(new RegisteredListener(handler.priority(), listener, method));
        }
        listeners.sort(Comparator.comparing(RegisteredListener::priority));
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A snapshot copy, where Bukkit returns a live unmodifiable view.
        return List.copyOf(online.values());
    }

    /** Prints the line and runs it when a plug-in owns the command; like the host, only on the main thread. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (Thread.currentThread() != mainThread) {
            throw new IllegalStateException("Asynchronous command dispatch: " + commandLine);
        }
        print("Dispatched command: " + commandLine);
        return runCommand(sender, commandLine);
    }

    @Override
    public CommandSender getConsoleSender() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public void runTask(Plugin plugin, Runnable task) {
        runTaskLater(plugin, task, 0);
    }

    @Override
    public void runTaskLater(Plugin plugin, Runnable task, long delayTicks) {
        synchronized (tasks) {
            // The plugin argument is never read, so null is accepted, while Bukkit rejects a null
            // or disabled plugin.
            tasks.add(new Task(tick + delayTicks, task));
        }
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public void sendMessage(String message) {
        print(message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    /** A connected player; an operator has every permission, anyone else none. */
    private final class OnlinePlayer implements Player {
        private final String name;
        private final UUID uuid;
        private final InetSocketAddress address;

        OnlinePlayer(String name, UUID uuid, InetSocketAddress address) {
            this.name = name;
            this.uuid = uuid;
            this.address = address;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public InetSocketAddress getAddress() {
            return address;
        }

        @Override
        public boolean isOnline() {
            return online.get(name) == this;
        }

        @Override
        public boolean hasPermission(String permission) {
            // Non-operators are denied every permission, unlike Bukkit, which grants everyone the
            // permissions whose default is true.
            return operators.contains(name);
        }

        @Override
        public void kickPlayer(String message) {
            if (online.remove(name, this)) print(name + " was kicked: " + message);
        }

        @Override
        public void sendMessage(String message) {
            print("[to " + name + "] " + message);
        }
    }
}
