// Stand-in for Minecraft's Equippable component: not the real class.
package net.minecraft.world.item.equipment;

import java.util.List;
import java.util.Optional;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;

/** Where an item is worn, and by which entity types (empty = any). */
public record Equippable(EquipmentSlot slot, Optional<List<EntityType<?>>> allowedEntities,
        boolean dispensable, boolean equipOnInteract) {

    public static Builder builder(EquipmentSlot slot) {
        return new Builder(slot);
    }

    /**
     * The builder sets only these four fields; Minecraft's also sets equip sound, asset, camera
     * overlay, swappable and damage-on-hurt.
     */
    public static class Builder {
        private final EquipmentSlot slot;
        private Optional<List<EntityType<?>>> allowedEntities = Optional.empty();
        private boolean dispensable = true;
        private boolean equipOnInteract;

        private Builder(EquipmentSlot slot) {
            this.slot = slot;
        }

        public Builder setAllowedEntities(EntityType<?>... types) {
            this.allowedEntities = Optional.of(List.of(types));
            return this;
        }

        public Builder setDispensable(boolean dispensable) {
            this.dispensable = dispensable;
            return this;
        }

        public Builder setEquipOnInteract(boolean equipOnInteract) {
            this.equipOnInteract = equipOnInteract;
            return this;
        }

        public Equippable build() {
            return new Equippable(slot, allowedEntities, dispensable, equipOnInteract);
        }
    }
}
