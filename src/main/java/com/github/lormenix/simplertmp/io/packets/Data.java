/*
 * Decodes AMF0 values from a message body into a list and encodes the list back for sending. read
 * consumes the body as a run of type markers each followed by its value, recursing into objects,
 * ECMA arrays and strict arrays. getBody writes numbers, booleans, strings and maps with the
 * matching markers and anything else as null.
 */
package com.github.lormenix.simplertmp.io.packets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An AMF0 data or command message; objects and ECMA arrays are Maps, strict arrays Lists.
 */
public class Data extends RtmpPacket {
    /**
     * Filled by the constructor for outgoing messages or by read for incoming ones; for a command,
     * index 0 is its name.
     */
    private final List<Object> values = new ArrayList<>();

    public Data(RtmpHeader header, Object... values) {
        super(header, null);
        this.values.addAll(Arrays.asList(values));
    }

    public List<Object> getValues() {
        return values;
    }

    @Override
    protected RtmpPacket read(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        while (in.available() > 0) {
            // Each top-level value starts with its one-byte type marker.
            values.add(read(in, in.read()));
        }
        return this;
    }

    private static Object read(DataInputStream in, int type) throws IOException {
        switch (type) {
            case 0:
                // Numbers are 8-byte doubles, so integers come back as Double.
                return in.readDouble();
            case 1:
                return in.readBoolean();
            case 2:
                return in.readUTF();
            case 8: // ECMA array: a count, then properties as in an object
                // Skips the count and falls through to case 3, which reads entries until the end
                // marker instead of counting them.
                in.readInt();
            case 3:
                Map<String, Object> map = new LinkedHashMap<>();
                // A key is a 16-bit length plus bytes; the end marker 00 00 09 reads as a
                // zero-length key followed by type 9, which stops the loop.
                for (String key = in.readUTF(); (type = in.read()) != 9; key = in.readUTF()) {
                    map.put(key, read(in, type));
                }
                return map;
            case 10:
                List<Object> list = new ArrayList<>();
                // A strict array states its element count, and each element carries its own
                // marker.
                for (int n = in.readInt(); n > 0; n--) {
                    list.add(read(in, in.read()));
                }
                return list;
            case 5: // null
            case 6: // undefined
                return null;
            default:
                throw new IOException("Unsupported AMF0 type " + type);
        }
    }

    @Override
    public byte[] getBody() throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        // Example: "play", 0, null, "radio1" encode as 02 "play", 00 with eight bytes of 0.0, 05,
        // then 02 "radio1".
        for (Object value : values) {
            write(out, value);
        }
        return body.toByteArray();
    }

    private static void write(DataOutputStream out, Object value) throws IOException {
        if (value instanceof Number) {
            out.write(0);
            out.writeDouble(((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            out.write(1);
            out.writeBoolean((Boolean) value);
        } else if (value instanceof String) {
            out.write(2);
            out.writeUTF((String) value);
        } else if (value instanceof Map) {
            out.write(3);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.writeUTF((String) entry.getKey());
                write(out, entry.getValue());
            }
            // The object end marker that read's map loop stops on.
            out.write(new byte[] {0, 0, 9});
        } else {
            // Null and every type not matched above are written as AMF null.
            out.write(5);
        }
    }
}
