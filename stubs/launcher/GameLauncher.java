package launcher;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.FileConfig;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

/**
 * Stand-in for the game's start (the game is not served by any registry here), doing its part and no more:
 * sets the game folder given as the first argument, reads the mod id of META-INF/mods.toml and constructs
 * the class that carries {@code @Mod} with that id.
 */
public final class GameLauncher {

    private GameLauncher() {
    }

    public static void main(String[] args) throws Exception {
        FMLPaths.loadAbsolutePaths(Path.of(args.length > 0 ? args[0] : "run"));
        ClassLoader loader = GameLauncher.class.getClassLoader();
        Path modsToml = Path.of(loader.getResource("META-INF/mods.toml").toURI());
        Path root = modsToml.getParent().getParent();
        String modId;
        try (FileConfig fc = FileConfig.of(modsToml)) {
            fc.load();
            List<Config> mods = fc.get("mods");
            modId = mods.get(0).get("modId");
        }
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String name = root.relativize(file).toString().replace(".class", "").replace('/', '.');
                Class<?> type = Class.forName(name, false, loader);
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(modId)) {
                    type.getDeclaredConstructor().newInstance();
                }
            }
        }
    }
}
