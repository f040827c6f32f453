/*
 * Builds the Forge config spec for the add-on difficulty file from a level count read beforehand
 * out of the main common file, and offers static readers over the resulting value handles. The
 * expected order is readLevelCountFromCommonFile, then buildSpec with that count;
 * migrateMultiplierSections rewrites an older add-on file so its flat multiplier keys sit in the
 * sub-sections the spec now defines. SPEC and GROUPS are shared static state: readers return 0,
 * false or null until SPEC exists and is loaded. The main file is only read, through night-config
 * with a regex fallback.
 */
package tianyi.gameplay_sculptor;

import com.electronwill.nightconfig.core.file.FileConfig;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * 附加包(gameplay_sculptor_general.toml)专有配置 —— 难度系统与玩家易伤总开关,以及若干组难度数值调整
 * (每组:数值及百分比开关 6 项 + 玩家易伤百分比 1 项 + 玩家基础属性/个别生物属性修改倍率各 3 项)。
 * 难度组数量读取自主包配置文件 gameplay_sculptor-common.toml,该文件只读,绝不写入。
 */
public final class GeneralConfig {

    /**
     * Resolved against the Forge config directory by migrateMultiplierSections; it must match the
     * file the built SPEC is registered under for the migration to reach it.
     */
    public static final String FILE_NAME = "gameplay_sculptor_general.toml";

    /**
     * 主包配置文件名 —— 仅用于在生成配置前读取难度等级数量。
     * 只读、绝不写入,也绝不修改该文件。
     */
    public static final String COMMON_FILE_NAME = "gameplay_sculptor-common.toml";

    /**
     * Fallback level count when the common file is absent or no usable value can be parsed from
     * it.
     */
    public static final int DEFAULT_LEVELS = 5;
    /**
     * Upper clamp for the group count, and also the highest group index the migration scans.
     */
    public static final int MAX_LEVELS = 100;

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Null until buildSpec runs; every reader checks it first, which also keeps the handle fields
     * below from being dereferenced while still null.
     */
    public static ForgeConfigSpec SPEC;

    /** 难度系统总开关:是否启用难度系统(默认关闭)。 */
    public static ForgeConfigSpec.BooleanValue enableDifficultySystem;

    /**
     * 玩家易伤系统总开关(默认关闭)。该开关独立于难度系统总开关:只要本开关开启且玩家
     * 已设置难度等级,玩家受伤时就会按对应难度组的易伤比例受到额外伤害。
     */
    public static ForgeConfigSpec.BooleanValue enableVulnerabilitySystem;

    /** 各难度组的数值设置项,下标 0 对应难度等级 1。 */
    public static final List<DifficultyGroupSpec> GROUPS = new ArrayList<>();

    private GeneralConfig() {
    }

    /**
     * 持有一组难度组的 ForgeConfigSpec 值句柄。
     * level 字段为难度组序号(从 1 起算)。
     */
    public static final class DifficultyGroupSpec {

        /**
         * One-based, so GROUPS index = level - 1 and the TOML section is the prefix followed by
         * this number.
         */
        public final int level;

        /** 生命值调整数值(百分比或基础数值,由 healthPercent 决定)。 */
        public final ForgeConfigSpec.DoubleValue healthValue;
        /** 生命值是否按百分比增加:true=百分比增加,false=基础数值直接增加。 */
        public final ForgeConfigSpec.BooleanValue healthPercent;
        /** 攻击力调整数值(百分比或基础数值,由 attackPercent 决定)。 */
        public final ForgeConfigSpec.DoubleValue attackValue;
        /** 攻击力是否按百分比增加:true=百分比增加,false=基础数值直接增加。 */
        public final ForgeConfigSpec.BooleanValue attackPercent;
        /** 护甲值调整数值(百分比或基础数值,由 armorPercent 决定)。 */
        public final ForgeConfigSpec.DoubleValue armorValue;
        /** 护甲值是否按百分比增加:true=百分比增加,false=基础数值直接增加。 */
        public final ForgeConfigSpec.BooleanValue armorPercent;
        /** 玩家易伤百分比(只允许整数,玩家受伤时额外增加对应比例的伤害)。 */
        public final ForgeConfigSpec.IntValue vulnerability;

