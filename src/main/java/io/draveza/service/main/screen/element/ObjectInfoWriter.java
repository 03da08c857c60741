/*
 * Serializes an ObjectInfo to JSON with one-letter keys. Any null field is skipped, and position
 * and size are written as number arrays.
 */
package io.draveza.service.main.screen.element;

import io.draveza.json.JsonSerializer;
import io.draveza.json.core.output.JsonWriter;

import java.io.IOException;

public final class ObjectInfoWriter extends JsonSerializer<ObjectInfo>
{
    public void reset()
    {

    }

    @Override
    public void write(ObjectInfo objectInfo, JsonWriter jsonWriter, boolean writeObjectBegineAndEnd)
            throws IOException
    {
        if(writeObjectBegineAndEnd){
            jsonWriter.writeStartObject();
        }

        // Keys are written in the order i, d, o, p, c, s; the index field is read directly, so a
        // constructor index of -1 produces no i key.
        if(objectInfo.index != null){
            jsonWriter.writeNumberField("i", objectInfo.index);
        }

        if(objectInfo.description != null){
            jsonWriter.writeStringField("d", objectInfo.description);
        }

        if(objectInfo.owner != null){
            jsonWriter.writeStringField("o", objectInfo.owner);
        }

        // With begin and end on, ObjectInfo(10.5f, 20f, "Button", 100, 40, null, null, -1) writes
        // {"p":[10,20],"c":"Button","s":[100,40]}, because index, description and owner are null.
        int []position = objectInfo.position;
        if(position != null){
            jsonWriter.writeFieldName("p");
            jsonWriter.writeStartArray();

            for (int value : position){
                jsonWriter.writeNumber(value);
            }

            jsonWriter.writeEndArray();
        }

        if(objectInfo.className != null){
            jsonWriter.writeStringField("c", objectInfo.className);
        }

        int []size = objectInfo.getSize();
        if(size != null){
            jsonWriter.writeFieldName("s");
            jsonWriter.writeStartArray();
            for (int value : size){
                jsonWriter.writeNumber(value);
            }
            jsonWriter.writeEndArray();
        }

        if(writeObjectBegineAndEnd) {
            jsonWriter.writeEndObject();
        }

    }
}
