/*
 * Serializes a ViewInfo to JSON with one-letter keys: padding a, margin b, index i, description d,
 * owner o, position p, extent t, class c. Arrays become JSON number arrays. Null arrays and null
 * strings are omitted, but the index is always written.
 */
package io.draveza.service.main.screen.element;

import io.draveza.json.JsonSerializer;
import io.draveza.json.core.output.JsonWriter;

import java.io.IOException;

public final class ViewInfoWriter extends JsonSerializer<ViewInfo>
{
    public void reset()
    {

    }

    @Override
    public void write(ViewInfo viewInfo, JsonWriter jsonWriter, boolean writeObjectBegineAndEnd) throws IOException
    {
        if(writeObjectBegineAndEnd){
            jsonWriter.writeStartObject();
        }

        // Padding is written before margin, the reverse of the constructor's margin-then-padding
        // argument order.
        int []padding = viewInfo.getPadding();
        if(padding != null){
            jsonWriter.writeFieldName("a");
            jsonWriter.writeStartArray();

            for (int value : padding){
                jsonWriter.writeNumber(value);
            }

            jsonWriter.writeEndArray();
        }
        int []magin = viewInfo.getMargin();
        if(magin != null){
            jsonWriter.writeFieldName("b");
            jsonWriter.writeStartArray();

            for (int value : magin){
                jsonWriter.writeNumber(value);
            }

            jsonWriter.writeEndArray();
        }

        // Written without a check, so a view from the no-argument constructor still yields "i":0.
        jsonWriter.writeNumberField("i", viewInfo.getIndex());


        if(viewInfo.getDescription() != null){
            jsonWriter.writeStringField("d", viewInfo.getDescription());
        }

        if(viewInfo.getOwner() != null){
            jsonWriter.writeStringField("o", viewInfo.getOwner());
        }

        // A view at (5.7, 8) sized 100 by 50, with zero margin and padding, index 2, class
        // "TextView" and null owner and description, writes a [0,0], b [0,0], i 2, p [5,8], t
        // [100,50], c "TextView".
        int []position = viewInfo.getPosition();
        if(position != null){
            jsonWriter.writeFieldName("p");
            jsonWriter.writeStartArray();

            for (int value : position){
                jsonWriter.writeNumber(value);
            }

            jsonWriter.writeEndArray();
        }

        int []extent = viewInfo.getExtent();
        if(extent != null){
            jsonWriter.writeFieldName("t");
            jsonWriter.writeStartArray();

            for (int value : extent){
                jsonWriter.writeNumber(value);
            }
            jsonWriter.writeEndArray();
        }

        if(viewInfo.getClassName() != null){
            jsonWriter.writeStringField("c", viewInfo.getClassName());
        }
        

        if(writeObjectBegineAndEnd) {
            jsonWriter.writeEndObject();
        }

    }
}
