package io.draveza.service.main.screen;

import io.draveza.json.JsonSerializer;
import io.draveza.json.core.output.JsonWriter;

import java.io.IOException;

/**
 * CrashInfoModel to json Serializer.
 */
public final class CrashInfoSerializer extends JsonSerializer<CrashInfoModel> {

    public void reset() {
    }

    /**
     * Writes the given value serialized to the specified {@link io.draveza.json.core.output.JsonWriter}.
     *
     * @param model the object to serialize
     */
    @Override
    public void write(final CrashInfoModel model, final JsonWriter writer, boolean appendDelimiter) throws IOException {
        // Only the exception type, message and stack trace are skipped when null. Numbers and
        // booleans are always written, including -1 storage values from devices below API 18. The
        // keys and their order here fix the JSON layout.
        if(appendDelimiter)    writer.writeStartObject();

        //ExceptionType
        if(model.getExceptionType() != null){
            writer.writeField("t", model.getExceptionType());
        }
        //sessionTimeout
        writer.writeField("b", model.getSessionTimeout());
        //isEnabled
        writer.writeField("c", model.isEnabled());
        //getMessage
        if(model.getMessage() != null){
            writer.writeField("m", model.getMessage());
        }
        //FreeStorage
        writer.writeField("fd", model.getFreeStorage());
        //MaxLogSize
        writer.writeField("fm", model.getMaxLogSize());
        //LogLevel;
        writer.writeField("n", model.getLogLevel());
        //Retry Count
        writer.writeField("p", model.getRetryCount());
        //IsRooted
        writer.writeField("j", model.isRooted());
        //stack : stackTrace
        if(model.getStackTrace() != null){
            writer.writeField("s", model.getStackTrace());
        }
        //Total Storage
        writer.writeField("td", model.getTotalStorage());
        //Uptime
        writer.writeField("tm", model.getUptime());

        if(appendDelimiter)    writer.writeEndObject();
    }
}
