package io.draveza.json;

import io.draveza.json.core.output.JsonWriter;
import io.draveza.service.main.screen.ActionFlowModel;
import io.draveza.service.main.screen.ActionFlowSerializer;
import io.draveza.service.main.screen.ContentData;
import io.draveza.service.main.screen.CrashInfoModel;
import io.draveza.service.main.screen.CrashInfoSerializer;
import io.draveza.service.main.screen.ErrorInfo;
import io.draveza.service.main.screen.ErrorInfoSerializer;
import io.draveza.service.main.screen.ObjectSerializer;
import io.draveza.service.main.screen.ScreenInfo;
import io.draveza.service.main.screen.ScreenInfoWriter;
import io.draveza.service.main.screen.element.ObjectInfo;
import io.draveza.service.main.screen.element.ObjectInfoWriter;
import io.draveza.service.main.screen.element.ViewInfo;
import io.draveza.service.main.screen.element.ViewInfoWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;

/**
 * Turns a recorded model into one JSON object text, using the serializer registered for its class.
 */
public class JsonSerializer2 {

    private static final HashMap<Class<?>, JsonSerializer<?>> serializers = new HashMap<>();

    static {
        serializers.put(ActionFlowModel.class, new ActionFlowSerializer());
        serializers.put(ScreenInfo.class, new ScreenInfoWriter());
        serializers.put(ObjectInfo.class, new ObjectInfoWriter());
        serializers.put(ViewInfo.class, new ViewInfoWriter());
        serializers.put(ErrorInfo.class, new ErrorInfoSerializer());
        serializers.put(ContentData.class, new ObjectSerializer());
        serializers.put(CrashInfoModel.class, new CrashInfoSerializer());
    }

    /**
     * Throws IOException when no serializer is registered for the model's class.
     */
    @SuppressWarnings("unchecked")
    public static String serialize(Object model) throws IOException {
        JsonSerializer<Object> serializer = (JsonSerializer<Object>) serializers.get(model.getClass());
        if (serializer == null) {
            throw new IOException("No serializer for " + model.getClass().getName());
        }

        StringWriter out = new StringWriter();
        serializer.write(model, new JsonWriter(out), true);
        return out.toString();
    }
}
