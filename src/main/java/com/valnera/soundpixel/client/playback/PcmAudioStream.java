/*
 * Queues received PCM byte arrays and hands them out frame-aligned through method_19720, keeping
 * bufferedBytes equal to the unread bytes left in the queued buffers, which the read loop relies
 * on. Every method that touches the queue, the count or the flags is synchronized on the instance.
 */
package com.valnera.soundpixel.client.playback;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;
import javax.sound.sampled.AudioFormat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4234;

/** Filled by the client thread, read by the sound thread. */
@Environment(EnvType.CLIENT)
public final class PcmAudioStream implements class_4234 {
    private final AudioFormat format;
    private final int frameSize;
    private final Deque<ByteBuffer> chunks = new ArrayDeque<>();
    private long bufferedBytes;
    private boolean completed;
    private boolean closed;

    public PcmAudioStream(int sampleRate, int channels, int bitsPerSample) {
        // Signed, little-endian PCM.
        this.format = new AudioFormat(sampleRate, bitsPerSample, channels, true, false);
        // Bytes per frame, with each factor at least 1: stereo 16-bit gives 2 * 2 = 4, and 4-bit
        // samples count as 1 byte.
        this.frameSize = Math.max(1, channels) * Math.max(1, bitsPerSample / 8);
    }

    public synchronized void append(byte[] pcmBytes) {
        if (!this.closed) {
            // The array is wrapped, not copied, so it must not be changed once appended; after
            // close, input is dropped.
            this.chunks.add(ByteBuffer.wrap(pcmBytes));
            this.bufferedBytes += pcmBytes.length;
        }
    }

    public synchronized void markComplete() {
        this.completed = true;
    }

    public synchronized boolean isCompleted() {
        return this.completed;
    }

    public synchronized long getBufferedBytes() {
        return this.bufferedBytes;
    }

    public synchronized boolean isDrained() {
        return this.bufferedBytes == 0L;
    }

    public synchronized boolean isStarving() {
        return !this.completed && this.bufferedBytes == 0L;
    }

    @Override
    public synchronized void close() {
        this.closed = true;
        this.chunks.clear();
        this.bufferedBytes = 0L;
    }

    @Override
    public AudioFormat method_19719() {
        return this.format;
    }

    /** Whole frames in a direct buffer, as OpenAL takes them. */
    @Override
    public synchronized ByteBuffer method_19720(int size) {
        // The cast binds before the division: with size 4096, 3001 bytes buffered and 4-byte
        // frames this gives 3000, leaving 1 byte until more arrives.
        int length = (int) Math.min(size, this.bufferedBytes) / this.frameSize * this.frameSize;
        // Null when less than one frame is buffered or asked for.
        if (length <= 0) {
            return null;
        }

        ByteBuffer out = ByteBuffer.allocateDirect(length);
        // Copies across chunk boundaries; a partly read head keeps its new position and stays
        // queued for the next call.
        while (out.hasRemaining()) {
            ByteBuffer head = this.chunks.peek();
            int count = Math.min(out.remaining(), head.remaining());
            out.put(head.slice().limit(count));
            head.position(head.position() + count);
            if (!head.hasRemaining()) {
                this.chunks.poll();
            }
        }
        this.bufferedBytes -= length;
        return out.flip();
    }
}
