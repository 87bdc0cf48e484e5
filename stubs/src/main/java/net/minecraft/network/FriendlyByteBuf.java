// Stand-in for Minecraft's FriendlyByteBuf: a netty buffer with var-ints, strings, positions, ids and UUIDs.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.WrappedByteBuf;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FriendlyByteBuf extends WrappedByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;

    public FriendlyByteBuf(ByteBuf source) { super(source); }

    // Static forms, used by the stream codecs on any ByteBuf.
    public static void writeVarInt(ByteBuf b, int v) {
        while ((v & ~0x7F) != 0) { b.writeByte(v & 0x7F | 0x80); v >>>= 7; }
        b.writeByte(v);
    }

    public static int readVarInt(ByteBuf b) {
        int v = 0, shift = 0;
        byte in;
        do {
            in = b.readByte();
            v |= (in & 0x7F) << shift;
            shift += 7;
            if (shift > 35) throw new RuntimeException("VarInt too big");
        } while ((in & 0x80) != 0);
        return v;
    }

    public static void writeVarLong(ByteBuf b, long v) {
        while ((v & ~0x7FL) != 0) { b.writeByte((int) (v & 0x7F) | 0x80); v >>>= 7; }
        b.writeByte((int) v);
    }

    public static long readVarLong(ByteBuf b) {
        long v = 0; int shift = 0;
        byte in;
        do {
            in = b.readByte();
            v |= (long) (in & 0x7F) << shift;
            shift += 7;
            if (shift > 70) throw new RuntimeException("VarLong too big");
        } while ((in & 0x80) != 0);
        return v;
    }

    public static void writeUtf(ByteBuf b, String s, int maxLength) {
        // Throws IllegalArgumentException where Minecraft throws netty's EncoderException. It also
        // skips Minecraft's extra limit on the encoded byte count.
        if (s.length() > maxLength) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(b, bytes.length);
        b.writeBytes(bytes);
    }

    public static String readUtf(ByteBuf b, int maxLength) {
        int n = readVarInt(b);
        // Bad lengths raise IllegalArgumentException here, where Minecraft throws netty's
        // DecoderException.
        if (n < 0 || n > maxLength * 3) throw new IllegalArgumentException("The received encoded string buffer length is invalid: " + n);
        String s = b.toString(b.readerIndex(), n, StandardCharsets.UTF_8);
        b.readerIndex(b.readerIndex() + n);
        if (s.length() > maxLength) throw new IllegalArgumentException("The received string is too long: " + s.length() + " > " + maxLength);
        return s;
    }

    public static void writeBlockPos(ByteBuf b, BlockPos pos) { b.writeLong(pos.asLong()); }
    public static BlockPos readBlockPos(ByteBuf b) { return BlockPos.of(b.readLong()); }

    // Instance forms.
    public FriendlyByteBuf writeVarInt(int v) { writeVarInt(this, v); return this; }
    public int readVarInt() { return readVarInt(this); }
    public FriendlyByteBuf writeUtf(String s) { return writeUtf(s, MAX_STRING_LENGTH); }
    public FriendlyByteBuf writeUtf(String s, int maxLength) { writeUtf(this, s, maxLength); return this; }
    public String readUtf() { return readUtf(MAX_STRING_LENGTH); }
    public String readUtf(int maxLength) { return readUtf(this, maxLength); }
    public FriendlyByteBuf writeBlockPos(BlockPos pos) { writeBlockPos(this, pos); return this; }
    public BlockPos readBlockPos() { return readBlockPos(this); }
    public FriendlyByteBuf writeIdentifier(Identifier id) { return writeUtf(id.toString()); }
    public Identifier readIdentifier() { return Identifier.parse(readUtf()); }
    public FriendlyByteBuf writeUUID(UUID id) { writeLong(id.getMostSignificantBits()); writeLong(id.getLeastSignificantBits()); return this; }
    public UUID readUUID() { return new UUID(readLong(), readLong()); }
    public FriendlyByteBuf writeEnum(Enum<?> value) { return writeVarInt(value.ordinal()); }
    public <T extends Enum<T>> T readEnum(Class<T> type) { return type.getEnumConstants()[readVarInt()]; }
}
