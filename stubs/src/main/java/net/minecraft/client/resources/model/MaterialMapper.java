// Stand-in for Minecraft's MaterialMapper: not the real class.
package net.minecraft.client.resources.model;

import net.minecraft.resources.Identifier;

/** Makes materials on one atlas under one path prefix. */
public record MaterialMapper(Identifier sheet, String prefix) {
    public Material defaultNamespaceApply(String name) {
        return new Material(sheet, Identifier.withDefaultNamespace(prefix + "/" + name));
    }
}
