// Stand-in for the Bukkit API (org.bukkit.configuration.MemorySection): an in-memory tree of values addressed by
// dot-separated paths; nested maps are sections. Reads fall back to the root's defaults like Bukkit's.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String name;
    private final String fullPath;

    protected MemorySection() {
        this.root = this;
        this.name = "";
        this.fullPath = "";
    }

    protected MemorySection(MemorySection parent, String name) {
        this.root = parent.root;
        this.name = name;
        this.fullPath = parent.fullPath.isEmpty() ? name : parent.fullPath + "." + name;
    }

    private Configuration rootDefaults() {
        return root instanceof Configuration c ? c.getDefaults() : null;
    }

    protected Object defaultValue(String path) {
        Configuration defs = rootDefaults();
        if (defs == null || defs == root) return null;
        return defs.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        return getValues(deep).keySet();
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.put(e.getKey(), e.getValue());
            if (deep && e.getValue() instanceof MemorySection s)
                s.getValues(true).forEach((k, v) -> out.put(e.getKey() + "." + k, v));
        }
        return out;
    }

    @Override public boolean contains(String path) { return contains(path, false); }

    @Override
    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    /**
     * Ignores copyDefaults; in Bukkit, with that option on, isSet also counts default values.
     */
    @Override public boolean isSet(String path) { return get(path, null) != null; }

    @Override public String getName() { return name; }

    @Override public Object get(String path) { return get(path, defaultValue(path)); }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object v = map.get(path);
            return v == null ? def : v;
        }
        Object child = map.get(path.substring(0, dot));
        return child instanceof MemorySection s ? s.get(path.substring(dot + 1), def) : def;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            Object child = map.get(head);
            if (!(child instanceof MemorySection)) {
                if (value == null) return;
                child = createSection(head);
            }
            ((MemorySection) child).set(path.substring(dot + 1), value);
        } else if (value == null) {
            map.remove(path);
        } else if (value instanceof Map<?, ?> m) {
            MemorySection s = (MemorySection) createSection(path);
            m.forEach((k, v) -> s.set(String.valueOf(k), v));
        } else {
            map.put(path, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            Object child = map.get(head);
            MemorySection s = child instanceof MemorySection ms ? ms : (MemorySection) createSection(head);
            return s.createSection(path.substring(dot + 1));
        }
        MemorySection s = new MemorySection(this, path);
        map.put(path, s);
        return s;
    }

    @Override public String getString(String path) { return getString(path, str(defaultValue(path), null)); }
    @Override public String getString(String path, String def) { return str(get(path, def), def); }
    @Override public int getInt(String path) { return getInt(path, (int) num(defaultValue(path), 0)); }
    @Override public int getInt(String path, int def) { return (int) num(get(path, def), def); }
    @Override public long getLong(String path) { return getLong(path, (long) num(defaultValue(path), 0)); }
    @Override public long getLong(String path, long def) { return get(path, def) instanceof Number n ? n.longValue() : (long) num(get(path, def), def); }
    @Override public double getDouble(String path) { return getDouble(path, num(defaultValue(path), 0)); }
    @Override public double getDouble(String path, double def) { return num(get(path, def), def); }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, defaultValue(path) instanceof Boolean b && b);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override
    public List<?> getList(String path) {
        return get(path) instanceof List<?> l ? l : null;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null)
            for (Object o : list)
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character)
                    out.add(String.valueOf(o));
        return out;
    }

    @Override public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object v = get(path, null);
        if (v instanceof ConfigurationSection s) return s;
        // When a non-section value is set, Bukkit returns null; here a section default still
        // replaces that value with a new empty section.
        return defaultValue(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public void addDefault(String path, Object value) {
        Configuration defs = rootDefaults();
        if (defs == null && root instanceof Configuration c) {
            c.setDefaults(new MemoryConfiguration());
            defs = c.getDefaults();
        }
        if (defs != null) defs.set(fullPath.isEmpty() ? path : fullPath + "." + path, value);
    }

    /** This section as plain nested maps, for saving. */
    protected Map<String, Object> toPlainMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof MemorySection s ? s.toPlainMap() : v));
        return out;
    }

    private static String str(Object v, String def) {
        return v == null || v instanceof ConfigurationSection ? def : v.toString();
    }

    /**
     * Numeric strings are parsed here; Bukkit's getInt, getLong and getDouble return the default
     * for any value that is not a Number.
     */
    private static double num(Object v, double def) {
        if (v instanceof Number n) return n.doubleValue();
        if (v instanceof String s) {
            try { return Double.parseDouble(s.trim()); } catch (NumberFormatException ignored) { }
        }
        return def;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "']";
    }
}
