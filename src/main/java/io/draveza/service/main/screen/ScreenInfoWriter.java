/*
 * Serializes a ScreenInfo into short-keyed JSON fields and hands the size object to a shared
 * SizeWriter.
 */
package io.draveza.service.main.screen;

import io.draveza.json.JsonSerializer;
import io.draveza.json.core.output.JsonWriter;

import java.io.IOException;

public final class ScreenInfoWriter extends JsonSerializer<ScreenInfo>
{
    protected static final SizeWriter sizeWriter = new SizeWriter();

    public void reset()
    {

    }

    @Override
    public void write(ScreenInfo mScreenInfo, JsonWriter jsonWriter, boolean writeObjectBegineAndEnd) throws IOException
    {
        // false lets a caller write these fields into an object it has already opened and will
        // close.
        if(writeObjectBegineAndEnd){
            jsonWriter.writeStartObject();
        }

        if(mScreenInfo.getPageName() != null){
            jsonWriter.writeStringField("a", mScreenInfo.getPageName());
        }

        if(mScreenInfo.getPageTag() != null){
            jsonWriter.writeStringField("f", mScreenInfo.getPageTag());
        }

        // Always written, unlike name and tag, which are skipped when null.
        jsonWriter.writeNumberField("r", mScreenInfo.getPageIndex());

        sizeWriter.write(mScreenInfo.getSize(), "p", true, jsonWriter);

        if(writeObjectBegineAndEnd) {
            jsonWriter.writeEndObject();
        }

    }
}
