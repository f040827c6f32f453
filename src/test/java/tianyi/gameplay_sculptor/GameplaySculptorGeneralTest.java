/*
 * Starts the add-on the way the game does, through GameLauncher, in a temporary game folder, then
 * checks both the add-on file it writes and what GeneralConfig reports. GameLauncher sets the
 * folder and constructs the class whose @Mod id matches META-INF/mods.toml. Each test calls
 * start() one or more times, and a second start reloads the file edited after the first.
 */
package tianyi.gameplay_sculptor;

import com.electronwill.nightconfig.core.file.FileConfig;
import launcher.GameLauncher;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The add-on as the game starts it, in a game folder whose main pack asks for 3 levels. */
class GameplaySculptorGeneralTest {

    @TempDir
    Path gameDir;
    private Path general;

    @BeforeEach
    void setUp() throws Exception {
        Path config = Files.createDirectories(gameDir.resolve("config"));
        // The main pack file holds only the level count, so the expected groups are 难度组1 to 难度组3
        // and no 难度组4.
        Files.writeString(config.resolve(GeneralConfig.COMMON_FILE_NAME),
                "[\"难度系统·difficulty_system\"]\n\"difficultyLevelCount·难度等级数量\" = 3\n");
        general = config.resolve(GeneralConfig.FILE_NAME);
    }

    private void start() throws Exception {
        // SPEC is static, and a second buildSpec throws IllegalStateException while it is set, so
        // clearing it lets every start build a fresh spec.
        GeneralConfig.SPEC = null;
        GameLauncher.main(new String[] {gameDir.toString()});
    }

    @Test
    void firstStartWritesTheFile() throws Exception {
        start();
        assertEquals(3, GeneralConfig.getLevelCount());
        assertFalse(GeneralConfig.isVulnerabilityEnabled());
        assertFalse(GeneralConfig.enableDifficultySystem.get());
        String text = Files.readString(general);
        assertTrue(text.contains("[\"难度组3\".\"individual_entity·个别生物属性单独设置\"]"));
        assertFalse(text.contains("难度组4"));
        assertTrue(text.contains("#Master switch of the difficulty system."));
    }

    @Test
    void nextStartReadsTheEditedFile() throws Exception {
        start();
        // Edits the saved file directly, as a player would between two starts.
        try (FileConfig fc = FileConfig.of(general)) {
            fc.load();
            fc.set(List.of("general·难度系统", "enableVulnerabilitySystem·玩家易伤系统总开关"), true);
            fc.set(List.of("难度组2", "vulnerability·玩家易伤百分比"), 25);
            fc.set(List.of("难度组2", GeneralConfig.ENTITY_MULTIPLIER_SECTION, "entityAttackMultiplier·个别生物攻击力倍率"), 40);
            fc.set(List.of("难度组3", "vulnerability·玩家易伤百分比"), -500);
            fc.set(List.of("难度组3", "healthValue·生命值调整数值"), "abc");
            fc.save();
        }
        start();
        assertTrue(GeneralConfig.isVulnerabilityEnabled());
        assertEquals(25, GeneralConfig.getVulnerabilityPercent(2));
        assertEquals(40, GeneralConfig.getGroup(2).entityAttackMultiplier.get());
        // Out of range or of the wrong type: back to the default.
        assertEquals(0, GeneralConfig.getVulnerabilityPercent(3));
        assertEquals(0.0, GeneralConfig.getGroup(3).healthValue.get());
        // Levels outside 1 to 3 give 0 percent and no group.
        assertEquals(0, GeneralConfig.getVulnerabilityPercent(0));
        assertEquals(0, GeneralConfig.getVulnerabilityPercent(4));
        assertNull(GeneralConfig.getGroup(0));
        assertNull(GeneralConfig.getGroup(4));
    }

    @Test
    void oldFlatKeysShowOnceLoaded() throws Exception {
        // Written before the first start: the flat key must be moved into its sub-section before
        // the spec corrects the file, since correction drops keys the spec does not define.
        Files.writeString(general, "[\"难度组1\"]\n\"playerArmorMultiplier·玩家基础护甲值倍率\" = 15\n");
        start();
        assertEquals(15, GeneralConfig.getGroup(1).playerArmorMultiplier.get());
    }
}
