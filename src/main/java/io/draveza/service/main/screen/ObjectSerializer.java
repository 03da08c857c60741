package io.draveza.service.main.screen;

import io.draveza.json.JsonSerializer;
import io.draveza.json.core.output.JsonWriter;
import io.draveza.json.mapper.ModelSerializer;

import java.io.IOException;

/**
 * java object to json Serializer.
 */
public final class ObjectSerializer extends JsonSerializer<ContentData> {

    public void reset() {
    }

    /**
     * Writes the given value serialized to the specified {@link io.draveza.json.core.output.JsonWriter}.
     *
     * @param model the object to serialize
     */
    @Override
    public void write(final ContentData model, final JsonWriter writer, boolean appendDelimiter) throws IOException {
        if(appendDelimiter)    writer.writeStartObject();

        // Null action, content and object name are each left out, so an empty model with
        // appendDelimiter true gives {}.
        if(model.getAction() != null){
            writer.writeField("a", model.getAction());
        }

        if(model.getContent() != null){
            // Content is written with no field name of its own, between "a" and "o".
            ModelSerializer.write(model.getContent(), writer, true);
        }

        if(model.getObjectName() != null){
            writer.writeField("o", model.getObjectName());
        }

        if(appendDelimiter)    writer.writeEndObject();
    }
}
