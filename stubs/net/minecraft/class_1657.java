// Stand-in for Minecraft's PlayerEntity (class_1657).
package net.minecraft;

public class class_1657 extends class_1309 {
    public class_1657(class_3218 world, String name, double x, double y, double z) {
        super(world, name, x, y, z);
    }
}
