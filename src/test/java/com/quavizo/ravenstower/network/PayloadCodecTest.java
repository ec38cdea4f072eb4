/*
 * Checks the mod's network payload stream codecs in both directions. Every payload, encoded and
 * then decoded on one buffer, must equal the original and leave no unread bytes. The recipe list
 * is also compared byte for byte after a second trip. A second test hand-builds wires that go one
 * step over each count or length cap and expects decoding to throw. repeated and capped splice a
 * one-element payload's own encoding into a longer list. They need the count to be a single VarInt
 * byte right after headerBytes of fields, with the list as the last thing on the wire.
 */
package com.quavizo.ravenstower.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quavizo.ravenstower.TestHost;
import com.quavizo.ravenstower.courier.RavenCourierTarget;
import com.quavizo.ravenstower.craft.CraftworkStationRecipeCache;
import com.quavizo.ravenstower.tower.RavenAchievementProgress;
import com.quavizo.ravenstower.tower.RavenDeskCageEntry;
import com.quavizo.ravenstower.tower.RavenDeskPerchEntry;
import com.quavizo.ravenstower.tower.RavenDeskRavenEntry;
import com.quavizo.ravenstower.tower.RavenDeskTowerEntry;
import com.quavizo.ravenstower.tower.RavenTowerTimelineEntry;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.junit.jupiter.api.Test;

/** J30, J24, J4 (the wire): the payloads' stream codecs give back what was written, and their caps hold on decode. */
class PayloadCodecTest {
    /**
     * Two fixed, distinct ids reused as raven, tower and owner ids throughout the payloads below.
     */
    private static final UUID A = UUID.fromString("00000000-0000-0000-0000-00000000000a");
    private static final UUID B = UUID.fromString("00000000-0000-0000-0000-00000000000b");

    private static RegistryFriendlyByteBuf buffer() {
        return new RegistryFriendlyByteBuf(Unpooled.buffer());
    }

    /**
     * Decoding from the same buffer the encoder wrote leaves readableBytes at 0 only when the
     * decoder consumed exactly what was written, so a field written but not read fails here.
     */
    private static <T> T roundTrip(StreamCodec<RegistryFriendlyByteBuf, T> codec, T value) {
        RegistryFriendlyByteBuf buf = buffer();
        codec.encode(buf, value);
        T decoded = codec.decode(buf);
        assertEquals(0, buf.readableBytes(), "bytes left over by " + value);
        return decoded;
    }

    private static <T> void same(StreamCodec<RegistryFriendlyByteBuf, T> codec, T value) {
        // Relies on equals comparing payloads field by field, since the decoded copy is a new
        // object.
        assertEquals(value, roundTrip(codec, value));
    }

