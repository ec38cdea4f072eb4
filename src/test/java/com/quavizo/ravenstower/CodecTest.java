/*
 * Checks the mod's codecs by round trip. Each case writes a saved shape as JSON with single
 * quotes, decodes it into the real type and encodes it again. Encoding that result a second time
 * must give an equal tag, and every key and value of the input must still be in it. Each test
 * calls TestHost.start() before using any codec. The last check shows that a tower record missing
 * required fields fails to decode.
 */
package com.quavizo.ravenstower;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.quavizo.ravenstower.cargo.RavenCargoWorldData;
import com.quavizo.ravenstower.cargo.RavenExpeditionAssignments;
import com.quavizo.ravenstower.cargo.RavenExpeditionPresence;
import com.quavizo.ravenstower.cargo.RavenExpeditionReturns;
import com.quavizo.ravenstower.courier.CourierQueueSavedData;
import com.quavizo.ravenstower.courier.RavenMobileSealNumbers;
import com.quavizo.ravenstower.courier.RavenNetherRoutes;
import com.quavizo.ravenstower.platform.CourierChunkPins;
import com.quavizo.ravenstower.progression.RavenProgress;
import com.quavizo.ravenstower.tower.RavenActivitySavedData;
import com.quavizo.ravenstower.tower.RavenCageSavedData;
import com.quavizo.ravenstower.tower.RavenExpeditionNames;
import com.quavizo.ravenstower.tower.RavenPerchSavedData;
import com.quavizo.ravenstower.tower.RavenTowerKeySavedData;
import com.quavizo.ravenstower.tower.RavenTowerRecord;
import com.quavizo.ravenstower.tower.RavenTowerSavedData;
import com.quavizo.ravenstower.tower.RavenTowerStatus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.Tag;

import org.junit.jupiter.api.Test;

/** J32 (the files): the codecs of the tower records and of every saved data give back all that was written. */
class CodecTest {
    /**
     * Fixed UUID strings, reused as ids, owners and ravens so the same values recur across
     * records.
     */
    private static final String U1 = "00000000-0000-0000-0000-0000000000a1";
    private static final String U2 = "00000000-0000-0000-0000-0000000000b2";
    private static final String U3 = "00000000-0000-0000-0000-0000000000c3";
    /**
     * An array of four ints, spliced in where a codec expects that shape rather than a string.
     */
    private static final String I1 = "[0, 0, 0, 161]";

    /**
     * Reads the JSON in the saved shape through the codec, writes it back, and reads and writes that
     * again: both writes are the same, and every key and every value of the JSON is still in them.
     */
    private static <T> T givesBack(Codec<T> codec, String json) {
        // Every ' becomes ", so cases read easily inside Java strings, but no value can contain an
        // apostrophe.
        JsonElement parsed = JsonParser.parseString(json.replace('\'', '"'));
        // The JSON is converted to a Tag first, so the codec is run through decodeTag and
        // encodeTag rather than on the JSON itself.
        T value = codec.decodeTag(JsonOps.INSTANCE.toTag(parsed));
        Tag written = codec.encodeTag(value);
        // The first write, decoded and encoded again, must equal itself, so a codec that changes
        // data on a second pass fails here.
        assertEquals(written, codec.encodeTag(codec.decodeTag(written)));
        // Escaped quotes are unescaped so that JSON held inside a string tag can be matched word
        // by word.
        String text = written.toString().replace("\\\"", "\"");
        List<String> words = new ArrayList<>();
        leaves(parsed, words);
        // Containment, not equality, lets the written form reorder keys or add type suffixes:
        // 5000000000 still matches 5000000000L.
        for (String word : words) assertTrue(text.contains(word), word + " lost in " + text);
        return value;
    }

