/*
 * Calls GeneralConfig's start-up steps one at a time, without the launcher. It covers reading the
 * level count from the main pack file, moving flat multiplier keys into their sub-sections, and
 * building the spec. setUp points FMLPaths at a fresh temporary game folder and clears SPEC, so
 * each test builds its own spec.
 */
package tianyi.gameplay_sculptor;

import com.electronwill.nightconfig.core.file.FileConfig;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class GeneralConfigTest {

    private static final String SECTION = "[\"难度系统·difficulty_system\"]\n";
    private static final String KEY = "\"difficultyLevelCount·难度等级数量\"";

    @TempDir
    Path gameDir;
    private Path common;
    private Path general;

    @BeforeEach
    void setUp() throws IOException {
        // This sets the game folder and creates its config folder; FMLPaths' static block also
        // registers the TOML format before any file is read.
        FMLPaths.loadAbsolutePaths(gameDir);
        common = FMLPaths.CONFIGDIR.get().resolve(GeneralConfig.COMMON_FILE_NAME);
        general = FMLPaths.CONFIGDIR.get().resolve(GeneralConfig.FILE_NAME);
        GeneralConfig.SPEC = null;
    }

    /** Level count read from a main pack file holding text, which must be left as it was. */
    private int levelsFrom(String text) throws IOException {
        Files.writeString(common, text);
        int levels = GeneralConfig.readLevelCountFromCommonFile();
        // Reading the level count must never rewrite the main pack file.
        assertEquals(text, Files.readString(common));
        return levels;
    }

    @Test
    void levelCountFromCommonFile() throws IOException {
        // With no main pack file the count is 5, and no file is created.
        assertEquals(5, GeneralConfig.readLevelCountFromCommonFile());
        assertFalse(Files.exists(common));
        // A dotted key the text scan can't see: only the TOML parse finds it.
        assertEquals(100, levelsFrom("\"难度系统·difficulty_system\"." + KEY + " = 500\n"));
        // A string value still counts: "7.9" gives 7.
        assertEquals(7, levelsFrom(SECTION + KEY + " = \"7.9\"\n"));
        // The broken table after the key makes the TOML parse fail, so the text scan finds -3,
        // which is raised to the minimum of 1.
        assertEquals(1, levelsFrom(SECTION + KEY + " = -3\n[[[broken\n"));
        // If the section has no level count key, the count stays at the default of 5.
        assertEquals(5, levelsFrom(SECTION + "other = 8\n"));
    }

    @Test
    void migrationMovesFlatKeysOnce() throws IOException {
        // Group 1 has a flat key that also exists in its sub-section. The sub-section value 99 is
        // kept over the flat 10, and each other flat key moves to the player or entity sub-section
        // its name belongs to.
        Files.writeString(general, """
                ["难度组1"]
                "playerHealthMultiplier·玩家基础生命值倍率" = 10
                "entityArmorMultiplier·个别生物护甲值倍率" = 20
                ["难度组1"."player_attribute·玩家基础属性修改配置"]
                "playerHealthMultiplier·玩家基础生命值倍率" = 99
                ["难度组2"]
                "playerAttackMultiplier·玩家基础攻击力倍率" = 30
                """);
        GeneralConfig.migrateMultiplierSections();
        try (FileConfig fc = FileConfig.of(general)) {
            fc.load();
            assertEquals(99, (int) fc.get(List.of("难度组1", GeneralConfig.PLAYER_MULTIPLIER_SECTION,
                    "playerHealthMultiplier·玩家基础生命值倍率")));
            assertEquals(20, (int) fc.get(List.of("难度组1", GeneralConfig.ENTITY_MULTIPLIER_SECTION,
                    "entityArmorMultiplier·个别生物护甲值倍率")));
            assertEquals(30, (int) fc.get(List.of("难度组2", GeneralConfig.PLAYER_MULTIPLIER_SECTION,
                    "playerAttackMultiplier·玩家基础攻击力倍率")));
            assertNull(fc.get(List.of("难度组1", "playerHealthMultiplier·玩家基础生命值倍率")));
            assertNull(fc.get(List.of("难度组2", "playerAttackMultiplier·玩家基础攻击力倍率")));
        }
        // The modification time is set to zero before a second run with no flat keys left. If the
        // time is unchanged afterwards, the file was not rewritten.
        FileTime old = FileTime.fromMillis(0);
        Files.setLastModifiedTime(general, old);
        GeneralConfig.migrateMultiplierSections();
        assertEquals(old, Files.getLastModifiedTime(general));
    }

    @Test
    void migrationOfMissingOrBrokenFileThrowsNothing() throws IOException {
        // A missing file is not created by migration.
        GeneralConfig.migrateMultiplierSections();
        assertFalse(Files.exists(general));
        // A file that won't parse is left byte for byte as it was.
        Files.writeString(general, "[[[broken");
        assertDoesNotThrow(GeneralConfig::migrateMultiplierSections);
        assertEquals("[[[broken", Files.readString(general));
    }

    @Test
    void buildSpecClampsAndBuildsOnce() {
        // A count of 0 is raised to 1, as 250 is lowered to 100 below.
        GeneralConfig.buildSpec(0);
        assertEquals(1, GeneralConfig.getLevelCount());
        // Not loaded yet: no vulnerability.
        assertFalse(GeneralConfig.isVulnerabilityEnabled());
        assertEquals(0, GeneralConfig.getVulnerabilityPercent(1));
        // A rejected second build leaves the first spec and its level count in place.
        assertThrows(IllegalStateException.class, () -> GeneralConfig.buildSpec(3));
        assertEquals(1, GeneralConfig.getLevelCount());

        GeneralConfig.SPEC = null;
        GeneralConfig.buildSpec(250);
        assertEquals(100, GeneralConfig.getLevelCount());
        assertEquals(100, GeneralConfig.getGroup(100).level);
        // toFactor turns a percent into a multiplier: 10 gives 1.10 and -100 gives 0.0. Both fit 1
        // + percent / 100.
        assertEquals(1.10, GeneralConfig.toFactor(10), 1e-9);
        assertEquals(0.0, GeneralConfig.toFactor(-100), 1e-9);
    }
}
