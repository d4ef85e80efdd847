/*
 * Intercepts the useActivePowers packet handler in the apoli library's ModPacketsC2S and drops the
 * request when TimeLockMod reports the sending player as stunned. The target is named by string
 * with remapping off because it belongs to that library, not the game.
 */
package com.belnolix.mixin;

import com.belnolix.TimeLockMod;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.class_2540;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "io/github/apace100/apoli/networking/ModPacketsC2S", remap = false)
public class ModPacketsC2SMixin {

    // Cancels active power use while the player is stunned
    @Inject(method = "useActivePowers", at = @At("HEAD"), cancellable = true, remap = false)
    private static void blockUseActivePowers(MinecraftServer server, class_3222 player,
                                             class_3244 handler, class_2540 buf,
                                             PacketSender sender, CallbackInfo ci) {
        // Without a player there is no key to look up, so the original handler runs.
        if (player == null) return;
        if (TimeLockMod.isStunned(player.method_5667())) {
            // Cancelling at HEAD returns before any of useActivePowers executes.
            ci.cancel();
        }
    }
}
