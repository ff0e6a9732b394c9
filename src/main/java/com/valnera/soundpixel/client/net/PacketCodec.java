package com.valnera.soundpixel.client.net;

import java.util.UUID;

/**
 * Server to client: one start, chunks of raw PCM numbered from 0, then an end, or a stop at any
 * time. The client acks chunks 0, 16, 32 and so on.
 */
public final class PacketCodec {
    public record StartPacket(UUID sessionId, String soundName, float volume, int sampleRate, int channels, int bitsPerSample, long totalSamples, long durationMs) {}

    public record ChunkPacket(UUID sessionId, int seq, byte[] pcmBytes) {}

    public record EndPacket(UUID sessionId) {}

    public record StopPacket(UUID sessionId) {}

    public record AckPacket(UUID sessionId, int seq) {}
}
