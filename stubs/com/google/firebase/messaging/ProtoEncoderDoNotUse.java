// Stand-in for Firebase Messaging's ProtoEncoderDoNotUse: writes an object as a protobuf message,
// its instance fields in declaration order as fields 1, 2, ...; numbers and booleans as varints,
// strings, byte arrays and nested objects length-delimited; null fields are left out.
package com.google.firebase.messaging;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;

public final class ProtoEncoderDoNotUse {

    private ProtoEncoderDoNotUse() {
    }

    public static byte[] encode(Object message) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int number = 0;
        for (Field field : message.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                continue;
            }
            number++;
            Object value;
            try {
                field.setAccessible(true);
                value = field.get(message);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            if (value == null) {
                continue;
            }
            if (value instanceof Number || value instanceof Boolean) {
                writeVarint(out, (long) number << 3);
                writeVarint(out, value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).longValue());
            } else {
                byte[] bytes = value instanceof String ? ((String) value).getBytes(StandardCharsets.UTF_8)
                        : value instanceof byte[] ? (byte[]) value : encode(value);
                writeVarint(out, ((long) number << 3) | 2);
                writeVarint(out, bytes.length);
                out.write(bytes, 0, bytes.length);
            }
        }
        return out.toByteArray();
    }

    private static void writeVarint(ByteArrayOutputStream out, long value) {
        while ((value & ~0x7FL) != 0) {
            out.write((int) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        out.write((int) value);
    }
}
