package net.minecraftforge.fml.loading;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the game's FMLPaths (FML is not served by any registry here): the config folder
 * {@code <game folder>/config}, the game folder being the working folder until the game sets it.
 */
public enum FMLPaths {
    CONFIGDIR;

    static {
        // The game reads its own TOML files before any mod runs, so night-config knows ".toml" by then;
        // its files keep their sections and values in the order they are defined or read.
        TomlFormat.instance();
        Config.setInsertionOrderPreserved(true);
    }

    private static Path gameDir = Path.of("").toAbsolutePath();

    /** Sets the game folder, as the game does at start, and creates it with its config folder. */
    public static void loadAbsolutePaths(Path rootPath) throws IOException {
        gameDir = rootPath.toAbsolutePath();
        Files.createDirectories(CONFIGDIR.get());
    }

    public Path get() {
        return gameDir.resolve("config");
    }
}
