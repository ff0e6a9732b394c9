// Stand-in for the game's OpenAL source: each tick "plays" one buffer of its stream.
package net.minecraft;

import java.nio.ByteBuffer;

public final class class_4224 {
    public long playedBytes;
    private class_4234 stream;
    private boolean playing;
    private boolean stopped;

    public void method_19649(boolean relative) {}

    public void method_19657() {}

    /**
     * Volume, like pitch and looping below, is ignored here, whereas the game's source sets it on
     * OpenAL.
     */
    public void method_19647(float volume) {}

    public void method_19639(float pitch) {}

    public void method_19645(boolean looping) {}

    public void method_19643(class_4234 stream) {
        this.stream = stream;
    }

    public void method_19650() {
        this.playing = true;
    }

    public void method_19655() {
        this.playing = false;
        this.stopped = true;
    }

    public boolean method_19656() {
        return this.stopped;
    }

    public void method_19658() {
        if (!this.playing) {
            return;
        }
        ByteBuffer buffer = this.stream.method_19720(4096);
        if (buffer == null || !buffer.hasRemaining()) {
            // AL stops a source whose queue runs dry.
            this.method_19655();
            return;
        }
        this.playedBytes += buffer.remaining();
    }
}
