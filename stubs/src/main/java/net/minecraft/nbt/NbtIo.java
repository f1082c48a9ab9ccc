// Stand-in for Minecraft's NbtIo: writes and reads a CompoundTag as a binary NBT file (host hooks).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class NbtIo {
    private NbtIo() {
    }

    /** Writes {@code tag} as an unnamed root compound, creating the parent folders; failures throw UncheckedIOException. */
    public static void write(CompoundTag tag, Path path) {
        // Unlike Minecraft's NbtIo.write, which declares IOException, this stub wraps any failure
        // in UncheckedIOException, so callers need no try block.
        try {
            Path parent = path.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(path)))) {
                out.writeByte(Tag.TAG_COMPOUND);
                out.writeUTF("");
                writePayload(tag, out);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads a file written by {@link #write}; failures throw UncheckedIOException. */
    public static CompoundTag read(Path path) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(path)))) {
            if (in.readByte() != Tag.TAG_COMPOUND) {
                throw new IOException("Root tag must be a compound: " + path);
            }
            in.readUTF();
            return (CompoundTag) readPayload(Tag.TAG_COMPOUND, in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Covers only byte, int, long, string, int-array, list and compound tags, and any other tag
     * throws here, while Minecraft also writes short, float, double, byte-array and long-array
     * tags.
     */
    private static void writePayload(Tag tag, DataOutput out) throws IOException {
        if (tag instanceof ByteTag b) {
            out.writeByte(b.getAsByte());
        } else if (tag instanceof IntTag i) {
            out.writeInt(i.getAsInt());
        } else if (tag instanceof LongTag l) {
            out.writeLong(l.getAsLong());
        } else if (tag instanceof StringTag s) {
            out.writeUTF(s.getAsString());
        } else if (tag instanceof IntArrayTag a) {
            int[] values = a.getAsIntArray();
            out.writeInt(values.length);
            for (int value : values) {
                out.writeInt(value);
            }
        } else if (tag instanceof ListTag list) {
            out.writeByte(list.getElementType());
            out.writeInt(list.size());
            for (Tag element : list) {
                writePayload(element, out);
            }
        } else if (tag instanceof CompoundTag compound) {
            for (String key : compound.getAllKeys()) {
                Tag value = compound.get(key);
                out.writeByte(value.getId());
                out.writeUTF(key);
                writePayload(value, out);
            }
            out.writeByte(Tag.TAG_END);
        } else {
            throw new IOException("Cannot write tag type " + tag.getId());
        }
    }

    /**
     * Reads with no nesting-depth limit, unlike Minecraft, whose reader tracks depth and throws on
     * too-deep nesting.
     */
    private static Tag readPayload(int type, DataInput in) throws IOException {
        switch (type) {
            case Tag.TAG_BYTE:
                return ByteTag.valueOf(in.readByte());
            case Tag.TAG_INT:
                return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG:
                return LongTag.valueOf(in.readLong());
            case Tag.TAG_STRING:
                return StringTag.valueOf(in.readUTF());
            case Tag.TAG_INT_ARRAY: {
                int[] values = new int[in.readInt()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = in.readInt();
                }
                return new IntArrayTag(values);
            }
            case Tag.TAG_LIST: {
                byte elementType = in.readByte();
                int size = in.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) {
                    list.add(readPayload(elementType, in));
                }
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag compound = new CompoundTag();
                byte valueType;
                while ((valueType = in.readByte()) != Tag.TAG_END) {
                    String key = in.readUTF();
                    compound.put(key, readPayload(valueType, in));
                }
                return compound;
            }
            default:
                throw new IOException("Unknown tag type " + type);
        }
    }
}