        /**
         * 针对主包配置文件 gameplay_sculptor-common.toml 中「玩家基础属性修改配置」的倍率,只允许整数:
         * N 指 原数值 + 原数值 × N%(例如 10 即 ×1.10),0 表示不调整。
         */
        public final ForgeConfigSpec.IntValue playerHealthMultiplier;
        /**
         * Same integer percent meaning and 0 to 100000 range as playerHealthMultiplier; toFactor
         * turns it into a factor.
         */
        public final ForgeConfigSpec.IntValue playerAttackMultiplier;
        public final ForgeConfigSpec.IntValue playerArmorMultiplier;

        /**
         * 针对主包配置文件 gameplay_sculptor-common.toml 中「个别生物属性单独设置」的倍率,
         * 只允许整数:N 指 原数值 + 原数值 × N%;按生物生成时最近玩家的难度生效,0 表示不调整。
         */
        public final ForgeConfigSpec.IntValue entityHealthMultiplier;
        /**
         * Same meaning and range as entityHealthMultiplier, for the attack and armor entries of
         * that section.
         */
        public final ForgeConfigSpec.IntValue entityAttackMultiplier;
        public final ForgeConfigSpec.IntValue entityArmorMultiplier;

        /**
         * Must be called while the builder is at the top level: it pushes one group section, nests
         * two sub-sections, and pops back out, so groups end up as siblings.
         */
        DifficultyGroupSpec(ForgeConfigSpec.Builder b, int level) {
            this.level = level;
            // For level 3 the section path is 难度组3; the migration builds its lookup paths from the
            // same prefix, so the two stay aligned.
            b.comment("Difficulty level " + level + "·难度" + level + " 数值调整")
                    .push(GROUP_SECTION_PREFIX + level);

            // The ±1,000,000 bounds let the spec's range check reject out-of-range file values;
            // the percent flag only decides how the number is read elsewhere.
            healthValue = b.comment(
                            "Health modifier value. When healthPercent is true, it is a percentage increase"
                                    + " (50 means +50%); when false, it is added directly to the base value."
                                    + " Keep 0.0 to leave the original value unchanged."
                                    + "·生命值调整数值：healthPercent为true时按百分比增加（50表示+50%），"
                                    + "为false时直接在基础数值上增加。保持0.0则维持原数值。")
                    .defineInRange("healthValue·生命值调整数值", 0.0, -1_000_000.0, 1_000_000.0);

            healthPercent = b.comment(
                            "Whether the health modifier is a percentage increase. true = percentage, false = flat addition to the base value."
                                    + "·生命值调整是否为百分比增加：true=百分比增加，false=基础数值直接增加。")
                    .define("healthPercent·生命值是否百分比增加", true);

            attackValue = b.comment(
                            "Attack damage modifier value. When attackPercent is true, it is a percentage increase"
                                    + " (50 means +50%); when false, it is added directly to the base value."
                                    + " Keep 0.0 to leave the original value unchanged."
                                    + "·攻击力调整数值：attackPercent为true时按百分比增加（50表示+50%），"
                                    + "为false时直接在基础数值上增加。保持0.0则维持原数值。")
                    .defineInRange("attackValue·攻击力调整数值", 0.0, -1_000_000.0, 1_000_000.0);

            attackPercent = b.comment(
                            "Whether the attack damage modifier is a percentage increase. true = percentage, false = flat addition to the base value."
                                    + "·攻击力调整是否为百分比增加：true=百分比增加，false=基础数值直接增加。")
                    .define("attackPercent·攻击力是否百分比增加", true);

            armorValue = b.comment(
                            "Armor modifier value. When armorPercent is true, it is a percentage increase"
                                    + " (50 means +50%); when false, it is added directly to the base value."
                                    + " Keep 0.0 to leave the original value unchanged."
                                    + "·护甲值调整数值：armorPercent为true时按百分比增加（50表示+50%），"
                                    + "为false时直接在基础数值上增加。保持0.0则维持原数值。")
                    .defineInRange("armorValue·护甲值调整数值", 0.0, -1_000_000.0, 1_000_000.0);

            armorPercent = b.comment(
                            "Whether the armor modifier is a percentage increase. true = percentage, false = flat addition to the base value."
                                    + "·护甲值调整是否为百分比增加：true=百分比增加，false=基础数值直接增加。")
                    .define("armorPercent·护甲值是否百分比增加", true);

            // Lower bound -100 means toFactor never goes below 0.0 (-100 gives 0.0, 5 gives 1.05,
            // 100000 gives 1001.0).
            vulnerability = b.comment(
                            "Player vulnerability: extra damage taken by players, as an INTEGER percentage of"
                                    + " the original damage (5 means +5%). It is applied at the very front of the damage"
                                    + " pipeline, before armor, resistance/protection and other mods' damage reduction,"
                                    + " and it is independent of damage types (works with all registered damage types)."
                                    + " 0 = keep the original damage; negative values reduce damage (-100 = fully immune)."
                                    + "·玩家易伤百分比（只允许整数）：玩家受伤时额外受到的伤害比例（填写 5 表示额外受到原伤害的 5%）。"
                                    + "该加成在伤害计算链的最前端生效，早于护甲、抗性提升/保护附魔以及其他模组的减伤逻辑，"
                                    + "且与伤害类型无关，兼容所有已注册的伤害类型。0 表示保持原伤害不变；"
                                    + "负数表示减伤（-100 表示完全免伤）。")
                    .defineInRange("vulnerability·玩家易伤百分比", 0, -100, 100_000);

            // Keys defined after this push live at 难度组N.<PLAYER_MULTIPLIER_SECTION>.<key>, the
            // exact path moveMultiplierKeys writes to.
            b.comment("Multipliers for 'Player Base Attribute Settings·玩家基础属性修改配置' "
                            + "(section 'attribute·玩家属性' in gameplay_sculptor-common.toml). INTEGER only: "
                            + "N means 原数值 + 原数值 × N% (10 = ×1.10); 0 = no adjustment."
                            + "·针对主配置文件中「玩家基础属性修改配置」的倍率（只允许整数）："
                            + "N 表示 原数值 + 原数值×N%（填 10 即 ×1.10），0 表示不调整。")
                    .push(PLAYER_MULTIPLIER_SECTION);
            // Minimum 0 means these multipliers can only keep or raise a value, unlike
            // vulnerability which may go negative.
            playerHealthMultiplier = b.comment(
                            "Multiplier for 'additionalHealth·玩家基础生命值调整'.·玩家基础生命值倍率。")
                    .defineInRange(PLAYER_MULTIPLIER_KEYS[0], 0, 0, 100_000);
            playerAttackMultiplier = b.comment(
                            "Multiplier for 'additionalAttack·玩家基础攻击力调整'.·玩家基础攻击力倍率。")
                    .defineInRange(PLAYER_MULTIPLIER_KEYS[1], 0, 0, 100_000);
            playerArmorMultiplier = b.comment(
                            "Multiplier for 'additionalArmor·玩家基础防御力调整'.·玩家基础护甲值倍率。")
                    .defineInRange(PLAYER_MULTIPLIER_KEYS[2], 0, 0, 100_000);
            // Leaves the player sub-section so the entity sub-section is created beside it rather
            // than inside it.
            b.pop();

            b.comment("Multipliers for 'Individual Entity Attribute Settings·个别生物属性单独设置' "
                            + "(section 'individual_entity·个别生物属性单独设置' in gameplay_sculptor-common.toml), "
                            + "applied by the difficulty of the nearest player at spawn time. INTEGER only: "
                            + "N means 原数值 + 原数值 × N%; 0 = no adjustment."
                            + "·针对主配置文件中「个别生物属性单独设置」的倍率（只允许整数）："
                            + "按生物生成时最近玩家的难度生效，N 表示 原数值 + 原数值×N%，0 表示不调整。")
                    .push(ENTITY_MULTIPLIER_SECTION);
            entityHealthMultiplier = b.comment(
                            "Multiplier for 'entityHealthSettings·生物最大生命值调整'.·个别生物生命值倍率。")
                    .defineInRange(ENTITY_MULTIPLIER_KEYS[0], 0, 0, 100_000);
            entityAttackMultiplier = b.comment(
                            "Multiplier for 'entityAttackDamageSettings·生物攻击力调整'.·个别生物攻击力倍率。")
                    .defineInRange(ENTITY_MULTIPLIER_KEYS[1], 0, 0, 100_000);
            entityArmorMultiplier = b.comment(
                            "Multiplier for 'entityArmorSettings·生物防御力调整'.·个别生物护甲值倍率。")
                    .defineInRange(ENTITY_MULTIPLIER_KEYS[2], 0, 0, 100_000);
            // Closes the entity sub-section; the following pop closes the group section itself.
            b.pop();

            // Without this third pop the next group would be nested inside this one.
            b.pop();
        }
    }

