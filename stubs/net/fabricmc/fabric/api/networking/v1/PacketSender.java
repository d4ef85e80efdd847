// Stand-in for Fabric API's PacketSender: the reply channel handed to packet handlers.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
