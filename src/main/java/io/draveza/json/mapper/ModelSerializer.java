package io.draveza.json.mapper;

import io.draveza.json.core.output.JsonWriter;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/**
 * Writes free-form content: the entries of a map become fields of the object the writer has open,
 * and nested maps and collections become JSON objects and arrays.
 */
public class ModelSerializer {

    /**
     * @param content   a Map whose keys become field names
     * @param writer    the writer, with an object open
     * @param skipNulls true to leave out entries whose value is null
     */
    public static void write(Object content, JsonWriter writer, boolean skipNulls) throws IOException {
        if (!(content instanceof Map)) {
            throw new IOException("Content must be a Map, not " + content.getClass().getName());
        }
        writeFields((Map<?, ?>) content, writer, skipNulls);
    }

    private static void writeFields(Map<?, ?> map, JsonWriter writer, boolean skipNulls) throws IOException {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (entry.getKey() == null || (skipNulls && entry.getValue() == null)) {
                continue;
            }
            writer.writeFieldName(entry.getKey().toString());
            writeValue(entry.getValue(), writer, skipNulls);
        }
    }

    private static void writeValue(Object value, JsonWriter writer, boolean skipNulls) throws IOException {
        if (value == null) {
            writer.writeNull();
        } else if (value instanceof Boolean) {
            writer.writeBoolean((Boolean) value);
        } else if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            writer.writeNumber(((Number) value).longValue());
        } else if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            // JSON has no NaN or infinity, so those are written as null.
            if (Double.isNaN(number) || Double.isInfinite(number)) {
                writer.writeNull();
            } else {
                writer.writeRawValue(value.toString());
            }
        } else if (value instanceof Map) {
            writer.writeStartObject();
            writeFields((Map<?, ?>) value, writer, skipNulls);
            writer.writeEndObject();
        } else if (value instanceof Collection) {
            writer.writeStartArray();
            for (Object item : (Collection<?>) value) {
                writeValue(item, writer, skipNulls);
            }
            writer.writeEndArray();
        } else {
            writer.writeString(value.toString());
        }
    }
}
