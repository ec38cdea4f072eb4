// Stand-in for Minecraft's EntityDataSerializers: not the real class.
package net.minecraft.network.syncher;

import java.util.Optional;
import net.minecraft.core.BlockPos;

public final class EntityDataSerializers {
    /**
     * Unlike Minecraft's, these serializers hold no codec and encode nothing.
     */
    public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<String> STRING = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<Optional<BlockPos>> OPTIONAL_BLOCK_POS = new EntityDataSerializer<>() { };

    private EntityDataSerializers() {
    }
}