    @Test
    void everyPayloadGivesBackWhatWasWritten() {
        TestHost.start();
        same(RavenTowerNamePayload.STREAM_CODEC, new RavenTowerNamePayload(3, "Crowhold Keep"));
        same(RavenCageNamePayload.STREAM_CODEC, new RavenCageNamePayload(4, "Loft"));
        same(RavenWriteNotePayload.STREAM_CODEC, new RavenWriteNotePayload(5, "Orders", "Fly north.\nAt dawn.", true));
        same(RavenClaimAchievementRewardPayload.STREAM_CODEC, new RavenClaimAchievementRewardPayload(6, "courier_first"));
        same(RavenArchiveDeletePayload.STREAM_CODEC, new RavenArchiveDeletePayload(7, 31, A.toString()));
        same(HunterCommandPayload.STREAM_CODEC, new HunterCommandPayload(1, 4242));
        same(RavenChooseProfessionPayload.STREAM_CODEC, new RavenChooseProfessionPayload(8, A, 2));
        same(RavenAssignCagePayload.STREAM_CODEC, new RavenAssignCagePayload(9, A, new BlockPos(-5, 64, 3)));
        same(RavenAssignPerchPayload.STREAM_CODEC, new RavenAssignPerchPayload(10, B, new BlockPos(5, -20, -3)));
        same(RavenCourierSendPayload.STREAM_CODEC, new RavenCourierSendPayload(11, B, true));
        same(RavenDeskSealActionPayload.STREAM_CODEC, new RavenDeskSealActionPayload(12, 3));
        same(RavenDeskRemoveDeadRavenPayload.STREAM_CODEC, new RavenDeskRemoveDeadRavenPayload(13, A));
        same(RavenDeskRemoveTowerPayload.STREAM_CODEC, new RavenDeskRemoveTowerPayload(14, B));
        same(RavenDeskTimelineRequestPayload.STREAM_CODEC, new RavenDeskTimelineRequestPayload(15, A, 2));
        // The two targets cover a null and a set third id, both values of the boolean, and an
        // empty trailing string.
        same(RavenCourierTargetsPayload.STREAM_CODEC, new RavenCourierTargetsPayload(16, List.of(
                new RavenCourierTarget(A, B, null, false, "Far", 0, ""),
                new RavenCourierTarget(B, A, A, true, "Mobile seal 2", 2, "Player"))));
        RavenTowerTimelineEntry entry = new RavenTowerTimelineEntry(123456789L, A, "Player", B, "Other", A, "Corax", 1);
        // Two entries is the timeline list's cap, as the cap test below shows, so this list is as
        // long as one may be.
        same(RavenDeskTimelinePayload.STREAM_CODEC, new RavenDeskTimelinePayload(17, A, 1, 5, List.of(entry, entry)));
        same(RavenDeskRavensPayload.STREAM_CODEC, new RavenDeskRavensPayload(18, List.of(
                new RavenDeskRavenEntry(A, B, "Corax", 1, 2, 1, true, "messenger:iron", "{\"xp\":5}"))));
        same(RavenDeskCagesPayload.STREAM_CODEC, new RavenDeskCagesPayload(19, List.of(
                new RavenDeskCageEntry(new BlockPos(1, 2, 3), "Loft", "ornate", 2, A.toString(), true))));
        same(RavenDeskPerchesPayload.STREAM_CODEC, new RavenDeskPerchesPayload(20, List.of(
                new RavenDeskPerchEntry(new BlockPos(-1, 70, 3), "Lookout", "subtle", 1, "", false))));
        same(RavenDeskTowersPayload.STREAM_CODEC, new RavenDeskTowersPayload(21, List.of(
                new RavenDeskTowerEntry(A, B, A, "Far", true, true, "Player", 1234L, true, 3))));
        same(RavenDeskAchievementsPayload.STREAM_CODEC, new RavenDeskAchievementsPayload(22, Map.of(
                "courier_first", new RavenAchievementProgress(Map.of("deliveries", 3), true))));

        // The recipes the client got on joining go round again and come back byte for byte.
        CraftworkRecipesPayload recipes = new CraftworkRecipesPayload(CraftworkStationRecipeCache.getRecipes());
        // The cache holds 22 recipes on a started host; the count pins what is being
        // round-tripped.
        assertEquals(22, recipes.recipes().size());
        CraftworkRecipesPayload back = roundTrip(CraftworkRecipesPayload.STREAM_CODEC, recipes);
        // Ids are compared in order, then both lists are encoded again and their bytes compared,
        // which checks every field without needing recipe objects to define equals.
        assertEquals(recipes.recipes().stream().map(r -> r.id()).toList(), back.recipes().stream().map(r -> r.id()).toList());
        assertArrayEquals(bytes(CraftworkRecipesPayload.STREAM_CODEC, recipes), bytes(CraftworkRecipesPayload.STREAM_CODEC, back));
    }

    private static <T> byte[] bytes(StreamCodec<RegistryFriendlyByteBuf, T> codec, T value) {
        RegistryFriendlyByteBuf buf = buffer();
        codec.encode(buf, value);
        byte[] out = new byte[buf.readableBytes()];
        buf.readBytes(out);
        return out;
    }

    /** Decodes a payload whose wire starts as written by the writer; it must be refused. */
    private static void refused(StreamCodec<RegistryFriendlyByteBuf, ?> codec, Consumer<RegistryFriendlyByteBuf> writer) {
        RegistryFriendlyByteBuf buf = buffer();
        writer.accept(buf);
        // Sixty-four zero bytes after the prefix mean a decoder that ignored the cap would still
        // find data to read on, so the expected exception has to come from the cap check, not from
        // running out of bytes.
        buf.writeZero(64);
        assertThrows(RuntimeException.class, () -> codec.decode(buf));
    }

    /**
     * The wire of a payload holding one element (after headerBytes of fields and a one-byte count),
     * with the count set to n and the element repeated n times.
     */
    private static <T> RegistryFriendlyByteBuf repeated(StreamCodec<RegistryFriendlyByteBuf, T> codec, T one, int headerBytes, int n) {
        byte[] wire = bytes(codec, one);
        RegistryFriendlyByteBuf buf = buffer();
        // Copies the fields before the list unchanged, then writes the new count in place of the
        // one-byte count of 1.
        buf.writeBytes(wire, 0, headerBytes);
        buf.writeVarInt(n);
        // Element bytes start just past that count byte; for the timeline payload headerBytes is
        // 19, so each copy runs from offset 20 to the end of the wire.
        for (int i = 0; i < n; i++) buf.writeBytes(wire, headerBytes + 1, wire.length - headerBytes - 1);
        return buf;
    }

