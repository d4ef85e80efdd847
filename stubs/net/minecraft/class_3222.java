// Stand-in for Minecraft's ServerPlayerEntity (class_3222): what it is sent is printed and kept in received.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_3222 extends class_1657 {
    public final List<String> received = new CopyOnWriteArrayList<>();

    public class_3222(class_3218 world, String name, double x, double y, double z) {
        super(world, name, x, y, z);
    }

    public class_3218 method_51469() { return method_37908(); }

    public void method_17356(class_3414 sound, class_3419 category, float volume, float pitch) {
        receive("hears " + sound);
    }

    public void receive(String what) {
        System.out.println(method_5477().getString() + " " + what);
        received.add(what);
    }
}
