/*
 * Drives the mod through the networking and sound stubs: start sends a StartPacket and the first
 * chunks, each 4096 bytes or 2048 samples, and tick alternates tickSessions with one stub channel
 * tick. SESSIONS is static, so a session that one test leaves alive would show in the next test's
 * debugLines.
 */
package com.valnera.soundpixel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valnera.soundpixel.client.net.PacketCodec;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_4225;
import net.minecraft.class_4235;
import org.junit.jupiter.api.Test;

// 8000 Hz mono 16-bit: the prebuffer is its floor, eight chunks of 4096 bytes.
class SoundPixelClientModTest {
    private final UUID id = UUID.randomUUID();
    private final class_4235 channel = new class_4235();

    /**
     * JUnit makes a new instance per test, so each test re-registers the receivers and begins with
     * an empty SENT.
     */
    SoundPixelClientModTest() {
        new SoundPixelClientMod().onInitializeClient();
        ClientPlayNetworking.SENT.clear();
    }

    private void start(long totalSamples, int chunks) {
        ClientPlayNetworking.receive(new PacketCodec.StartPacket(this.id, "test", 1.0F, 8000, 1, 16, totalSamples, 0L));
        this.chunks(0, chunks);
    }

    private void chunks(int from, int to) {
        for (int seq = from; seq < to; seq++) {
            ClientPlayNetworking.receive(new PacketCodec.ChunkPacket(this.id, seq, new byte[4096]));
        }
    }

    private void tick(int times) {
        for (int i = 0; i < times; i++) {
            SoundPixelClientMod.tickSessions(this.channel);
            // In the stub, each source takes one 4096-byte buffer, one chunk, per tick.
            this.channel.method_19722();
        }
    }

    @Test
    void wholeStreamPlaysEachChunkOnceAndEndsByItself() {
        // 17 * 2048 samples is exactly 17 chunks; the next line resends 5 to 11, and 17 * 4096
        // played bytes shows each chunk was played once.
        this.start(17 * 2048, 12);
        this.chunks(5, 17);
        this.tick(20);
        assertEquals(17 * 4096, this.channel.sources.get(0).playedBytes);
        assertEquals(List.of(new PacketCodec.AckPacket(this.id, 0), new PacketCodec.AckPacket(this.id, 16)), ClientPlayNetworking.SENT);
        assertTrue(SoundPixelClientMod.debugLines().isEmpty());
    }

    @Test
    void unknownLengthBelowPrebufferWaitsForItsEnd() {
        // A total of 0 gives no length, and two chunks stay below the prebuffer, so no source
        // appears until the end packet.
        this.start(0, 2);
        this.tick(3);
        assertTrue(this.channel.sources.isEmpty());
        ClientPlayNetworking.receive(new PacketCodec.EndPacket(this.id));
        this.tick(4);
        assertEquals(2 * 4096, this.channel.sources.get(0).playedBytes);
        assertTrue(SoundPixelClientMod.debugLines().isEmpty());
    }

    @Test
    void starvingSourceIsRenewedAndStopEndsIt() {
        this.start(0, 8);
        this.tick(11);
        assertTrue(SoundPixelClientMod.debugLines().get(0).endsWith("esperando chunks"));
        this.chunks(8, 16);
        this.tick(1);
        ClientPlayNetworking.receive(new PacketCodec.StopPacket(this.id));
        // The stop packet stops the second source at once, before any tick.
        assertTrue(this.channel.sources.get(1).method_19656());
        this.tick(1);
        // Chunk 16 arrives after the session was removed, so it is dropped and no ack 16 is sent.
        this.chunks(16, 17);
        assertTrue(SoundPixelClientMod.debugLines().isEmpty());
        assertEquals(List.of(new PacketCodec.AckPacket(this.id, 0)), ClientPlayNetworking.SENT);
    }

    @Test
    void failedSourceRequestEndsTheSession() {
        this.start(0, 1);
        ClientPlayNetworking.receive(new PacketCodec.EndPacket(this.id));
        // A channel whose source request fails; a single tick must end the session.
        SoundPixelClientMod.tickSessions(new class_4235() {
            @Override
            public CompletableFuture<class_4236> method_19723(class_4225.class_4105 mode) {
                return CompletableFuture.failedFuture(new IllegalStateException("no source"));
            }
        });
        assertTrue(SoundPixelClientMod.debugLines().isEmpty());
    }
}
