package fun.calrania.android.plato.core.message.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * One message on the bus: the schema names the topic and message carries its payload.
 */
public final class Message {

    public String schema;

    public String message;

    public Message(String schema) {
        this.schema = schema;
    }

    public Message(String schema, String message) {
        this.schema = schema;
        this.message = message;
    }

    /**
     * Parses the payload as JSON. Returns null when it is empty or not JSON of that shape.
     */
    public final <T> T getJsonMessage(Class<T> type) {
        if (TextUtils.isEmpty(this.message)) {
            return null;
        }
        try {
            return new Gson().fromJson(this.message, type);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
