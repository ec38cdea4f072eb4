/*
 * Registers default attribute sets for the three living raven types with Fabric. The tamed and
 * courier types both take TamedRavenEntity's attributes, and each build() call gives them separate
 * instances.
 */
package com.quavizo.ravenstower.entity;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;

public final class ModEntityEvents {
	private ModEntityEvents() {
	}

	public static void registerAttributes() {
		FabricDefaultAttributeRegistry.register(ModEntities.TAMED_RAVEN.get(),
				TamedRavenEntity.createAttributes().build());
		FabricDefaultAttributeRegistry.register(ModEntities.COURIER_RAVEN.get(),
				TamedRavenEntity.createAttributes().build());
		FabricDefaultAttributeRegistry.register(ModEntities.RAVEN.get(), RavenEntity.createAttributes().build());
	}
}