    /** A list at its cap decodes; one more element, or a negative count, is refused. */
    private static <T> void capped(StreamCodec<RegistryFriendlyByteBuf, T> codec, T one, int headerBytes, int cap) {
        // At exactly the cap decoding must succeed; no assertion is needed because any exception
        // fails the test.
        codec.decode(repeated(codec, one, headerBytes, cap));
        assertThrows(RuntimeException.class, () -> codec.decode(repeated(codec, one, headerBytes, cap + 1)));
        // A VarInt of -1 takes five bytes on the wire and reads back as a negative count, which
        // must be refused.
        assertThrows(RuntimeException.class, () -> codec.decode(repeated(codec, one, headerBytes, -1)));
    }

    @Test
    void countsAndLengthsOverTheCapsAreRefusedOnDecode() {
        TestHost.start();
        RavenTowerTimelineEntry entry = new RavenTowerTimelineEntry(0L, A, "", B, "", A, "", 0);
        // headerBytes is 0 because the recipe list is the payload's first field; subList(0, 1)
        // gives the single element that is repeated up to 4096 times.
        capped(CraftworkRecipesPayload.STREAM_CODEC, new CraftworkRecipesPayload(CraftworkStationRecipeCache.getRecipes().subList(0, 1)), 0, 4096);
        // The one header byte is the container id 1, which fits in a single VarInt byte.
        capped(RavenCourierTargetsPayload.STREAM_CODEC, new RavenCourierTargetsPayload(1, List.of(new RavenCourierTarget(A, B, null, false, "Far", 0, ""))), 1, 256);
        capped(RavenDeskTowersPayload.STREAM_CODEC, new RavenDeskTowersPayload(1, List.of(new RavenDeskTowerEntry(A, B, A, "Far", true, false, "P", 5L, false, 0))), 1, 512);
        capped(RavenDeskRavensPayload.STREAM_CODEC, new RavenDeskRavensPayload(1, List.of(new RavenDeskRavenEntry(A, B, "", 1, 0, 0, false, "", ""))), 1, 24);
        // 19 header bytes: the container id VarInt (1 byte), the 16-byte UUID, and the two int
        // fields of 0 as one-byte VarInts.
        capped(RavenDeskTimelinePayload.STREAM_CODEC, new RavenDeskTimelinePayload(1, A, 0, 0, List.of(entry)), 1 + 16 + 1 + 1, 2);
        // The same fields written by hand, with the first int after the UUID set to -1; decode
        // must refuse it even though the count that follows is 0.
        refused(RavenDeskTimelinePayload.STREAM_CODEC, b -> { b.writeVarInt(1); b.writeUUID(A); b.writeVarInt(-1); b.writeVarInt(0); b.writeVarInt(0); });
        // Thirty-one characters is over the name cap for both towers and cages; 'x' is one byte in
        // UTF-8, so length and byte count match.
        refused(RavenTowerNamePayload.STREAM_CODEC, b -> { b.writeVarInt(1); b.writeUtf("x".repeat(31)); });
        refused(RavenCageNamePayload.STREAM_CODEC, b -> { b.writeVarInt(1); b.writeUtf("x".repeat(31)); });
        refused(RavenClaimAchievementRewardPayload.STREAM_CODEC, b -> { b.writeVarInt(1); b.writeUtf("x".repeat(129)); });
        // 37 is one more than the 36 characters of a UUID string, the form the id is sent in by
        // the round-trip test with A.toString().
        refused(RavenArchiveDeletePayload.STREAM_CODEC, b -> { b.writeVarInt(1); b.writeVarInt(0); b.writeUtf("x".repeat(37)); });
        // The note's heading and text have separate caps: 61 characters refuses the heading and
        // 1001 refuses the text, each with the other field kept short.
        refused(RavenWriteNotePayload.STREAM_CODEC, b -> { b.writeVarInt(1); b.writeUtf("x".repeat(61)); b.writeUtf("text"); });
        refused(RavenWriteNotePayload.STREAM_CODEC, b -> { b.writeVarInt(1); b.writeUtf("heading"); b.writeUtf("x".repeat(1001)); });
        // The same caps hold when a payload is built to be sent.
        assertThrows(RuntimeException.class, () -> bytes(RavenTowerNamePayload.STREAM_CODEC, new RavenTowerNamePayload(1, "x".repeat(31))));
        // The timeline cap of 2 is enforced in the constructor with IllegalArgumentException,
        // before any encoding.
        assertThrows(IllegalArgumentException.class, () -> new RavenDeskTimelinePayload(1, A, 0, 0, List.of(entry, entry, entry)));
    }
}
