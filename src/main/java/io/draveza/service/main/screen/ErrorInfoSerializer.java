package io.draveza.service.main.screen;

import io.draveza.json.JsonSerializer;
import io.draveza.json.core.output.JsonWriter;

import java.io.IOException;

/**
 * ErrorInfo to json Serializer.
 */
public final class ErrorInfoSerializer extends JsonSerializer<ErrorInfo> {

    public void reset() {
    }

    /**
     * Writes the given value serialized to the specified {@link io.draveza.json.core.output.JsonWriter}.
     *
     * @param model the object to serialize
     */
    @Override
    public void write(final ErrorInfo model, final JsonWriter writer, boolean appendDelimiter) throws IOException {
        if(appendDelimiter)     writer.writeStartObject();

        // Type and value are each omitted when null, so with both null and appendDelimiter true
        // the output is {}.
        if( model.getType() != null ){
            writer.writeField("t", model.getType());
        }

        if( model.getValue() != null ){
            writer.writeField("v", model.getValue());
        }

        if(appendDelimiter)     writer.writeEndObject();
    }
}
