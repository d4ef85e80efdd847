/*
 * Tests the TimeLock mod end to end on a stubbed dedicated server that is booted once, with
 * System.out copied into OUT so tests can read everything printed since startup. The helpers send
 * all world and entity access to the server thread by using SERVER as the executor of a
 * CompletableFuture, and run() returns only the console text written after its call. Players keep
 * each sound and packet they get as a line in received, and packets appear as hex dumps, so tests
 * check packets by comparing text. The tests share one world, so each one spawns its entities at
 * its own x coordinate.
 */
package com.belnolix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2168;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

/** The mod as the start loads it, once for all tests; each test keeps to its own spot of the overworld. */
class TimeLockModTest {
    /**
     * Grows for the whole run and is never cleared; callers take a substring from a saved size
     * instead.
     */
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    private static final MinecraftServer SERVER = start();

    private static MinecraftServer start() {
        PrintStream console = System.out;
        // Copies each byte both to OUT and to the real console. The stream flushes on every
        // println.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                OUT.write(b);
                console.write(b);
            }
        }, true));
        try {
            return Main.start();
        } catch (Exception e) {
            // A checked failure cannot leave a static initializer, so it is wrapped; the class
            // then fails to load and every test errors.
            throw new ExceptionInInitializerError(e);
        }
    }

    private static <T> T onServer(Supplier<T> task) {
        // Blocks the test thread until the server has run the task, so entities are read and
        // changed only on the server thread.
        return CompletableFuture.supplyAsync(task, SERVER).join();
    }

    /** Runs console lines on the server thread, then the tasks they queued; returns what was printed meanwhile. */
    private static String run(String... lines) {
        // The output length before the commands run, so that earlier text is cut off from the
        // result.
        int mark = OUT.size();
        onServer(() -> {
            for (String line : lines) Main.console(SERVER, line);
            return null;
        });
        onServer(() -> null);
        return OUT.toString().substring(mark);
    }

    /** Checks the condition on the server thread each tick, for 40 ticks at most. */
    private static void until(Supplier<Boolean> condition) throws InterruptedException {
        // The condition is checked before any wait, so a condition that already holds costs no
        // tick. After 40 waits the 41st false check fails the assert.
        for (int tick = 0; !onServer(condition); tick++) {
            assertTrue(tick < 40, "not met in 40 ticks");
            Main.waitTicks(SERVER, 1);
        }
    }

    /**
     * The cast is unchecked: a wrong T fails with ClassCastException only at the caller's
     * assignment.
     */
    @SuppressWarnings("unchecked")
    private static <T extends class_1297> T spawn(String kind, String name, double x) {
        // The name also becomes the display name, which the loop matches. If a name was spawned
        // twice, the first match in world order is returned.
        run("spawn " + kind + " " + name + " " + x + " 64 0");
        for (class_1297 entity : SERVER.method_30002().method_27909()) {
            if (entity.method_5477().getString().equals(name)) return (T) entity;
        }
        throw new AssertionError(name);
    }

    private static Supplier<Boolean> stunned(class_1297 entity, boolean stunned) {
        // Returned unevaluated so that until() can check it again on the server thread each tick.
        return () -> TimeLockMod.isStunned(entity.method_5667()) == stunned;
    }

    private static String stunEffect(boolean on, class_1297 entity) {
        // The text a player records for a stun-effect packet: flag byte 01 or 00, then the entity
        // id as eight hex digits. For example, id 5 turned on gives "<- timelock:stun_effect
        // 0100000005".
        return "<- timelock:stun_effect " + (on ? "01" : "00") + "%08x".formatted(entity.method_5628());
    }

    private static long count(class_3222 player, String prefix) {
        // A prefix match counts afterimage packets whatever their payload.
        return player.received.stream().filter(line -> line.startsWith(prefix)).count();
    }

    @Test
    void loadsBothInitializersAndTheirCommands() {
        assertTrue(OUT.toString().contains("TimeLock Mod Initialized!"));
        assertTrue(OUT.toString().contains("Hello Fabric world!"));
        // A name that no entity has makes each command's target lookup fail. The printed failure
        // shows that all three commands were registered.
        assertTrue(run("timelock add Nobody").contains("No player was found"));
        assertTrue(run("timebash Nobody").contains("No entity was found"));
        assertTrue(run("animplay Nobody timestop").contains("No player was found"));
    }

    @Test
    void timelockAddsAndRemovesTheAbilityForOperatorsOnly() {
        class_3222 dan = spawn("player", "Dan", 3000);
        run("timelock add Dan");
        assertTrue(TimeLockMod.PLAYERS_WITH_ABILITY.contains(dan.method_5667()));
        run("timelock remove Dan");
        assertFalse(TimeLockMod.PLAYERS_WITH_ABILITY.contains(dan.method_5667()));
        // A source with permission level 1 is refused before the command body runs, so the set
        // stays unchanged.
        assertThrows(CommandSyntaxException.class, () -> SERVER.dispatcher.execute("timelock add Dan", new class_2168(SERVER, 1)));
        assertFalse(TimeLockMod.PLAYERS_WITH_ABILITY.contains(dan.method_5667()));
    }

    @Test
    void timebashSoundsDamagesStunsAndReleasesALivingTarget() throws InterruptedException {
        class_3222 near = spawn("player", "Ann", 1000);
        // Ben is 28 blocks from the mob: too far to hear the sound but near enough for
        // afterimages. Cy, 98 blocks away, gets only the stun-effect packets.
        class_3222 outOfEarshot = spawn("player", "Ben", 1030);
        class_3222 far = spawn("player", "Cy", 1100);
        class_1309 mob = spawn("mob", "Mob", 1002);
        // A non-living target, used at the end to show that timebash ignores it.
        spawn("item", "Stick", 1001);
        // A nonzero velocity, so the test can see that the stun resets it.
        mob.method_18799(new class_243(1, 0, 0));

        run("timebash Mob");
        assertTrue(near.received.contains("hears nordaza:tl"));
        assertFalse(outOfEarshot.received.contains("hears nordaza:tl"));
        until(stunned(mob, true));
        // Starting health 20 minus the bash's 2 damage.
        assertEquals(18.0f, mob.method_6032());
        // assertSame requires the shared zero constant itself, not just an equal vector.
        assertSame(class_243.field_1353, mob.method_18798());
        assertTrue(far.received.contains(stunEffect(true, mob)));
        until(stunned(mob, false));
        assertTrue(far.received.contains(stunEffect(false, mob)));
        // The == check also fails if more than nine afterimages arrive.
        until(() -> count(near, "<- timelock:afterimage_spawn") == 9);
        assertEquals(9, count(outOfEarshot, "<- timelock:afterimage_spawn"));
        assertEquals(0, count(far, "<- timelock:afterimage_spawn"));

        // Any message arriving in the next 10 ticks would show a sound, stun or afterimage for the
        // item.
        int received = near.received.size();
        run("timebash Stick");
        Main.waitTicks(SERVER, 10);
        assertEquals(received, near.received.size());
    }

    @Test
    void animplaySendsTheAnimationToEveryPlayerInTheWorld() {
        class_3222 cat = spawn("player", "Cat", 4000);
        run("animplay Cat timestop");
        // The expected payload is the UUID as two 16-digit halves, then the id as 8 digits, then
        // 08 (the one-byte length prefix for the 8 bytes of "timestop"), then those bytes.
        String sync = "<- timelock:animation_sync %016x%016x%08x08".formatted(cat.method_5667().getMostSignificantBits(),
                cat.method_5667().getLeastSignificantBits(), cat.method_5628()) + HexFormat.of().formatHex("timestop".getBytes());
        // Covers every player in the shared world at this moment, including players from other
        // tests.
        for (class_3222 player : SERVER.method_30002().method_18456()) assertTrue(player.received.contains(sync));
        assertTrue(run("animplay Cat ?").contains("timestop, timed, timew"));
    }

    @Test
    void onlyAbilityHoldersStunWhatTheyHit() throws InterruptedException {
        class_3222 ivy = spawn("player", "Ivy", 7000);
        String[] hits = new String[64];
        for (int i = 0; i < hits.length; i++) hits[i] = i % 16 == 0 ? "spawn mob Ivy" + i + " 7002 64 0" : "hit Ivy Ivy" + (i - i % 16);
        run(hits);
        // Leaves time for a delayed stun sound to arrive.
        Main.waitTicks(SERVER, 6);
        assertFalse(ivy.received.contains("hears nordaza:tl"));

        class_3222 hal = spawn("player", "Hal", 6000);
        run("timelock add Hal");
        class_1309 mob = null;
        float health = 0;
        // A hit stuns with chance 0.26, so all 300 miss less than once in 10^39 runs.
        for (int i = 0; i < 300 && !hal.received.contains("hears nordaza:tl"); i++) {
            // A mob at 3 health or less is replaced, so 1 hit plus the stun's 2 damage never kills
            // it (4 − 1 − 2 = 1).
            if (mob == null || mob.method_6032() <= 3) mob = spawn("mob", "Hal" + i, 6002);
            health = mob.method_6032() - 1;
            run("hit Hal " + mob.method_5477().getString());
            // Only the hit's 1 damage is applied here; the stun's extra 2 damage arrives later and
            // is checked after the loop.
            assertEquals(health, mob.method_6032());
        }
        // The loop stops on the first heard sound, so mob is the one that was stunned.
        until(stunned(mob, true));
        assertEquals(health - 2, mob.method_6032());
        until(() -> count(hal, "<- timelock:afterimage_spawn") == 9);
    }

    @Test
    void deathWhileStunnedClearsTheEffectOnceMoreAfterRespawn() throws InterruptedException {
        class_3222 jay = spawn("player", "Jay", 8000);
        class_1309 kim = spawn("mob", "Kim", 8002);
        run("timebash Kim");
        until(stunned(kim, true));
        run("kill Kim");
        // Checked right after the kill command, so the death clears the stun at once.
        assertTrue(onServer(stunned(kim, false)));
        assertTrue(jay.received.contains(stunEffect(false, kim)));

        run("timebash Jay");
        until(stunned(jay, true));
        run("kill Jay");
        Main.waitTicks(SERVER, 3);
        // Dying while stunned sends exactly one clearing packet before the respawn.
        assertEquals(1, count(jay, stunEffect(false, jay)));
        run("respawn Jay");
        // The respawn sends a second clearing packet, and no more arrive in the 15 ticks that
        // follow.
        until(() -> count(jay, stunEffect(false, jay)) == 2);
        Main.waitTicks(SERVER, 15);
        assertEquals(2, count(jay, stunEffect(false, jay)));
    }

    @Test
    void stunnedPlayerCannotUseActivePowers() throws InterruptedException {
        class_3222 max = spawn("player", "Max", 9000);
        // The stubbed Apoli handler prints this line for each power it runs; the line is missing
        // while the player is stunned.
        assertTrue(run("power Max example:dash").contains("Max uses power example:dash"));
        run("timebash Max");
        until(stunned(max, true));
        assertFalse(run("power Max example:dash").contains("uses power"));
        until(stunned(max, false));
        assertTrue(run("power Max example:dash").contains("Max uses power example:dash"));
    }
}
