// Stand-in for Apoli's client-to-server packet handlers: only "use active powers", which names the powers used.
package io.github.apace100.apoli.networking;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.class_2540;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;

public class ModPacketsC2S {
    public static void useActivePowers(MinecraftServer server, class_3222 player, class_3244 handler, class_2540 buf,
                                       PacketSender sender) {
        if (Main.cancelledAtHead("useActivePowers", server, player, handler, buf, sender)) return;
        // Each named power is only printed, not looked up or triggered as in Apoli.
        for (int count = buf.readInt(); count > 0; count--) {
            System.out.println(player.method_5477().getString() + " uses power " + buf.method_19772());
        }
    }
}
