/*
 * Writes a Size as a named nested object holding w and h fields.
 */
package io.draveza.service.main.screen;

import io.draveza.json.converter.Serializer;
import io.draveza.json.core.output.JsonWriter;
import io.draveza.service.main.diagnostics.ErrorReporter;

class SizeWriter implements Serializer<Size>
{

    public void write(Size size, String name, boolean skipIfNull, JsonWriter writer)
    {
        try
        {
            // A null size writes nothing, not even the field name.
            if (size != null)
            {

                writer.writeFieldName(name);
                writer.writeStartObject();

                writer.writeNumberField("w", size.getWidth());
                writer.writeNumberField("h", size.getHeight());

                writer.writeEndObject();
            }
        }
        catch (Exception e)
        {
            // Failures are reported and swallowed, so callers never see an exception from here.
            ErrorReporter.reportException("size serialize", e);
        }
    }

}
