package tianyi.gameplay_sculptor;

import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;

/**
 * 附加包入口 —— 游戏构造本类时生成并注册附加包配置(gameplay_sculptor_general.toml)。
 */
@Mod(GameplaySculptorGeneral.MOD_ID)
public final class GameplaySculptorGeneral {

    /** 附加包 mod id,与其配置文件同名;不是主包的 gameplay_sculptor。 */
    public static final String MOD_ID = "gameplay_sculptor_general";

    public GameplaySculptorGeneral() {
        // The level count is read before the main pack's config is loaded, and old keys are moved
        // before this add-on's own file is loaded.
        int levelCount = GeneralConfig.readLevelCountFromCommonFile();
        GeneralConfig.migrateMultiplierSections();
        GeneralConfig.buildSpec(levelCount);
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, GeneralConfig.SPEC, GeneralConfig.FILE_NAME);
    }
}