    /**
     * Collects object keys and non-boolean leaves as text. Booleans are skipped because their
     * written form need not contain the JSON word, and a string starting with { is parsed and
     * walked as nested JSON.
     */
    private static void leaves(JsonElement json, List<String> out) {
        if (json.isJsonObject()) json.getAsJsonObject().entrySet().forEach(e -> { out.add(e.getKey()); leaves(e.getValue(), out); });
        else if (json.isJsonArray()) json.getAsJsonArray().forEach(e -> leaves(e, out));
        else if (json.getAsString().startsWith("{")) leaves(JsonParser.parseString(json.getAsString()), out);  // JSON kept as a string
        else if (!json.getAsJsonPrimitive().isBoolean()) out.add(json.getAsString());
    }

    @Test
    void towerRecordsAndTowerDataComeBackWhole() {
        TestHost.start();
        // 5000000000 is above 2147483647, so a timestamp narrowed to int would not match.
        String timeline = "{'timestamp': 5000000000, 'sender_id': '" + U1 + "', 'sender_name': 'Player', 'recipient_id': '" + U2
                + "', 'recipient_name': 'Other', 'raven_id': '" + U3 + "', 'raven_name': 'Corax', 'profession_id': 1}";
        // The record sets every field, with a negative coordinate, true flags and distance_blocks
        // above the int range, so a dropped or narrowed field shows up.
        String record = "{'tower_id': '" + U1 + "', 'owner_id': '" + U2 + "', 'dimension': 'minecraft:overworld', 'seal_pos': [0, 64, -3],"
                + " 'name': 'Rookery', 'status': 'DORMANT', 'registered_ravens': ['" + U3 + "'], 'members': ['" + U3 + "'],"
                + " 'desk_pos': [-4, 64, 2], 'connected_towers': ['" + U3 + "'], 'connections': [{'connection_id': '" + U1 + "',"
                + " 'target_tower_id': '" + U3 + "', 'target_owner_id': '" + U2 + "', 'target_tower_name': 'Far', 'active': true,"
                + " 'target_nether': true, 'timeline': [" + timeline + "], 'target_owner_name': 'Other', 'distance_blocks': 6000000000}]}";
        // The decoded object is also checked directly: the status enum and a field nested in the
        // first connection.
        RavenTowerRecord tower = givesBack(RavenTowerRecord.CODEC, record);
        assertEquals(RavenTowerStatus.DORMANT, tower.getStatus());
        assertEquals("Far", tower.getConnections().get(0).getTargetTowerName());

        // The same record is reused as the only entry of towers, which tests the record codec
        // nested inside the saved data.
        RavenTowerSavedData data = givesBack(RavenTowerSavedData.TYPE.codec(), "{'towers': [" + record + "],"
                + " 'tamed_raven_owners': {'" + U3 + "': '" + U2 + "'},"
                + " 'raven_entries': {'" + U3 + "': {'raven_id': '" + U3 + "', 'owner_id': '" + U2 + "', 'custom_name': 'Corax', 'number': 7,"
                + "   'variant': 2, 'profession': 1, 'dead': true, 'armor': 'messenger:iron', 'stats': 'xp'}},"
                + " 'raven_numbers': {'" + U2 + "': 9},"
                + " 'achievement_progress': {'" + U2 + "': {'courier_first': {'objective_progress': {'deliveries': 3}, 'reward_claimed': true}}},"
                + " 'achievement_unlocks': {'" + U2 + "': ['recipe:ravens_tower:raven_cage_ornate']}}");
        // The tower is found again by the UUID given as its tower_id.
        assertEquals("Rookery", data.getTower(java.util.UUID.fromString(U1)).getName());

        // variant is written as the lowercase id that RavenCageVariant uses, and one assignment
        // points a raven at cage key k1.
        givesBack(RavenCageSavedData.TYPE.codec(), "{'cages': {'k1': {'tower': '" + U1 + "', 'dimension': 'minecraft:overworld',"
                + " 'pos': [-1, 64, 3], 'variant': 'ornate', 'number': 2, 'name': 'Loft'}},"
                + " 'counters': {'" + U1 + "': 2}, 'assignments': {'" + U3 + "': 'k1'}}");
        givesBack(RavenPerchSavedData.TYPE.codec(), "{'perches': {'k1': {'tower': '" + U1 + "', 'dimension': 'minecraft:overworld',"
                + " 'pos': [6, 64, 4], 'variant': 'basic', 'reception': true, 'number': 3, 'name': 'Lookout'}},"
                + " 'counters': {'" + U1 + "': 3}, 'assignments': {'" + U3 + "': 'k1'}}");
        // A bare map from a UUID string to a number above the int range.
        givesBack(RavenTowerKeySavedData.TYPE.codec(), "{'" + U1 + "': 5000000003}");
        givesBack(RavenExpeditionNames.CODEC, "[{'tower': " + I1 + ", 'dimension': 'minecraft:the_nether', 'pos': [8, 64, -6], 'number': 4, 'name': 'Far Reach'}]");
    }

