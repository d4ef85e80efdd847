// Stand-in for Minecraft's LivingEntity (class_1309): health 20, damage asks ALLOW_DAMAGE, AFTER_DEATH at 0.
package net.minecraft;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;

public class class_1309 extends class_1297 {
    public final class_8080 field_42108 = new class_8080();
    private float health = 20;

    public class_1309(class_3218 world, String name, double x, double y, double z) {
        super(world, name, x, y, z);
    }

    @Override
    public boolean method_5805() { return health > 0; }

    public float method_6032() { return health; }

    /**
     * Stored unclamped, whereas Minecraft clamps health to between 0 and the maximum.
     */
    public void method_6033(float health) { this.health = health; }

    public boolean method_5643(class_1282 source, float amount) {
        if (!method_5805()) return false;
        for (ServerLivingEntityEvents.AllowDamage listener : ServerLivingEntityEvents.ALLOW_DAMAGE.listeners()) {
            if (!listener.allowDamage(this, source, amount)) return false;
        }
        // The full amount is taken, with no armor or invulnerability time as in Minecraft.
        health = Math.max(0, health - amount);
        String name = method_5477().getString();
        System.out.println(name + " takes " + amount + " (health " + health + ")");
        if (health == 0) {
            ServerLivingEntityEvents.AFTER_DEATH.listeners().forEach(listener -> listener.afterDeath(this, source));
            System.out.println(name + " died");
        }
        return true;
    }
}
