/*
 * Holds the fixed catalogue of raven achievements, plus German fallback texts for their
 * translation keys. The definition helper builds every achievement with one objective named
 * progress, and the catalogue is then indexed by ID. getAll returns the catalogue in declaration
 * order, and get resolves a single ID. text builds components for any key: it prefers a loaded
 * translation, then this class's table, then the key itself. Static fields initialize top to
 * bottom, so a duplicate achievement ID or a duplicate text key makes the class fail to load.
 */
package com.quavizo.ravenstower.tower;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class RavenAchievements {
    /**
     * The catalogue, in the order getAll returns it. Each entry gives an ID, the target count for
     * its single objective, and the unlock strings, which are passed unchanged as the reward's
     * second list. A target of 1 means one recorded unit of progress completes the achievement.
     * For IDs such as messenger_distance500 or hunter_boss, the threshold in the name is not
     * checked here; only whether the count reaches 1. A new entry needs matching title and
     * description keys in TEXT, or text shows the raw key when no translation is loaded.
     */
    private static final List<RavenAchievementDefinition> DEFINITIONS = List.of(
            definition("flock5", 5, List.of("recipe:ravens_tower:raven_cage_subtle")),
            definition("professions", 1, List.of(
                    "recipe:ravens_tower:raven_perch_subtle",
                    "recipe:ravens_tower:reception_perch_subtle")),
            definition("flock10", 10,
                    List.of("recipe:ravens_tower:expedition_perch_subtle")),
            definition("level3", 3, List.of(
                    "recipe:ravens_tower:raven_hatch_subtle_small",
                    "recipe:ravens_tower:raven_hatch_subtle_big")),
            definition("variety", 1,
                    List.of("recipe:ravens_tower:raven_cage_ornate")),
            definition("flock24", 24, List.of(
                    "recipe:ravens_tower:raven_perch_ornate",
                    "recipe:ravens_tower:reception_perch_ornate")),
            definition("network10", 10,
                    List.of("recipe:ravens_tower:expedition_perch_ornate")),
            definition("level5_all", 1, List.of(
                    "recipe:ravens_tower:raven_hatch_ornate_small",
                    "recipe:ravens_tower:raven_hatch_ornate_big")),
            definition("messenger_deliver10", 10,
                    List.of("xp:120", "artifact:small")),
            definition("messenger_distance500", 1,
                    List.of("xp:120", "artifact:small")),
            definition("messenger_mobile", 1,
                    List.of("xp:120", "artifact:small")),
            definition("messenger_deliver25", 25,
                    List.of("xp:150", "artifact:small")),
            definition("messenger_distance2500", 1,
                    List.of("xp:150", "artifact:big")),
            definition("messenger_deliver50", 50,
                    List.of("xp:200", "artifact:big")),
            definition("messenger_distance5000", 1,
                    List.of("xp:200", "artifact:big")),
            definition("messenger_targets10", 10,
                    List.of("xp:200", "artifact:big")),
            definition("cargo_deliver10", 10,
                    List.of("xp:120", "artifact:small")),
            definition("cargo_exp10", 1, List.of("xp:120", "artifact:small")),
            definition("cargo_deliver25", 25,
                    List.of("xp:150", "artifact:small")),
            definition("cargo_exp30", 1, List.of("xp:150", "artifact:big")),
            definition("cargo_full6", 1, List.of("xp:200", "artifact:big")),
            definition("cargo_deliver50", 50,
                    List.of("xp:200", "artifact:big")),
            definition("hunter_combats10", 10,
                    List.of("xp:120", "artifact:small")),
            definition("hunter_exp10", 1, List.of("xp:120", "artifact:small")),
            definition("hunter_combats25", 25,
                    List.of("xp:150", "artifact:small")),
            definition("hunter_exp30", 1, List.of("xp:150", "artifact:big")),
            definition("hunter_boss", 1, List.of("xp:200", "artifact:big")),
            definition("hunter_nether", 1, List.of("xp:200", "artifact:big")),
            definition("messenger_master", 1,
                    List.of("recipe:ravens_tower:wallseal_messenger")),
            definition("cargo_master", 1,
                    List.of("recipe:ravens_tower:wallseal_load")),
            definition("hunter_master", 1,
                    List.of("recipe:ravens_tower:wallseal_hunter"))
    );
    /**
     * Built during class initialization from DEFINITIONS. This works only because DEFINITIONS is
     * declared above it and is already set when createIndex runs.
     */
    private static final Map<String, RavenAchievementDefinition> BY_ID = createIndex();

    /**
     * Derives every key from the ID. For example, flock5 yields the title key
     * achievement.ravens_tower.flock5.title and the description key
     * achievement.ravens_tower.flock5.description. It also yields an objective with ID progress,
     * the same description key, and target 5. Every achievement uses the same objective ID, so a
     * progress entry named progress is read by whichever definition it is checked against. The
     * reward's first list is always empty here.
     */
    private static RavenAchievementDefinition definition(String id, int target, List<String> unlocks) {
        return new RavenAchievementDefinition(
                id,
                "achievement.ravens_tower." + id + ".title",
                "achievement.ravens_tower." + id + ".description",
                List.of(new RavenAchievementObjective(
                        "progress",
                        "achievement.ravens_tower." + id + ".description",
                        target
                )),
                new RavenAchievementReward(List.of(), unlocks)
        );
    }

    /**
     * Returns a translatable component for the key. When no translation is loaded for the key, the
     * fallback from TEXT is used. A key absent from TEXT uses itself as the fallback; for example,
     * text("unknown.key") shows unknown.key. This works for any key, not only those built by
     * definition.
     */
    public static MutableComponent text(String key) {
        return Component.translatableWithFallback(key, TEXT.getOrDefault(key, key));
    }

    /**
     * German fallback texts: one title and one description for each achievement in the catalogue,
     * using exactly the keys definition builds. Map.ofEntries rejects a repeated key, so a
     * duplicated entry stops the class from loading. Only text reads this map, and only at call
     * time, so its position below text and BY_ID does not matter.
     */
    private static final java.util.Map<String, String> TEXT = java.util.Map.ofEntries(
            java.util.Map.entry("achievement.ravens_tower.flock5.title", "Ein kleiner Schwarm"),
            java.util.Map.entry("achievement.ravens_tower.flock5.description", "Registriere 5 Raben gleichzeitig an einem Wandsiegel."),
            java.util.Map.entry("achievement.ravens_tower.professions.title", "Gut aufgestellt"),
            java.util.Map.entry("achievement.ravens_tower.professions.description", "Besitze gleichzeitig einen Messenger, Cargo und Hunter am selben Turm."),
            java.util.Map.entry("achievement.ravens_tower.flock10.title", "Der Schwarm wächst"),
            java.util.Map.entry("achievement.ravens_tower.flock10.description", "Registriere 10 Raben gleichzeitig an einem Wandsiegel."),
            java.util.Map.entry("achievement.ravens_tower.level3.title", "Erfahrener Gefährte"),
            java.util.Map.entry("achievement.ravens_tower.level3.description", "Bringe einen beliebigen Raben auf Stufe 3."),
            java.util.Map.entry("achievement.ravens_tower.variety.title", "Vielfalt"),
            java.util.Map.entry("achievement.ravens_tower.variety.description", "Besitze von jeder Profession mindestens 3 Raben am selben Turm."),
            java.util.Map.entry("achievement.ravens_tower.flock24.title", "Ein voller Turm"),
            java.util.Map.entry("achievement.ravens_tower.flock24.description", "Registriere 24 Raben gleichzeitig an einem Wandsiegel."),
            java.util.Map.entry("achievement.ravens_tower.network10.title", "Breites Netzwerk"),
            java.util.Map.entry("achievement.ravens_tower.network10.description", "Verbinde deinen Turm mit 10 anderen Türmen."),
            java.util.Map.entry("achievement.ravens_tower.level5_all.title", "Die Stärksten des Turms"),
            java.util.Map.entry("achievement.ravens_tower.level5_all.description", "Bringe je einen Messenger, Cargo und Hunter auf Stufe 5."),

            java.util.Map.entry("achievement.ravens_tower.messenger_deliver10.title", "Zuverlässiger Bote"),
            java.util.Map.entry("achievement.ravens_tower.messenger_deliver10.description", "Schließe 10 erfolgreiche Zustellungen ab."),
            java.util.Map.entry("achievement.ravens_tower.messenger_distance500.title", "Fernpost"),
            java.util.Map.entry("achievement.ravens_tower.messenger_distance500.description", "Schließe eine erfolgreiche Zustellung über mindestens 500 Blöcke ab."),
            java.util.Map.entry("achievement.ravens_tower.messenger_mobile.title", "Persönliche Zustellung"),
            java.util.Map.entry("achievement.ravens_tower.messenger_mobile.description", "Stelle eine Sendung an den Träger eines Mobilen Siegels zu."),
            java.util.Map.entry("achievement.ravens_tower.messenger_deliver25.title", "Vielbeschäftigt"),
            java.util.Map.entry("achievement.ravens_tower.messenger_deliver25.description", "Schließe 25 erfolgreiche Zustellungen ab."),
            java.util.Map.entry("achievement.ravens_tower.messenger_distance2500.title", "Langstreckenflug"),
            java.util.Map.entry("achievement.ravens_tower.messenger_distance2500.description", "Schließe eine erfolgreiche Zustellung über mindestens 2.500 Blöcke ab."),
            java.util.Map.entry("achievement.ravens_tower.messenger_deliver50.title", "Unermüdlich"),
            java.util.Map.entry("achievement.ravens_tower.messenger_deliver50.description", "Stelle insgesamt 50 Nachrichten erfolgreich zu."),
            java.util.Map.entry("achievement.ravens_tower.messenger_distance5000.title", "Jenseits der Ferne"),
            java.util.Map.entry("achievement.ravens_tower.messenger_distance5000.description", "Schließe eine erfolgreiche Zustellung über mindestens 5.000 Blöcke ab."),
            java.util.Map.entry("achievement.ravens_tower.messenger_targets10.title", "Das Netz lebt"),
            java.util.Map.entry("achievement.ravens_tower.messenger_targets10.description", "Beliefere 10 verschiedene Türme erfolgreich."),

            java.util.Map.entry("achievement.ravens_tower.cargo_deliver10.title", "Erste Frachtwege"),
            java.util.Map.entry("achievement.ravens_tower.cargo_deliver10.description", "Schließe 10 erfolgreiche Transporte ab."),
            java.util.Map.entry("achievement.ravens_tower.cargo_exp10.title", "Unterwegs"),
            java.util.Map.entry("achievement.ravens_tower.cargo_exp10.description", "Schließe eine Expedition mit 10 aktiven Minuten und 1.000 zurückgelegten Blöcken ab."),
            java.util.Map.entry("achievement.ravens_tower.cargo_deliver25.title", "Viele Bestellungen"),
            java.util.Map.entry("achievement.ravens_tower.cargo_deliver25.description", "Schließe 25 erfolgreiche Transporte ab."),
            java.util.Map.entry("achievement.ravens_tower.cargo_exp30.title", "Lange Reise"),
            java.util.Map.entry("achievement.ravens_tower.cargo_exp30.description", "Schließe eine Expedition mit 30 aktiven Minuten und 3.000 zurückgelegten Blöcken ab."),
            java.util.Map.entry("achievement.ravens_tower.cargo_full6.title", "Volle Ladung"),
            java.util.Map.entry("achievement.ravens_tower.cargo_full6.description", "Schließe einen Transport mit sechs belegten Cargo-Inventarslots ab."),
            java.util.Map.entry("achievement.ravens_tower.cargo_deliver50.title", "Zustellservice"),
            java.util.Map.entry("achievement.ravens_tower.cargo_deliver50.description", "Schließe 50 erfolgreiche Transporte ab."),

            java.util.Map.entry("achievement.ravens_tower.hunter_combats10.title", "Kampferprobt"),
            java.util.Map.entry("achievement.ravens_tower.hunter_combats10.description", "Beende 10 Kämpfe mit tatsächlicher Hunter-Beteiligung erfolgreich."),
            java.util.Map.entry("achievement.ravens_tower.hunter_exp10.title", "Auf der Jagd"),
            java.util.Map.entry("achievement.ravens_tower.hunter_exp10.description", "Schließe eine Hunter-Expedition mit 10 aktiven Minuten und 1.000 zurückgelegten Blöcken ab."),
            java.util.Map.entry("achievement.ravens_tower.hunter_combats25.title", "Erfahren"),
            java.util.Map.entry("achievement.ravens_tower.hunter_combats25.description", "Beende mit demselben Hunter 25 Kämpfe erfolgreich."),
            java.util.Map.entry("achievement.ravens_tower.hunter_exp30.title", "Lange Jagd"),
            java.util.Map.entry("achievement.ravens_tower.hunter_exp30.description", "Schließe eine Hunter-Expedition mit 30 aktiven Minuten und 3.000 zurückgelegten Blöcken ab."),
            java.util.Map.entry("achievement.ravens_tower.hunter_boss.title", "Großwildjäger"),
            java.util.Map.entry("achievement.ravens_tower.hunter_boss.description", "Besiege einen Boss oder außergewöhnlich starken Gegner mit Hunter-Beteiligung."),
            java.util.Map.entry("achievement.ravens_tower.hunter_nether.title", "Jenseits der Jagdgründe"),
            java.util.Map.entry("achievement.ravens_tower.hunter_nether.description", "Wechsle auf einer Hunter-Expedition durch ein Netherportal die Dimension und kehre erfolgreich zurück."),

            java.util.Map.entry("achievement.ravens_tower.messenger_master.title", "Postbehörde"),
            java.util.Map.entry("achievement.ravens_tower.messenger_master.description", "Schließe alle schweren Messenger-Erfolge ab."),
            java.util.Map.entry("achievement.ravens_tower.cargo_master.title", "Logistikunternehmen"),
            java.util.Map.entry("achievement.ravens_tower.cargo_master.description", "Schließe alle schweren Cargo-Erfolge ab."),
            java.util.Map.entry("achievement.ravens_tower.hunter_master.title", "Meister der Jagd"),
            java.util.Map.entry("achievement.ravens_tower.hunter_master.description", "Schließe alle schweren Hunter-Erfolge ab.")
    );

    /**
     * No instances: all state is static and fixed at class initialization.
     */
    private RavenAchievements() {
    }

    private static Map<String, RavenAchievementDefinition> createIndex() {
        Map<String, RavenAchievementDefinition> definitions = new HashMap<>();
        for (RavenAchievementDefinition definition : DEFINITIONS) {
            // put returns the earlier value for the same ID. A non-null result therefore means the
            // catalogue lists that ID twice.
            RavenAchievementDefinition previous = definitions.put(definition.id(), definition);
            if (previous != null) {
                // This exception escapes the static initializer, so the class fails to load
                // instead of silently keeping the later entry.
                throw new IllegalStateException("Duplicate achievement ID: " + definition.id());
            }
        }
        // The returned copy is immutable and throws on null lookups, which is why get checks for
        // null first.
        return Map.copyOf(definitions);
    }

    /**
     * Returns the List.of catalogue itself. It cannot be modified, so callers share it without
     * copying and see the definitions in declaration order.
     */
    public static List<RavenAchievementDefinition> getAll() {
        return DEFINITIONS;
    }

    public static RavenAchievementDefinition get(String achievementId) {
        // A map from Map.copyOf throws on get(null). This check makes a null ID return null, the
        // same result as an unknown ID.
        if (achievementId == null) {
            return null;
        }
        return BY_ID.get(achievementId);
    }
}
