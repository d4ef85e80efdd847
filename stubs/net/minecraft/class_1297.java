// Stand-in for Minecraft's Entity (class_1297); not living unless a subclass is.
package net.minecraft;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.MinecraftServer;

public class class_1297 {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final UUID uuid = UUID.randomUUID();
    private final int id = NEXT_ID.incrementAndGet();
    private final class_3218 world;
    private final String name;
    private final class_243 pos;
    private class_243 velocity = class_243.field_1353;
    public boolean field_6007;

    public class_1297(class_3218 world, String name, double x, double y, double z) {
        this.world = world;
        this.name = name;
        this.pos = new class_243(x, y, z);
    }

    public UUID method_5667() { return uuid; }

    public int method_5628() { return id; }

    public class_2561 method_5477() { return () -> name; }

    public class_243 method_19538() { return pos; }

    /**
     * Yaw is always 0 here; Minecraft returns the entity's facing.
     */
    public float method_36454() { return 0; }

    /**
     * The box is a fixed 0.6 by 1.8 blocks for every entity, unlike Minecraft, which sizes it by
     * entity type.
     */
    public class_238 method_5829() {
        return new class_238(pos.field_1352 - 0.3, pos.field_1351, pos.field_1350 - 0.3,
                pos.field_1352 + 0.3, pos.field_1351 + 1.8, pos.field_1350 + 0.3);
    }

    public class_3218 method_37908() { return world; }

    public MinecraftServer method_5682() { return world.method_8503(); }

    public boolean method_5805() { return true; }

    public class_243 method_18798() { return velocity; }

    public void method_18799(class_243 velocity) { this.velocity = velocity; }

    public double method_5649(double x, double y, double z) {
        double dx = pos.field_1352 - x, dy = pos.field_1351 - y, dz = pos.field_1350 - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public class_8109 method_48923() { return new class_8109(); }
}
