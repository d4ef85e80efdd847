// Stand-in for the dedicated server's start, doing Fabric Loader's part: loads the mod from fabric.mod.json,
// weaves its server mixins' HEAD hooks, then runs console lines while the server ticks.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.github.apace100.apoli.networking.ModPacketsC2S;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2540;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7157;

import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public class Main {
    private static final List<Class<?>> SERVER_MIXINS = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        MinecraftServer server = start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            String command = line.trim();
            if (command.startsWith("wait ")) waitTicks(server, Integer.parseInt(command.substring(5).trim()));
            else if (!command.isEmpty()) server.execute(() -> console(server, command));
        }
        // Finishes what is queued or due: stops once no task has run for a second.
        waitTicks(server, 1);
        while (server.ticks - server.lastTaskTick < 20) waitTicks(server, 1);
        server.stop();
    }

    public static MinecraftServer start() throws IOException, ReflectiveOperationException {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        MinecraftServer server = new MinecraftServer();
        JsonObject mod = json("fabric.mod.json");
        for (JsonElement entry : mod.getAsJsonArray("mixins")) {
            JsonObject named = entry.isJsonObject() ? entry.getAsJsonObject() : new JsonObject();
            if (named.has("environment") && named.get("environment").getAsString().equals("client")) continue;
            JsonObject config = json(entry.isJsonObject() ? named.get("config").getAsString() : entry.getAsString());
            // Only the config's "mixins" array is read here, whereas Mixin configs may also list
            // "server" and "client" arrays, and this stub never loads those.
            for (JsonElement mixin : config.getAsJsonArray("mixins")) {
                SERVER_MIXINS.add(Class.forName(config.get("package").getAsString() + "." + mixin.getAsString()));
            }
        }
        // Only "main" entrypoints run here, while Fabric Loader on a dedicated server also runs
        // the "server" entrypoints after them.
        for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
            ((ModInitializer) Class.forName(entrypoint.getAsString()).getConstructor().newInstance()).onInitialize();
        }
        for (CommandRegistrationCallback callback : CommandRegistrationCallback.EVENT.listeners()) {
            callback.register(server.dispatcher, new class_7157(), class_2170.class_5364.DEDICATED);
        }
        Thread thread = new Thread(server, "Server thread");
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    private static JsonObject json(String resource) throws IOException {
        try (Reader reader = new InputStreamReader(Main.class.getResourceAsStream("/" + resource), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /** Mixin's weaving in stand-in form: runs the server mixins' HEAD hooks of a static method; true if one cancels. */
    public static boolean cancelledAtHead(String method, Object... args) {
        // Unlike Mixin, which rewrites the target method's bytecode, hooks here run only when a
        // caller invokes this method. Matching is by the exact method string and the hook's
        // parameter count, only the first @At is checked, and each hook is invoked with a null
        // receiver.
        for (Class<?> mixin : SERVER_MIXINS) {
            for (Method hook : mixin.getDeclaredMethods()) {
                Inject inject = hook.getAnnotation(Inject.class);
                if (inject == null || !Arrays.asList(inject.method()).contains(method)
                        || !inject.at()[0].value().equals("HEAD") || hook.getParameterCount() != args.length + 1) continue;
                CallbackInfo info = new CallbackInfo(method, inject.cancellable());
                Object[] hookArgs = Arrays.copyOf(args, args.length + 1);
                hookArgs[args.length] = info;
                try {
                    hook.setAccessible(true);
                    hook.invoke(null, hookArgs);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                if (info.isCancelled()) return true;
            }
        }
        return false;
    }

    public static void waitTicks(MinecraftServer server, int ticks) throws InterruptedException {
        for (long until = server.ticks + ticks; server.ticks < until; ) Thread.sleep(5);
    }

    /** Runs one console line; call it on the server thread. */
    public static void console(MinecraftServer server, String line) {
        String[] words = line.split(" +");
        class_3218 world = server.method_30002();
        class_2168 source = new class_2168(server, 4);
        try {
            switch (words[0]) {
                case "spawn" -> {
                    double x = Double.parseDouble(words[3]), y = Double.parseDouble(words[4]), z = Double.parseDouble(words[5]);
                    world.method_8649(switch (words[1]) {
                        case "player" -> new class_3222(world, words[2], x, y, z);
                        case "mob" -> new class_1309(world, words[2], x, y, z);
                        default -> new class_1297(world, words[2], x, y, z);
                    });
                }
                case "hit" -> ((class_1309) named(world, words[2])).method_5643(new class_1282(named(world, words[1])), 1.0f);
                case "kill" -> {
                    class_1309 target = (class_1309) named(world, words[1]);
                    target.method_5643(new class_1282(null), target.method_6032());
                }
                case "respawn" -> ((class_1309) named(world, words[1])).method_6033(20);
                case "power" -> {
                    class_2540 buf = PacketByteBufs.create();
                    buf.writeInt(words.length - 2);
                    for (int i = 2; i < words.length; i++) buf.method_10814(words[i]);
                    ModPacketsC2S.useActivePowers(server, (class_3222) named(world, words[1]), null, buf, null);
                }
                default -> {
                    if (!line.endsWith(" ?")) server.dispatcher.execute(line, source);
                    else System.out.println(String.join(", ", server.dispatcher.complete(line.substring(0, line.length() - 2), source)));
                }
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    private static class_1297 named(class_3218 world, String name) throws CommandSyntaxException {
        for (class_1297 entity : world.method_27909()) {
            if (entity.method_5477().getString().equals(name)) return entity;
        }
        throw new CommandSyntaxException("No entity was found");
    }
}
