package io.draveza.json;

import io.draveza.json.core.output.JsonWriter;

import java.io.IOException;

/**
 * Writes one model type as JSON.
 *
 * @param <T> the model type
 */
public abstract class JsonSerializer<T> {

    /**
     * @param model           the object to write
     * @param writer          the writer to write to
     * @param appendDelimiter true to wrap the fields in braces; false when the caller has already
     *                        opened the enclosing object and closes it
     */
    public abstract void write(T model, JsonWriter writer, boolean appendDelimiter) throws IOException;
}