    /**
     * Used both for spec section names and for the dotted lookup paths in the migration.
     */
    private static final String GROUP_SECTION_PREFIX = "难度组";

    /** 各难度组内存放玩家/生物倍率的小节名。 */
    public static final String PLAYER_MULTIPLIER_SECTION = "player_attribute·玩家基础属性修改配置";
    /**
     * Public so that code reading the file directly can form the same section paths.
     */
    public static final String ENTITY_MULTIPLIER_SECTION = "individual_entity·个别生物属性单独设置";

    /** 组内的玩家/生物倍率 key。 */
    private static final String[] PLAYER_MULTIPLIER_KEYS = {
            "playerHealthMultiplier·玩家基础生命值倍率",
            "playerAttackMultiplier·玩家基础攻击力倍率",
            "playerArmorMultiplier·玩家基础护甲值倍率"
    };
    /**
     * Order matters: index 0, 1, 2 is health, attack, armor, matching the defineInRange calls.
     */
    private static final String[] ENTITY_MULTIPLIER_KEYS = {
            "entityHealthMultiplier·个别生物生命值倍率",
            "entityAttackMultiplier·个别生物攻击力倍率",
            "entityArmorMultiplier·个别生物护甲值倍率"
    };

    /** 构建配置规范。只能调用一次。 */
    public static void buildSpec(int levelCount) {
        // ForgeConfigSpec is built once; a second call would replace SPEC and the group handles
        // would no longer match the registered spec.
        if (SPEC != null) {
            throw new IllegalStateException("GeneralConfig spec has already been built");
        }

        // Clamps the request to [1, MAX_LEVELS]: 0 or negative becomes 1, 150 becomes 100, 7 stays
        // 7.
        int count = Math.max(1, Math.min(levelCount, MAX_LEVELS));

        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        // Switches come first in their own section, so group sections follow them in the generated
        // file.
        b.comment("Difficulty System Settings·难度系统总设置").push("general·难度系统");

        enableDifficultySystem = b.comment(
                        "Master switch of the difficulty system. Default: false (disabled)."
                                + "·难度系统总开关，默认关闭。")
                .define("enableDifficultySystem·难度系统总开关", false);

        enableVulnerabilitySystem = b.comment(
                        "Master switch of the player vulnerability system. Default: false (disabled)."
                                + " This switch works independently from the difficulty system master switch:"
                                + " as long as it is enabled and the player has a difficulty level set, the player"
                                + " takes extra damage according to that difficulty group."
                                + "·玩家易伤系统总开关，默认关闭。该开关独立于难度系统总开关：只要开启且玩家已设置难度等级，"
                                + "玩家受伤时就会按对应难度组的易伤比例受到额外伤害。")
                .define("enableVulnerabilitySystem·玩家易伤系统总开关", false);

        // Returns to top level before the groups are added, so each 难度组N is a top-level section.
        b.pop();

        // Clearing keeps the list from holding handles of some other builder.
        GROUPS.clear();
        // Creates groups 1 to count in order, so GROUPS.get(i) always holds level i + 1.
        for (int i = 1; i <= count; i++) {
            GROUPS.add(new DifficultyGroupSpec(b, i));
        }

        // Freezes the layout; from here on the value handles in the fields and GROUPS belong to
        // this SPEC.
        SPEC = b.build();
    }

