// Stand-in for Minecraft's DamageSources (class_8109): magic has no attacker.
package net.minecraft;

public class class_8109 {
    public class_1282 method_48831() { return new class_1282(null); }
}
