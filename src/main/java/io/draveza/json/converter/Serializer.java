package io.draveza.json.converter;

import io.draveza.json.core.output.JsonWriter;

/**
 * Writes one value as a named field of the object the writer has open.
 *
 * @param <T> the value type
 */
public interface Serializer<T> {

    void write(T model, String fieldName, boolean skipIfNull, JsonWriter writer);
}
