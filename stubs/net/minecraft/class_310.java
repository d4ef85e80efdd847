// Stand-in for Minecraft's MinecraftClient (class_310), which a dedicated server never loads.
package net.minecraft;

public class class_310 {
}
