// Stand-in for Minecraft's dedicated server: one overworld and the server thread's task queue and ticks.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_2168;
import net.minecraft.class_3218;

public class MinecraftServer implements Executor, Runnable {
    public final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    private final class_3218 overworld = new class_3218(this);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    public volatile long ticks, lastTaskTick;
    private volatile boolean running = true;

    @Override
    public void execute(Runnable task) { tasks.add(task); }

    public class_3218 method_30002() { return overworld; }

    /**
     * Lists only the overworld; the real server also holds the Nether and the End.
     */
    public Iterable<class_3218> method_3738() { return List.of(overworld); }

    /** One tick: the queued tasks, the world's clock, then the END_SERVER_TICK listeners. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; lastTaskTick = ticks) task.run();
        overworld.tick();
        ServerTickEvents.END_SERVER_TICK.listeners().forEach(listener -> listener.onEndTick(this));
        ticks++;
    }

    /** The server thread: 20 ticks a second until stopped. */
    @Override
    public void run() {
        while (running) {
            tick();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void stop() { running = false; }
}
