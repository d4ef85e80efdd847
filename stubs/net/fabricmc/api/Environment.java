// Stand-in for Fabric Loader's @Environment: marks a class as present on one side only.
package net.fabricmc.api;

public @interface Environment {
    EnvType value();
}
