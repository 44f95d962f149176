package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/** Stand-in for the report platform's extension points: the extensions registered under a point's name. */
public class PluginProxy<T> {
    private static final Map<String, List<Object>> REGISTERED = new ConcurrentHashMap<>();
    private final List<T> plugins;

    private PluginProxy(List<T> plugins) {
        this.plugins = plugins;
    }

    @SuppressWarnings("unchecked")
    public static <T> PluginProxy<T> create(Class<T> type, String point) {
        return new PluginProxy<>((List<T>) new ArrayList<>(REGISTERED.getOrDefault(point, List.of())));
    }

    /** Registers an extension for a point, as the platform does for an installed extension. */
    public static void register(String point, Object plugin) {
        REGISTERED.computeIfAbsent(point, p -> new CopyOnWriteArrayList<>()).add(plugin);
    }

    public static void unregister(String point, Object plugin) {
        REGISTERED.getOrDefault(point, new ArrayList<>()).remove(plugin);
    }

    /** Calls each extension in turn and gives their results in order. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        plugins.forEach(plugin -> results.add(call.apply(plugin)));
        return results;
    }
}