    // ------------------------------------------------------------------
    // 配置读取(配置未载入时返回默认值)
    // ------------------------------------------------------------------

    /** 已构建的难度组数量。 */
    public static int getLevelCount() {
        // Equals the clamped count passed to buildSpec, or 0 before buildSpec has run.
        return GROUPS.size();
    }

    /** 将整数百分比转换为乘子(10 -> 1.10;0 -> 1.0)。 */
    public static double toFactor(int percentage) {
        // Divides by 100.0 so integer division cannot truncate: 10 gives 1.10, 250 gives 3.5, -100
        // gives 0.0.
        return 1.0 + percentage / 100.0;
    }

    /** 玩家易伤系统总开关是否开启(配置未载入或未启用时返回 false)。 */
    public static boolean isVulnerabilityEnabled() {
        // Short-circuit order matters: the null and isLoaded checks come before get(), so the
        // handle is never read before it exists or is loaded.
        return SPEC != null && SPEC.isLoaded() && enableVulnerabilitySystem.get();
    }

    /**
     * 取指定难度等级所属难度组配置的易伤百分比(只允许整数)。
     * 配置未载入或等级不合法时返回 0(不加成)。
     */
    public static int getVulnerabilityPercent(int level) {
        // Guards reading the handle before load, matching the 0 returned for bad levels.
        if (SPEC == null || !SPEC.isLoaded()) {
            return 0;
        }
        DifficultyGroupSpec group = getGroup(level);
        // For level 6 with 5 groups getGroup returns null, so the result is 0 and no extra damage
        // is applied.
        return group == null ? 0 : group.vulnerability.get();
    }

