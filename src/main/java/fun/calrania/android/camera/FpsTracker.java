/*
 * Measures frames per second for preview listeners. onFrame keeps up to 45 timestamps, newest
 * first, and drops the oldest when full. It counts those newer than one second before the current
 * frame, then calls onFrameWithFps, so the reported fps never exceeds 45.
 */
package fun.calrania.android.camera;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class FpsTracker implements PreviewListener {

    private final List<Long> frameTimes = new ArrayList<>(45);

    @Override
    public final void onFrame(byte[] data, int width, int height) {
        long currentTimeMillis = System.currentTimeMillis();
        if (this.frameTimes.size() >= 45) {
            this.frameTimes.remove(this.frameTimes.size() - 1);
        }
        this.frameTimes.add(0, currentTimeMillis);
        int fps = 0;
        Iterator<Long> it = this.frameTimes.iterator();
        while (it.hasNext()) {
            if (it.next() > currentTimeMillis - 1000) {
                fps++;
            }
        }
        onFrameWithFps(data, width, height, fps);
    }

    protected abstract void onFrameWithFps(byte[] data, int width, int height, int fps);
}
