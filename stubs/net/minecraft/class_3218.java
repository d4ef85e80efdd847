// Stand-in for Minecraft's ServerWorld (class_3218): its clock and its entities, readable from any thread.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;

public class class_3218 {
    private final MinecraftServer server;
    private final List<class_1297> entities = new CopyOnWriteArrayList<>();
    private volatile long time;

    public class_3218(MinecraftServer server) { this.server = server; }

    public MinecraftServer method_8503() { return server; }

    public long method_8510() { return time; }

    public void tick() { time++; }

    public void method_8649(class_1297 entity) { entities.add(entity); }

    public Iterable<class_1297> method_27909() { return entities; }

    public class_1297 method_14190(UUID uuid) {
        return entities.stream().filter(entity -> entity.method_5667().equals(uuid)).findFirst().orElse(null);
    }

    /**
     * Builds a new list on each call, whereas Minecraft returns the world's own player list.
     */
    public List<class_3222> method_18456() {
        List<class_3222> players = new ArrayList<>();
        for (class_1297 entity : entities) {
            if (entity instanceof class_3222 player) players.add(player);
        }
        return players;
    }
}