    /** 取第 level 组的配置句柄;等级不合法时返回 null。 */
    public static DifficultyGroupSpec getGroup(int level) {
        // Rejects 0, negatives, and anything past the built count; valid level N maps to index N -
        // 1.
        if (level < 1 || level > GROUPS.size()) {
            return null;
        }
        return GROUPS.get(level - 1);
    }

    // ------------------------------------------------------------------
    // 迁移:把倍率键从组内直接下移到对应小节
    // ------------------------------------------------------------------

    /**
     * 把附加包配置文件中各难度组的倍率键,从组内直接下移到所属小节
     * (PLAYER_MULTIPLIER_SECTION / ENTITY_MULTIPLIER_SECTION),原数值迁移过去。
     *
     * <p>只移动确实存在的键,文件不存在时不做任何事;目标键若已存在则不覆盖。
     * 失败只记一条警告,不抛出。</p>
     */
    public static void migrateMultiplierSections() {
        // Works on the raw file, independent of SPEC, so it can run before or without buildSpec.
        Path path = FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
        // A missing file has nothing to migrate; Forge will generate a fresh one with the new
        // layout.
        if (!Files.isRegularFile(path)) {
            return;
        }

        FileConfig fc = null;
        try {
            fc = FileConfig.of(path);
            fc.load();
            boolean changed = false;
            // Scans every possible group up to MAX_LEVELS, not just the current count, so groups
            // from a file generated with a larger count are migrated too.
            for (int i = 1; i <= MAX_LEVELS; i++) {
                String groupKey = GROUP_SECTION_PREFIX + i;
                // Absent groups are skipped so the loop never creates empty sections.
                if (fc.get(groupKey) == null) {
                    continue;
                }
                changed |= moveMultiplierKeys(fc, groupKey, PLAYER_MULTIPLIER_SECTION, PLAYER_MULTIPLIER_KEYS);
                changed |= moveMultiplierKeys(fc, groupKey, ENTITY_MULTIPLIER_SECTION, ENTITY_MULTIPLIER_KEYS);
            }
            // Saves only when something moved, so an already migrated file is left untouched on
            // disk.
            if (changed) {
                fc.save();
                LOGGER.info("Migrated difficulty multiplier keys into sub-sections");
            }
        } catch (Exception e) {
            // Swallows the failure: the old flat keys stay in place and the spec, which expects
            // them under sub-sections, may then treat them as missing.
            LOGGER.warn("Failed to migrate difficulty multiplier keys (existing values may fall back to defaults): {}",
                    e.toString());
        } finally {
            if (fc != null) {
                try {
                    // Close errors are ignored so they cannot hide the result of the migration
                    // itself.
                    fc.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /** 把 groupKey 下 keys 中存在的键移入 groupKey.subSection.<key>(不覆盖已存在者)。 */
    private static boolean moveMultiplierKeys(FileConfig fc, String groupKey, String subSection, String[] keys) {
        // True when any flat key was found, even if its target already existed and its value was
        // dropped.
        boolean changed = false;
        for (String key : keys) {
            // Dotted path: for group 难度组2 this reads the key directly under that group, where the
            // old layout put it.
            Object value = fc.get(groupKey + "." + key);
            if (value == null) {
                continue;
            }
            String newPath = groupKey + "." + subSection + "." + key;
            // An existing value in the sub-section wins; the flat value is then only removed,
            // never copied over it.
            if (fc.get(newPath) == null) {
                fc.set(newPath, value);
            }
            // Removed in both cases so the same key never sits at two paths in the saved file.
            fc.remove(groupKey + "." + key);
            changed = true;
        }
        return changed;
    }

    // ------------------------------------------------------------------
    // 从默认路径读取主配置文件(gameplay_sculptor-common.toml)的难度等级数量
    // ------------------------------------------------------------------

    /**
     * 在主配置文件载入之前,从固定路径读取难度等级数量(difficulty_system 段,
     * 键 difficultyLevelCount·难度等级数量)。读取失败时回退到 {@link #DEFAULT_LEVELS},
     * 并将结果夹到 [1, {@link #MAX_LEVELS}] 区间。
     */
    public static int readLevelCountFromCommonFile() {
        int count = DEFAULT_LEVELS;

        // The common file is read from its default path because its spec has not been loaded yet
        // when this runs.
        Path path = FMLPaths.CONFIGDIR.get().resolve(COMMON_FILE_NAME);
        if (!Files.isRegularFile(path)) {
            return count;
        }

        Integer parsed = null;
        // 优先按配置格式解析;解析失败或未取到值时,回退到正则文本提取。
        try (FileConfig fc = FileConfig.of(path)) {
            // Any load or parse error jumps to the empty catch, leaving parsed null so the text
            // fallback runs.
            fc.load();
            Object raw = fc.get("难度系统·difficulty_system.difficultyLevelCount·难度等级数量");
            // Numeric values are truncated, e.g. a TOML float 7.9 becomes 7.
            if (raw instanceof Number num) {
                parsed = num.intValue();
            } else if (raw instanceof String str) {
                try {
                    // Quoted values such as " 12 " parse to 12; unparsable text leaves parsed
                    // null.
                    parsed = (int) Double.parseDouble(str.trim());
                } catch (NumberFormatException ignored) {
                }
            }
        } catch (Exception ignored) {
        }
        if (parsed == null) {
            parsed = readLevelCountByText(path);
        }
        if (parsed != null) {
            // Negative or huge values are clamped: -3 becomes 1, 500 becomes 100.
            count = Math.max(1, Math.min(parsed, MAX_LEVELS));
        }
        return count;
    }

    /** 文本回退:用正则提取 difficultyLevelCount·难度等级数量 的取值;未找到或出错时返回 null。 */
    private static Integer readLevelCountByText(Path path) {
        try {
            String content = Files.readString(path, StandardCharsets.UTF_8);
            // Matches the first line in the file, in any section, that starts with optional spaces
            // and an optional quote, then difficultyLevelCount plus any non-quote characters, then
            // '=', and captures an optionally signed integer; for a line holding
            // "difficultyLevelCount·难度等级数量" = 8 it returns 8.
            Pattern p = Pattern.compile(
                    "(?m)^\\s*\"?difficultyLevelCount[^\"]*\"?\\s*=\\s*(-?\\d+)");
            Matcher m = p.matcher(content);
            if (m.find()) {
                // Digit runs too long for an int throw NumberFormatException, which the catch
                // turns into null.
                return Integer.parseInt(m.group(1));
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
