// Stand-in for Minecraft's ServerCommandSource (class_2168): its server and permission level.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public record class_2168(MinecraftServer method_9211, int level) {
    public boolean method_9259(int level) { return this.level >= level; }
}
