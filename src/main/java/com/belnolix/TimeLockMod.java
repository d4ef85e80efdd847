/*
 * Gives chosen players a chance-based "time bash" on their hits. It plays a sound, sends
 * afterimage frames to clients, and 200 ms later deals MAGIC_DAMAGE and freezes the target for
 * STUN_DURATION ticks. Operator commands grant or revoke the ability, trigger the effect on any
 * matched entity, and broadcast a named animation. State lives in three static collections:
 * ability holders, a UUID-to-expiry-tick map of stunned entities, and UUIDs that were stunned when
 * they died. Delays run on short-lived background threads that sleep and then queue the
 * world-touching work back onto the server executor, where two end-of-tick handlers also lift
 * expired stuns and re-clear revived entities.
 */
package com.belnolix;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The static collections below are shared by the command lambdas, event callbacks and queued
 * tasks; nothing here writes them to disk, so they are lost when the process ends.
 */
public class TimeLockMod implements ModInitializer {
    public static final String MOD_ID = "timelock";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    // Настройки
    public static final class_2960 STUN_EFFECT_PACKET = new class_2960(MOD_ID, "stun_effect");
    /**
     * Channel for the per-frame afterimage packets built in sendAfterimageFrames; the client
     * reader must follow that exact field order.
     */
    public static final class_2960 AFTERIMAGE_SPAWN_PACKET = new class_2960(MOD_ID, "afterimage_spawn");
    /**
     * Uses the "nordaza" namespace rather than MOD_ID, so the sound is looked up outside this
     * mod's own id space.
     */
    public static final class_2960 TIME_LOCK_SOUND = new class_2960("nordaza", "tl");

    // Хранилища состояний
    public static final Set<UUID> PLAYERS_WITH_ABILITY = new HashSet<>();
    /**
     * The value is the world time at which the stun ends; stunEntity writes it, the tick and death
     * handlers remove it, and isStunned reads it.
     */
    public static final Map<UUID, Long> STUNNED_ENTITIES = new HashMap<>();
    /**
     * Holds entities that died while stunned, so the clear packet can be sent again once the same
     * UUID is found alive.
     */
    public static final Set<UUID> WAS_STUNNED_BEFORE_DEATH = new HashSet<>();

    // Параметры
    public static final double STUN_CHANCE = 0.26;
    /**
     * Counted in world-time ticks and added to method_8510() when the stun starts.
     */
    public static final int STUN_DURATION = 10; // 0.5 секунды
    /**
     * Passed to method_5643 once per bash in scheduleDamageAndStun.
     */
    public static final float MAGIC_DAMAGE = 2.0f;
    /**
     * Frames are queued this far apart, so the nine afterimage frames span about 400 ms from first
     * to last.
     */
    public static final int FRAME_DELAY_MS = 50; // 50мс ≈ 1 тик

    @Override
    public void onInitialize() {
        LOGGER.info("TimeLock Mod Initialized!");

        registerCommands();
        registerAttackListener();
        // The expiry handler is registered on END_SERVER_TICK here, before the revival check that
        // registerDeathHandler adds.
        registerTickHandler();
        registerDeathHandler();
    }

