/*
 * Lets each mod payload wrap itself in the vanilla custom-payload packet for either direction, so
 * senders never build packet objects by hand.
 */
package com.quavizo.ravenstower.network;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public interface RavenPayload extends CustomPacketPayload {
    default ServerboundCustomPayloadPacket toVanillaServerbound() {
        return new ServerboundCustomPayloadPacket(this);
    }

    default ClientboundCustomPayloadPacket toVanillaClientbound() {
        return new ClientboundCustomPayloadPacket(this);
    }
}
