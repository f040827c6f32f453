package net.minecraftforge.fml.config;

/**
 * Stand-in for the game's ModConfig (FML is not served by any registry here): the config type only.
 */
public final class ModConfig {

    private ModConfig() {
    }

    public enum Type {
        COMMON
    }
}
