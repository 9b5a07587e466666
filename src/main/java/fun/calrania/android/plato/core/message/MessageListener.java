/*
 * Callback that MessageBus.receive calls once for each message from Unity.
 */
package fun.calrania.android.plato.core.message;

import fun.calrania.android.plato.core.message.model.Message;

public interface MessageListener {

    void onMessage(Message message);
}
