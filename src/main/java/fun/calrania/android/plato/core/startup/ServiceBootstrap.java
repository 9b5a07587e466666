package fun.calrania.android.plato.core.startup;

import android.content.Context;

import fun.calrania.android.plato.core.message.MessageBus;
import fun.calrania.android.plato.core.message.model.Message;

import java.util.function.Function;

/**
 * Answers each message whose schema has a MessageBus handler, under the same schema.
 */
public final class ServiceBootstrap {

    public static void init(Context context) {
        MessageBus.getInstance().register(message -> {
            Function<Message, String> handler = MessageBus.getHandler(message.schema);
            if (handler != null) {
                MessageBus.send(new Message(message.schema, handler.apply(message)));
            }
        });
    }
}
