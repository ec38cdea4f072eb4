/*
 * Carries one page of a timeline: container id, connection UUID, page number, total entry count
 * and at most two entries. The compact constructor copies the entries and rejects a negative page
 * or total, or more than ENTRIES_PER_PAGE entries. Decode builds every payload through that
 * constructor, so data off the wire meets the same rules. The codec writes an entry count before
 * the entries and hands each entry to the entry type's stream codec.
 */
package com.quavizo.ravenstower.network;

import com.quavizo.ravenstower.tower.RavenTowerTimelineEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

public record RavenDeskTimelinePayload(
		int containerId,
		UUID connectionId,
		int page,
		int totalEntries,
		List<RavenTowerTimelineEntry> entries) implements RavenPayload {
	/**
	 * Both the constructor and decode check against this cap, so changing it widens or narrows
	 * both at once.
	 */
	public static final int ENTRIES_PER_PAGE = 2;

	public RavenDeskTimelinePayload {
		entries = List.copyOf(entries);
		// The total is not compared with the page or the entry count. Page 7 with a total of 0
		// passes as long as both are non-negative.
		if (page < 0 || totalEntries < 0 || entries.size() > ENTRIES_PER_PAGE) {
			throw new IllegalArgumentException("Invalid timeline page");
		}
	}

	public static final Type<RavenDeskTimelinePayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("ravens_tower", "raven_desk_timeline"));
	public static final StreamCodec<RegistryFriendlyByteBuf, RavenDeskTimelinePayload> STREAM_CODEC =
			new StreamCodec<>() {
				@Override
				public RavenDeskTimelinePayload decode(RegistryFriendlyByteBuf buffer) {
					int containerId = buffer.readVarInt();
					UUID connectionId = buffer.readUUID();
					int page = buffer.readVarInt();
					int totalEntries = buffer.readVarInt();
					int count = buffer.readVarInt();
					// Checking before the loop stops a bad count from allocating or reading
					// anything: a count of 3 throws before any entry is decoded.
					if (count < 0 || count > ENTRIES_PER_PAGE) {
						throw new IllegalArgumentException("Invalid timeline entry count");
					}
					List<RavenTowerTimelineEntry> entries = new ArrayList<>(count);
					for (int index = 0; index < count; index++) {
						entries.add(RavenTowerTimelineEntry.STREAM_CODEC.decode(buffer));
					}
					return new RavenDeskTimelinePayload(containerId, connectionId, page, totalEntries, entries);
				}

				@Override
				public void encode(RegistryFriendlyByteBuf buffer, RavenDeskTimelinePayload payload) {
					buffer.writeVarInt(payload.containerId());
					buffer.writeUUID(payload.connectionId());
					buffer.writeVarInt(payload.page());
					buffer.writeVarInt(payload.totalEntries());
					// The count comes from the list size, which the constructor already limited to
					// ENTRIES_PER_PAGE, so decode's check passes for anything encoded here.
					buffer.writeVarInt(payload.entries().size());
					for (RavenTowerTimelineEntry entry : payload.entries()) {
						RavenTowerTimelineEntry.STREAM_CODEC.encode(buffer, entry);
					}
				}
			};

	@Override
	public Type<RavenDeskTimelinePayload> type() {
		return TYPE;
	}
}
