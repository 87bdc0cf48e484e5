// Stand-in for NeoForge's ModConfigSpec: a tree of named config values with defaults, built section by section.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.neoforged.fml.config.IConfigSpec;

public final class ModConfigSpec implements IConfigSpec {
    private final Map<String, ConfigValue<?>> values;

    private ModConfigSpec(Map<String, ConfigValue<?>> values) { this.values = values; }

    public static class Builder {
        private final List<String> section = new ArrayList<>();
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
        private String[] comment = new String[0];

        public Builder push(String path) { section.add(path); return this; }
        public Builder pop() { section.removeLast(); return this; }
        public Builder comment(String... comment) { this.comment = comment; return this; }

        private <V extends ConfigValue<?>> V add(String name, V value) {
            List<String> path = new ArrayList<>(section);
            path.add(name);
            value.path = List.copyOf(path);
            value.comment = comment;
            comment = new String[0];
            values.put(String.join(".", path), value);
            return value;
        }

        public BooleanValue define(String path, boolean defaultValue) { return add(path, new BooleanValue(defaultValue)); }

        /** The range is not enforced: values only change through set(). */
        public IntValue defineInRange(String path, int defaultValue, int min, int max) { return add(path, new IntValue(defaultValue)); }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String path, E defaultValue) { return add(path, new EnumValue<>(defaultValue)); }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue, Supplier<T> newElement, Predicate<Object> elementValidator) {
            // newElement and elementValidator are ignored, so no element is ever checked;
            // NeoForge's spec uses the validator to check list elements when a config loads.
            return add(path, new ConfigValue<List<? extends T>>(defaultValue));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue, Supplier<T> newElement, Predicate<Object> elementValidator) {
            // Identical to defineList here; in NeoForge, only this variant accepts an empty list.
            return defineList(path, defaultValue, newElement, elementValidator);
        }

        public ModConfigSpec build() {
            if (!section.isEmpty()) throw new IllegalStateException("Unbalanced push/pop: " + section);
            return new ModConfigSpec(Map.copyOf(values));
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final T defaultValue;
        private T value;
        List<String> path = List.of();
        String[] comment = new String[0];

        ConfigValue(T defaultValue) {
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        @Override public T get() { return value; }

        public void set(T value) { this.value = value; }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean defaultValue) { super(defaultValue); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(int defaultValue) { super(defaultValue); }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(E defaultValue) { super(defaultValue); }
    }
}
