// Stand-in for Minecraft's PlayerManager (class_3324).
package net.minecraft;

import java.util.List;

public record class_3324(class_3218 world) {
    public List<class_3222> method_14571() { return world.method_18456(); }
}