    @Test
    void courierExpeditionAndProgressDataComeBackWhole() {
        TestHost.start();
        // order is above the int range, and the owner is also given as a four-int array.
        givesBack(CourierQueueSavedData.CODEC, "{'waiting': [{'raven': " + I1 + ", 'owner': [0, 0, 0, 178], 'dimension': 'minecraft:overworld',"
                + " 'position': [1, 2, 3], 'order': 5000000007}], 'last_owner': '" + U2 + "'}");
        givesBack(RavenActivitySavedData.TYPE.codec(), "[" + I1 + "]");
        // This data is saved as a single JSON string. The \' escapes become \" after the quote
        // swap, which leaves the string parseable, and leaves then walks its content.
        givesBack(RavenProgress.TYPE.codec(), "'{\\'owners\\':{\\'" + U1 + "\\':{\\'counters\\':{\\'deliveries\\':4},\\'contributors\\':{\\'courier_first\\':[\\'"
                + U3 + "\\']},\\'awarded\\':[\\'courier_first\\'],\\'targets\\':[\\'" + U2 + "\\']}},\\'pendingXp\\':{\\'" + U3
                + "\\':12},\\'ravenCombats\\':{\\'" + U3 + "\\':2}}'");
        givesBack(RavenMobileSealNumbers.TYPE.codec(), "{'" + U1 + "': 3}");
        givesBack(RavenNetherRoutes.CODEC, "[{'owner': '" + U1 + "', 'from': {'dimension': 'minecraft:overworld', 'pos': [10, 64, 10]},"
                + " 'to': {'dimension': 'minecraft:the_nether', 'pos': [1, 70, 1]}, 'tick': 5000000011}]");
        givesBack(RavenCargoWorldData.CODEC, "{'" + U1 + "': {'tick': 5000000013, 'dimension': 'minecraft:overworld', 'pos': [4, 5, 6]}}");
        givesBack(RavenExpeditionAssignments.CODEC, "[{'raven': " + I1 + ", 'owner': [0, 0, 0, 178], 'tower': [0, 0, 0, 195],"
                + " 'dimension': 'minecraft:overworld', 'pos': [8, 64, -6]}]");
        givesBack(RavenExpeditionPresence.CODEC, "[" + I1 + "]");
        givesBack(RavenExpeditionReturns.CODEC, "[{'raven': " + I1 + ", 'owner': [0, 0, 0, 178], 'dimension': 'minecraft:overworld',"
                + " 'pos': [7, 8, 9], 'due': 5000000017}]");
        // The map key is a numeric string, and its value lists two owners.
        givesBack(CourierChunkPins.Owners.TYPE.codec(), "{'12345': ['" + U1 + "', '" + U2 + "']}");
        // A record missing a required field is refused rather than loaded half.
        assertThrows(RuntimeException.class, () -> RavenTowerRecord.CODEC.decodeTag(JsonOps.INSTANCE.toTag(
                JsonParser.parseString("{\"tower_id\": \"" + U1 + "\", \"name\": \"Rookery\"}"))));
    }
}
