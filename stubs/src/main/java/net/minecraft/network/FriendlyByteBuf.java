// Stand-in for Minecraft's FriendlyByteBuf: varints, booleans and length-checked UTF-8 strings over a netty ByteBuf.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;

import io.netty.buffer.ByteBuf;

/**
 * Unlike Minecraft's FriendlyByteBuf, which extends netty's ByteBuf and forwards to source, this
 * stub is not a ByteBuf and has only the methods shown.
 */
public class FriendlyByteBuf {
    public static final int DEFAULT_MAX_STRING_LENGTH = 32767;

    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) {
                throw new IllegalStateException("VarInt too big");
            }
            byte b = source.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    public FriendlyByteBuf writeVarLong(long value) {
        while ((value & ~0x7FL) != 0) {
            source.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        source.writeByte((int) value);
        return this;
    }

    public long readVarLong() {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) {
                throw new IllegalStateException("VarLong too big");
            }
            byte b = source.readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        source.writeBoolean(value);
        return this;
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    public FriendlyByteBuf writeUtf(String text) {
        return writeUtf(text, DEFAULT_MAX_STRING_LENGTH);
    }

    /** Writes the UTF-8 byte length as a varint, then the bytes; longer than {@code maxLength} chars throws. */
    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        // Minecraft throws netty's EncoderException for a too-long string; this stub throws
        // IllegalArgumentException.
        if (text.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + text.length()
                    + " characters, max " + maxLength + ")");
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) {
            throw new IllegalArgumentException("String too big (was " + bytes.length
                    + " bytes encoded, max " + maxLength * 3 + ")");
        }
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public String readUtf() {
        return readUtf(DEFAULT_MAX_STRING_LENGTH);
    }

    public String readUtf(int maxLength) {
        int length = readVarInt();
        // In each of the length checks below this stub throws IllegalStateException, where
        // Minecraft throws netty's DecoderException.
        if (length > maxLength * 3) {
            throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed ("
                    + length + " > " + maxLength * 3 + ")");
        }
        if (length < 0) {
            throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        }
        if (length > source.readableBytes()) {
            throw new IllegalStateException("Not enough bytes in buffer, expected " + length
                    + ", but got " + source.readableBytes());
        }
        String text = source.toString(source.readerIndex(), length, StandardCharsets.UTF_8);
        source.skipBytes(length);
        if (text.length() > maxLength) {
            throw new IllegalStateException("The received string length is longer than maximum allowed ("
                    + text.length() + " > " + maxLength + ")");
        }
        return text;
    }

    /** Bytes left to read (the host checks a payload was read to its end). */
    public int readableBytes() {
        return source.readableBytes();
    }
}
