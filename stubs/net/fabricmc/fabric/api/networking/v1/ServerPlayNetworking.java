// Stand-in for Fabric API's ServerPlayNetworking: a packet to a player is printed and kept by the player.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.ByteBufUtil;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class ServerPlayNetworking {
    public static void send(class_3222 player, class_2960 channel, class_2540 buf) {
        player.receive("<- " + channel + " " + ByteBufUtil.hexDump(buf));
    }
}
