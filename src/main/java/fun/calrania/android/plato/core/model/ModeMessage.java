package fun.calrania.android.plato.core.model;

/**
 * Payload of "ai/recognize/mode": {"mode":N,"isReset":B}.
 */
public final class ModeMessage {

    public long mode;

    public boolean isReset;
}
