package net.minecraftforge.fml;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Stand-in for the game's ModLoadingContext (FML is not served by any registry here): registering a config
 * loads {@code <config folder>/<file name>} (an empty one where there is none), hands it to the spec, which
 * corrects it and sets its comments, then saves it.
 */
public final class ModLoadingContext {

    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        CommentedFileConfig config = CommentedFileConfig.builder(FMLPaths.CONFIGDIR.get().resolve(fileName)).sync().build();
        config.load();
        spec.setConfig(config);
        config.save();
    }
}
