package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.ConfigSpec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game's ForgeConfigSpec (Forge is not served by any registry here): called members only.
 * Values are defined in a night-config ConfigSpec; a loaded config is corrected by it (missing values get
 * their default, values out of range or of the wrong type are reset, undefined keys are dropped).
 */
public class ForgeConfigSpec {

    private final ConfigSpec spec = new ConfigSpec();
    private final Map<List<String>, String> comments = new LinkedHashMap<>();
    private CommentedConfig config;

    public boolean isLoaded() {
        return config != null;
    }

    /** Corrects the loaded config, sets its comments, and reads every value from it from then on. */
    public void setConfig(CommentedConfig config) {
        spec.correct(config);
        comments.forEach(config::setComment);
        this.config = config;
    }

    public static class Builder {

        private final ForgeConfigSpec spec = new ForgeConfigSpec();
        private List<String> path = new ArrayList<>();
        private String comment;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder push(String name) {
            path = take(name);
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            List<String> p = take(name);
            spec.spec.define(p, defaultValue);
            return new BooleanValue(spec, p);
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            List<String> p = take(name);
            spec.spec.defineInRange(p, defaultValue, min, max);
            return new DoubleValue(spec, p);
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            List<String> p = take(name);
            spec.spec.defineInRange(p, defaultValue, min, max);
            return new IntValue(spec, p);
        }

        public ForgeConfigSpec build() {
            return spec;
        }

        /** The path of name in the current section; the pending comment goes to it. */
        private List<String> take(String name) {
            List<String> p = new ArrayList<>(path);
            p.add(name);
            if (comment != null) {
                spec.comments.put(List.copyOf(p), comment);
                comment = null;
            }
            return p;
        }
    }

    public static class ConfigValue<T> {

        private final ForgeConfigSpec spec;
        private final List<String> path;

        ConfigValue(ForgeConfigSpec spec, List<String> path) {
            this.spec = spec;
            this.path = path;
        }

        public T get() {
            return spec.config.get(path);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(ForgeConfigSpec spec, List<String> path) {
            super(spec, path);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(ForgeConfigSpec spec, List<String> path) {
            super(spec, path);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(ForgeConfigSpec spec, List<String> path) {
            super(spec, path);
        }
    }
}
