package fun.calrania.android.plato.core.message;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import fun.calrania.android.plato.core.message.model.Message;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Carries messages between the Unity scripts and the Java side. Unity calls receive; send hands a
 * message to the "MessageBus" object of the Unity scene as JSON.
 */
public final class MessageBus {

    private static final MessageBus instance = new MessageBus();

    /**
     * Copy on write, so a listener may unregister while a message is being delivered.
     */
    public final List<MessageListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Query handlers, one per schema. A handler takes the query and returns the reply string.
     */
    private static final Map<String, Function<Message, String>> handlers = new ConcurrentHashMap<>();

    public static MessageBus getInstance() {
        return instance;
    }

    public final void register(MessageListener listener) {
        this.listeners.add(listener);
    }

    public static void register(String schema, Function<Message, String> handler) {
        handlers.put(schema, handler);
    }

    /**
     * Returns null when no handler answers this schema.
     */
    public static Function<Message, String> getHandler(String schema) {
        return handlers.get(schema);
    }

    public static void send(Message message) {
        UnityPlayer.UnitySendMessage("MessageBus", "OnMessage", new Gson().toJson(message));
    }

    /**
     * Called by Unity with each message it sends; every listener gets it.
     */
    public static void receive(String schema, String message) {
        Message received = new Message(schema, message);
        for (MessageListener listener : instance.listeners) {
            listener.onMessage(received);
        }
    }
}
