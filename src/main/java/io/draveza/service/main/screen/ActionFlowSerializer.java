package io.draveza.service.main.screen;

import io.draveza.json.JsonSerializer;
import io.draveza.json.core.output.JsonWriter;

import java.io.IOException;

/**
 * ActionFlowModel Serializer.
 */
public final class ActionFlowSerializer extends JsonSerializer<ActionFlowModel> {

    protected static final ActionFlowModel.DetailWriter detailWriter = new ActionFlowModel.DetailWriter();


    @Override
    public void write(final ActionFlowModel model, final JsonWriter writer, boolean appendDelimiter) throws IOException {
        // With appendDelimiter false no braces are written, so the caller must already have an
        // object open. Keys come out in the order m, t, u, and m is skipped when the detail is
        // null.
        if(appendDelimiter)    writer.writeStartObject();
        detailWriter.write(model.getDetail(), "m", true, writer);

        writer.writeField("t", model.getType());
        writer.writeField("u", model.getTime());
        if(appendDelimiter)    writer.writeEndObject();
    }

    public void reset()
    {
    }
}