    private void registerCommands() {
        // All three commands require source.method_9259(2) and return 1 however many targets
        // matched.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // /timelock [add/remove] [player]
            dispatcher.register(class_2170.method_9247("timelock")
                    .requires(source -> source.method_9259(2))
                    .then(class_2170.method_9247("add")
                            .then(class_2170.method_9244("target", class_2186.method_9308())
                                    .executes(context -> {
                                        // Adding a UUID already present, or removing an absent
                                        // one, changes nothing because the store is a set.
                                        for (class_3222 player : class_2186.method_9312(context, "target")) {
                                            PLAYERS_WITH_ABILITY.add(player.method_5667());
                                        }
                                        return 1;
                                    })
                            )
                    )
                    .then(class_2170.method_9247("remove")
                            .then(class_2170.method_9244("target", class_2186.method_9308())
                                    .executes(context -> {
                                        for (class_3222 player : class_2186.method_9312(context, "target")) {
                                            PLAYERS_WITH_ABILITY.remove(player.method_5667());
                                        }
                                        return 1;
                                    })
                            )
                    )
            );

            // /timebash [entity]
            dispatcher.register(class_2170.method_9247("timebash")
                    .requires(source -> source.method_9259(2))
                    .then(class_2170.method_9244("target", class_2186.method_9306())
                            .executes(context -> {
                                // Each matched class_1309 gets the command variant, which places
                                // the afterimage beside the target instead of beside an attacker;
                                // any other entity is skipped silently.
                                for (class_1297 entity : class_2186.method_9317(context, "target")) {
                                    if (entity instanceof class_1309 living) {
                                        applyTimeBashCommand(living);
                                    }
                                }
                                return 1;
                            })
                    )
            );

            // /animplay [player] [timestop/timed/timew]
            dispatcher.register(class_2170.method_9247("animplay")
                    .requires(source -> source.method_9259(2))
                    .then(class_2170.method_9244("target", class_2186.method_9305())
                            .then(class_2170.method_9244("animation", StringArgumentType.word())
                                    .suggests((context, builder) -> {
                                        // Suggestions only prompt; the executes block sends
                                        // whatever single word was typed.
                                        builder.suggest("timestop");
                                        builder.suggest("timed");
                                        builder.suggest("timew");
                                        return builder.buildFuture();
                                    })
                                    .executes(context -> {
                                        class_3222 player = class_2186.method_9315(context, "target");
                                        String animationId = StringArgumentType.getString(context, "animation");

                                        // Отправляем анимацию всем игрокам мира
                                        class_2540 buf = PacketByteBufs.create();
                                        // Packet layout is the UUID, then the int from
                                        // method_5628, then the animation string; the receiver
                                        // must read in that order.
                                        buf.method_10797(player.method_5667());
                                        buf.writeInt(player.method_5628());
                                        buf.method_10814(animationId);

                                        class_2960 packetId = new class_2960(MOD_ID, "animation_sync");
                                        // Recipients are all players in the target player's world,
                                        // with no distance filter despite the variable name.
                                        for (class_3222 nearbyPlayer : player.method_51469().method_18456()) {
                                            // Each send wraps its own copy, so one packet never
                                            // shares or consumes the reader position of the
                                            // template used for the next player.
                                            ServerPlayNetworking.send(nearbyPlayer, packetId, new class_2540(buf.copy()));
                                        }
                                        return 1;
                                    })
                            )
                    )
            );
        });
    }

    private void registerAttackListener() {
        // Every path returns true, so this listener never cancels damage; it only uses the hit to
        // roll for a bash.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            // Only damage whose method_5529 is a class_1657 holding the ability can roll; any
            // other source passes straight through.
            if (source.method_5529() instanceof class_1657 player) {
                if (PLAYERS_WITH_ABILITY.contains(player.method_5667())) {
                    // Math.random() is uniform in [0,1), giving a 26% chance per qualifying hit; a
                    // roll of 0.25 triggers, 0.26 does not.
                    if (Math.random() < STUN_CHANCE) {
                        // Откладываем выполнение на серверный поток
                        entity.method_5682().execute(() -> {
                            // The bash is queued so it runs after the current damage handling, and
                            // liveness is rechecked there because the triggering hit may have
                            // killed the target.
                            if (entity.method_5805()) {
                                applyTimeBash(entity, player);
                            }
                        });
                    }
                }
            }
            return true;
        });
    }

    private void registerDeathHandler() {
        // Only entities still in STUNNED_ENTITIES are moved to the revival list and cleared on
        // clients, so the expiry handler never sees them.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, damageSource) -> {
            UUID uuid = entity.method_5667();
            if (STUNNED_ENTITIES.containsKey(uuid)) {
                WAS_STUNNED_BEFORE_DEATH.add(uuid);
                STUNNED_ENTITIES.remove(uuid);
                if (entity instanceof class_1309) {
                    sendStunEffectToAllNearby(entity, false);
                }
            }
        });

        // Проверка воскрешения
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Matches are removed after the loop, since removing from a HashSet during its
            // iteration throws ConcurrentModificationException.
            List<UUID> toRemove = new ArrayList<>();
            for (UUID uuid : WAS_STUNNED_BEFORE_DEATH) {
                // A UUID found in no world, or found but not alive, stays in the set and is
                // checked again next tick.
                class_1297 entity = findEntity(server, uuid);
                if (entity instanceof class_1309 living && living.method_5805()) {
                    // Only the clear packet is resent; the STUNNED_ENTITIES entry was already
                    // dropped at death.
                    sendStunEffectToAllNearby(living, false);
                    toRemove.add(uuid);
                }
            }
            WAS_STUNNED_BEFORE_DEATH.removeAll(toRemove);
        });
    }

    private void registerTickHandler() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Expiries are compared with the time from server.method_30002(), while stunEntity
            // stamps them with the stunned entity's own world time from method_37908().
            long currentTime = server.method_30002().method_8510();
            List<UUID> toRemove = new ArrayList<>();

            // Expired keys are collected first so the map is not changed during its own iteration;
            // at time 1010 with A→1010 and B→1012, only A is taken.
            for (Map.Entry<UUID, Long> entry : STUNNED_ENTITIES.entrySet()) {
                if (currentTime >= entry.getValue()) {
                    toRemove.add(entry.getKey());
                }
            }

            for (UUID uuid : toRemove) {
                class_1297 entity = findEntity(server, uuid);
                // Only a found, living entity gets the clear packet, but the UUID is dropped from
                // the map in every case.
                if (entity instanceof class_1309 living && living.method_5805()) {
                    unStunEntity(living);
                }
                STUNNED_ENTITIES.remove(uuid);
            }
        });
    }

    // === Основная логика ===

    public static void applyTimeBash(class_1309 target, class_1297 attacker) {
        // Null or dead targets stop here before any sound, visuals or scheduled damage.
        if (target == null || !target.method_5805()) return;

        // The cast throws if the world is not a class_3218; both callers run from server-side
        // events or commands.
        class_3218 world = (class_3218) target.method_37908();

        // 1. Проигрываем звуки
        playTimeLockSound(world, target.method_19538());

        // 2. Спавним анимацию магии у атакующего
        spawnAfterimageAnimation(attacker, world);

        // 3. Через 0.2 секунды: урон + оглушение
        scheduleDamageAndStun(target, world);
    }

    /**
     * Differs from applyTimeBash only in step 2: with no attacker, the afterimage appears on a
     * random side of the target and faces it.
     */
    public static void applyTimeBashCommand(class_1309 target) {
        if (target == null || !target.method_5805()) return;

        class_3218 world = (class_3218) target.method_37908();

        // 1. Проигрываем звуки
        playTimeLockSound(world, target.method_19538());

        // 2. Спавним анимацию вокруг цели
        spawnAfterimageAroundTarget(target, world);

        // 3. Через 0.2 секунды: урон + оглушение
        scheduleDamageAndStun(target, world);
    }

    /**
     * The delay is wall-clock time slept off the server thread, so the number of ticks that pass
     * before the damage depends on server speed.
     */
    private static void scheduleDamageAndStun(class_1309 target, class_3218 world) {
        // Используем отдельный поток вместо prolonged sleep в основном потоке
        new Thread(() -> {
            try {
                // If the sleep is interrupted, the trace is printed and the damage is still queued
                // at once.
                Thread.sleep(200); // 0.2 секунды
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Everything that reads or changes the entity is queued onto the server executor; the
            // background thread only waits.
            world.method_8503().execute(() -> {
                // The target may have died during the delay, so liveness is checked again before
                // damaging.
                if (!target.method_5805()) return;

                // Наносим урон
                target.method_5643(target.method_48923().method_48831(), MAGIC_DAMAGE);

                // Оглушаем
                if (target.method_5805()) {
                    // Reached only when the damage left the target alive, so a killing blow never
                    // creates a stun entry.
                    stunEntity(target);
                }
            });
        }).start();
    }

    private static void spawnAfterimageAnimation(class_1297 attacker, class_3218 world) {
        // Without a class_1309 attacker no frames are sent, though the sound and damage in
        // applyTimeBash still go ahead.
        if (!(attacker instanceof class_1309)) return;

        class_243 attackerPos = attacker.method_19538();
        float attackerYaw = attacker.method_36454();

        // Вычисляем позицию справа или слева от атакующего
        double yawRad = Math.toRadians(attackerYaw);
        // forward is (-sin yaw, 0, cos yaw) and right is (-forward's third component, 0, forward's
        // first); yaw 0 gives forward (0,0,1) and right (-1,0,0), yaw 90 gives forward about
        // (-1,0,0) and right about (0,0,-1).
        class_243 forward = new class_243(-Math.sin(yawRad), 0, Math.cos(yawRad));
        class_243 right = new class_243(-forward.field_1350, 0, forward.field_1352);

        boolean useRight = Math.random() < 0.5;
        // A fair coin keeps right as is or flips it by -1.0; the same coin picks bodyYaw as
        // attackerYaw - 45 or + 225, so yaw 90 gives 45 or 315.
        class_243 offset = useRight ? right.method_1021(1.0) : right.method_1021(-1.0);
        class_243 offsetForward = forward.method_1021(1.0);

        // The next step rebuilds the vector with the attacker's own second coordinate, so the
        // afterimage stays at the attacker's height.
        class_243 afterimagePos = attackerPos.method_1019(offset).method_1019(offsetForward);
        afterimagePos = new class_243(afterimagePos.field_1352, attackerPos.field_1351, afterimagePos.field_1350);

        // Угол тела: справа -45°, слева +225°
        float bodyYaw = useRight ? attackerYaw - 45.0f : attackerYaw + 225.0f;

        // Отправляем анимацию из 9 кадров с интервалом в 1 тик
        sendAfterimageFrames(attacker, afterimagePos, bodyYaw, world);
    }

    private static void spawnAfterimageAroundTarget(class_1309 target, class_3218 world) {
        class_243 targetPos = target.method_19538();

        // Спавним с одной из четырёх сторон вокруг цели
        double[] angles = {0, Math.PI / 2, Math.PI, 3 * Math.PI / 2};
        // A new Random picks one of four angles; the offset is 1.5 along (cos, 0, sin), so angle 0
        // gives (1.5, 0, 0) and PI/2 gives about (0, 0, 1.5).
        double randomAngle = angles[new Random().nextInt(4)];
        class_243 offset = new class_243(Math.cos(randomAngle) * 1.5, 0, Math.sin(randomAngle) * 1.5);
        class_243 afterimagePos = targetPos.method_1019(offset);
        // Height is reset to the target's second coordinate so only the other two components
        // shift.
        afterimagePos = new class_243(afterimagePos.field_1352, targetPos.field_1351, afterimagePos.field_1350);

        // Угол к цели
        float bodyYaw = (float) Math.toDegrees(Math.atan2(
                targetPos.field_1350 - afterimagePos.field_1350,
                targetPos.field_1352 - afterimagePos.field_1352
        )) - 90.0f;

        // bodyYaw is atan2 of the third-component difference over the first, in degrees, minus 90;
        // angle 0 gives atan2(0, -1.5) = 180, so yaw 90, and PI/2 gives atan2(-1.5, 0) = -90, so
        // yaw -180. The target's UUID takes the attacker slot in the packet.
        sendAfterimageFrames(target, afterimagePos, bodyYaw, world);
    }

    /**
     * Recipients are fixed once on the calling thread, so players who come within range during the
     * frames get none, and players who leave keep receiving them.
     */
    private static void sendAfterimageFrames(class_1297 attacker, class_243 pos, float yaw, class_3218 world) {
        // Углы руки по кадрам (до 90°)
        final float[] armAngles = {0, 30, 45, 60, 90, 60, 45, 30, 0};

        // The coordinates are copied into finals so the thread and per-frame lambdas can capture
        // them.
        final double finalPx = pos.field_1352, finalPy = pos.field_1351, finalPz = pos.field_1350;

        // Находим игроков в радиусе 64 блоков (для оптимизации)
        class_238 playerSearchBox = new class_238(finalPx - 64, finalPy - 64, finalPz - 64,
                finalPx + 64, finalPy + 64, finalPz + 64);
        List<class_3222> nearbyPlayers = new ArrayList<>();
        for (class_3222 player : world.method_18456()) {
            // A player counts when its method_5829 box passes method_994 against a box reaching 64
            // each way on every axis from pos.
            if (player.method_5829().method_994(playerSearchBox)) {
                nearbyPlayers.add(player);
            }
        }

        // Используем отдельный поток вместо prolonged sleep в основном потоке
        new Thread(() -> {
            try {
                // With no recipients the thread ends before queueing any frame.
                if (nearbyPlayers.isEmpty()) return;

                // Nine frames: the arm angle rises 0, 30, 45, 60 to 90 and falls back to 0.
                for (int i = 0; i < armAngles.length; i++) {
                    float armAngle = armAngles[i];
                    // Последний кадр (возврат руки) живёт 100, остальные 70
                    final int lifetime = (i == armAngles.length - 1) ? 100 : 70;

                    // Отправляем пакет на серверном потоке
                    world.method_8503().execute(() -> {
                        // Layout in order: UUID, three position doubles, body yaw, pitch, two
                        // booleans, two leg floats, six arm floats, then the lifetime int; the
                        // client reader must match it exactly.
                        class_2540 buf = PacketByteBufs.create();
                        buf.method_10797(attacker.method_5667());
                        buf.writeDouble(finalPx);
                        buf.writeDouble(finalPy);
                        buf.writeDouble(finalPz);
                        buf.writeFloat(yaw);                // bodyYaw
                        buf.writeFloat(0);                  // pitch
                        buf.writeBoolean(false);            // rightArmSwinging
                        buf.writeBoolean(false);            // leftArmSwinging
                        buf.writeFloat(0);                  // rightLeg
                        buf.writeFloat(0);                  // leftLeg

                        // Анимация ударной магии: правая рука вперёд (1.0, 0, 0)
                        buf.writeFloat(1.0f);              // rightArmX - вперёд
                        // The angle is negated, so the 90 frame writes -90.
                        buf.writeFloat(-armAngle);         // rightArmY - отрицательный для опускания руки
                        buf.writeFloat(0.0f);              // rightArmZ
                        buf.writeFloat(0.0f);              // leftArmX
                        buf.writeFloat(0.0f);              // leftArmY
                        buf.writeFloat(0.0f);              // leftArmZ

                        // Lifetime is 70 for the first eight frames and 100 for the last.
                        buf.writeInt(lifetime);

                        // Отправляем пакет найденным игрокам
                        for (class_3222 player : nearbyPlayers) {
                            ServerPlayNetworking.send(player, AFTERIMAGE_SPAWN_PACKET, new class_2540(buf.copy()));
                        }
                    });

                    // The frame is only queued above; actual delivery depends on when the server
                    // executor drains its queue.
                    Thread.sleep(FRAME_DELAY_MS); // Задержка между кадрами
                }
            } catch (InterruptedException e) {
                // An interrupt ends the remaining frames early after printing the trace.
                e.printStackTrace();
            }
        }).start();
    }

    private static void playTimeLockSound(class_3218 world, class_243 pos) {
        class_3414 sound = class_3414.method_47908(TIME_LOCK_SOUND);
        for (class_3222 player : world.method_18456()) {
            // Only players for whom method_5649 at the position is at most 400 hear it, each at
            // volume and pitch 1.0 in category field_15250.
            if (player.method_5649(pos.field_1352, pos.field_1351, pos.field_1350) <= 400) {
                player.method_17356(sound, class_3419.field_15250, 1.0f, 1.0f);
            }
        }
    }

    /**
     * Calling this on an already stunned entity resends the stun packet and replaces the expiry;
     * stunned at 1000 and again at 1005, it ends at 1015, not 1010.
     */
    public static void stunEntity(class_1309 entity) {
        UUID uuid = entity.method_5667();

        // Останавливаем движение
        entity.method_18799(class_243.field_1353);
        entity.field_6007 = true;

        // Устанавливаем состояния анимации в 0
        entity.field_42108.method_48567(0.0f);
        entity.field_42108.method_48572(0.0f);

        // Отправляем пакет игрокам в мире
        sendStunEffectToAllNearby(entity, true);

        // Записываем в Map
        STUNNED_ENTITIES.put(uuid, entity.method_37908().method_8510() + STUN_DURATION);

        // The expiry stored above is the entity world's method_8510() plus STUN_DURATION, so 1000
        // becomes 1010; the tick handler clears it on the first end tick whose time is at least
        // that.
        LOGGER.info("Stunned entity: {} (ID:{})", entity.method_5477().getString(), uuid);
    }

    public static void unStunEntity(class_1309 entity) {
        // Sends the clear packet and drops any revival entry; STUNNED_ENTITIES is left to the tick
        // handler, which removes the key right after this call.
        sendStunEffectToAllNearby(entity, false);
        WAS_STUNNED_BEFORE_DEATH.remove(entity.method_5667());
        LOGGER.info("Unstunned entity: {}", entity.method_5477().getString());
    }

    /**
     * Every player in the entity's world receives this, with no distance check despite the name.
     */
    private static void sendStunEffectToAllNearby(class_1309 entity, boolean stunned) {
        class_3218 world = (class_3218) entity.method_37908();

        // Отправляем пакет всем игрокам в этом мире
        class_2540 buf = PacketByteBufs.create();
        // Packet layout is the stun flag, then the int from method_5628.
        buf.writeBoolean(stunned);
        buf.writeInt(entity.method_5628());

        for (class_3222 player : world.method_18456()) {
            ServerPlayNetworking.send(player, STUN_EFFECT_PACKET, new class_2540(buf.copy()));
        }
    }

    /**
     * Worlds are searched in the order method_3738 gives and the first hit wins; null makes the
     * revival check retry next tick and the expiry handler drop the entry.
     */
    private class_1297 findEntity(MinecraftServer server, UUID uuid) {
        for (class_3218 world : server.method_3738()) {
            class_1297 entity = world.method_14190(uuid);
            if (entity != null) return entity;
        }
        return null;
    }

    /**
     * True from stunEntity until the expiry is reached or the entity dies while stunned; nothing
     * in this class reads it.
     */
    public static boolean isStunned(UUID uuid) {
        return STUNNED_ENTITIES.containsKey(uuid);
    }
}
