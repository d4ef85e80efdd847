// Stand-in for Minecraft's PacketByteBuf (class_2540): a Netty buffer with UUIDs and VarInt-prefixed UTF-8 strings.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.WrappedByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class class_2540 extends WrappedByteBuf {
    public class_2540(ByteBuf buf) {
        super(buf);
    }

    public class_2540 method_10797(UUID uuid) {
        writeLong(uuid.getMostSignificantBits());
        writeLong(uuid.getLeastSignificantBits());
        return this;
    }

    public class_2540 method_10814(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int length = bytes.length;
        for (; (length & ~0x7F) != 0; length >>>= 7) writeByte(length & 0x7F | 0x80);
        writeByte(length);
        writeBytes(bytes);
        return this;
    }

    public String method_19772() {
        int length = 0;
        // No limit is checked on the length or on the VarInt size, unlike Minecraft, which throws
        // when either is too large.
        for (int shift = 0, b = 0x80; (b & 0x80) != 0; shift += 7) length |= ((b = readByte()) & 0x7F) << shift;
        return readCharSequence(length, StandardCharsets.UTF_8).toString();
    }
}
