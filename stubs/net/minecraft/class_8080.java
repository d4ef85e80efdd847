// Stand-in for Minecraft's LimbAnimator (class_8080): the two values of limb swing.
package net.minecraft;

public class class_8080 {
    public float speed, pos;

    public void method_48567(float speed) { this.speed = speed; }

    public void method_48572(float pos) { this.pos = pos; }
}
