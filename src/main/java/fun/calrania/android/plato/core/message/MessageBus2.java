package fun.calrania.android.plato.core.message;

import fun.calrania.android.plato.core.message.model.Message;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Query handlers, one per schema. A handler takes the query and returns the reply string.
 */
public final class MessageBus2 {

    private static final Map<String, Function<Message, String>> handlers = new ConcurrentHashMap<>();

    public static void register(String schema, Function<Message, String> handler) {
        handlers.put(schema, handler);
    }

    /**
     * Returns null when no handler answers this schema.
     */
    public static Function<Message, String> get(String schema) {
        return handlers.get(schema);
    }
}
