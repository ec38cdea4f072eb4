/*
 * Builds and reads note item stacks whose contents live in a CUSTOM_DATA compound tag. `create`
 * sanitizes and checks the input, then writes a random id, heading, text, optional signature,
 * creation times and origin tower under fixed keys. Each reader copies that tag and falls back to
 * "" when a key or the component is missing. `isNote` accepts a stack only if it is the note item
 * and its stored text is within the same bounds `create` enforces.
 */
package com.quavizo.ravenstower.message;

import com.quavizo.ravenstower.item.ModItems;
import com.quavizo.ravenstower.tower.RavenTowerRecord;

import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class RavenNote {
    /**
     * The limit applies to the sanitized body here; the writing menu also applies it to the raw
     * body.
     */
    public static final int MAX_CHARACTERS = 1_000;

    private RavenNote() {
    }

    public static ItemStack create(
            String heading,
            String body,
            boolean signed,
            ServerPlayer author,
            RavenTowerRecord tower) {
        var clean = sanitize(body);
        // The body is measured after sanitizing, so stripped control characters don't count and
        // "\r\n" counts as one character. The heading is measured raw.
        if (clean.isBlank() || clean.length() > MAX_CHARACTERS || heading.length() > 60) {
            return ItemStack.EMPTY;
        }

        var data = new CompoundTag();
        // A fresh random id per note, so two notes with identical text still differ.
        data.putString("note_id", UUID.randomUUID().toString());
        // Newlines in the heading become spaces before the outer whitespace is stripped, which
        // keeps it on one line.
        data.putString("heading", sanitize(heading).replace("\n", " ").strip());
        data.putString("text", clean);
        data.putString("signature", signed ? author.getGameProfile().name() : "");
        data.putLong("created_tick", author.level().getGameTime());
        // 24000 ticks make up one in-game day
        data.putLong("created_day", Math.floorDiv(
                author.level().getOverworldClockTime(), 24000L));
        // Without a tower, both origin fields are stored as empty strings.
        data.putString("origin_tower", tower == null ? "" : tower.getTowerId().toString());
        data.putString("origin_name", tower == null ? "" : tower.getName());

        var note = new ItemStack(ModItems.RAVEN_NOTE.get());
        note.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        return note;
    }

    public static String sanitize(String value) {
        return value
                .replace("\r\n", "\n")
                .replace('\r', '\n')
                .replaceAll("[\\p{Cntrl}&&[^\\n\\t]]", "")
                .replace("§", "");
    }

    public static boolean isNote(ItemStack stack) {
        return stack.is(ModItems.RAVEN_NOTE.get())
                && !text(stack).isBlank()
                && text(stack).length() <= MAX_CHARACTERS;
    }

    public static CompoundTag data(ItemStack stack) {
        // A stack without the component yields an empty tag, so every getter below returns "".
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    public static String id(ItemStack stack) {
        return data(stack).getStringOr("note_id", "");
    }

    public static String text(ItemStack stack) {
        return data(stack).getStringOr("text", "");
    }

    public static String heading(ItemStack stack) {
        return data(stack).getStringOr("heading", "");
    }

    public static String signature(ItemStack stack) {
        return data(stack).getStringOr("signature", "");
    }

    public static String origin(ItemStack stack) {
        return data(stack).getStringOr("origin_name", "");
    }
}
