package io.draveza.json.core.output;

import java.io.IOException;
import java.io.Writer;

/**
 * Streaming JSON writer. Commas are put in by the writer itself: one is written before every value
 * or field name that follows another value inside the same object or array.
 */
public class JsonWriter {

    private final Writer out;

    /**
     * True once a value has been written at the current level, so the next one needs a comma.
     */
    private boolean needsComma = false;

    /**
     * True right after a field name, whose value then follows without a comma.
     */
    private boolean afterFieldName = false;

    public JsonWriter(Writer out) {
        this.out = out;
    }

    public void writeStartObject() throws IOException {
        beforeValue();
        out.write('{');
        needsComma = false;
    }

    public void writeEndObject() throws IOException {
        out.write('}');
        needsComma = true;
    }

    public void writeStartArray() throws IOException {
        beforeValue();
        out.write('[');
        needsComma = false;
    }

    public void writeEndArray() throws IOException {
        out.write(']');
        needsComma = true;
    }

    public void writeFieldName(String name) throws IOException {
        if (needsComma) {
            out.write(',');
        }
        writeQuoted(name);
        out.write(':');
        afterFieldName = true;
    }

    public void writeString(String value) throws IOException {
        beforeValue();
        if (value == null) {
            out.write("null");
        } else {
            writeQuoted(value);
        }
        needsComma = true;
    }

    public void writeNumber(long value) throws IOException {
        beforeValue();
        out.write(Long.toString(value));
        needsComma = true;
    }

    public void writeBoolean(boolean value) throws IOException {
        beforeValue();
        out.write(value ? "true" : "false");
        needsComma = true;
    }

    public void writeNull() throws IOException {
        beforeValue();
        out.write("null");
        needsComma = true;
    }

    /**
     * Writes text that is already JSON, such as the output of another serializer, as it is.
     */
    public void writeRawValue(String json) throws IOException {
        beforeValue();
        out.write(json);
        needsComma = true;
    }

    public void writeStringField(String name, String value) throws IOException {
        writeFieldName(name);
        writeString(value);
    }

    public void writeNumberField(String name, long value) throws IOException {
        writeFieldName(name);
        writeNumber(value);
    }

    public void writeField(String name, String value) throws IOException {
        writeStringField(name, value);
    }

    public void writeField(String name, long value) throws IOException {
        writeNumberField(name, value);
    }

    public void writeField(String name, boolean value) throws IOException {
        writeFieldName(name);
        writeBoolean(value);
    }

    private void beforeValue() throws IOException {
        if (afterFieldName) {
            afterFieldName = false;
        } else if (needsComma) {
            out.write(',');
        }
    }

    private void writeQuoted(String text) throws IOException {
        out.write('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"':
                    out.write("\\\"");
                    break;
                case '\\':
                    out.write("\\\\");
                    break;
                case '\n':
                    out.write("\\n");
                    break;
                case '\r':
                    out.write("\\r");
                    break;
                case '\t':
                    out.write("\\t");
                    break;
                case '\b':
                    out.write("\\b");
                    break;
                case '\f':
                    out.write("\\f");
                    break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        out.write(String.format("\\u%04x", (int) c));
                    } else {
                        out.write(c);
                    }
                    break;
            }
        }
        out.write('"');
    }
}
