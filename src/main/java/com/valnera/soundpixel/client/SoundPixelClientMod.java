/*
 * Keeps one PlaybackSession per session id in a static map: a StartPacket creates it, chunk, end
 * and stop packets reach it only while it is in the map, and tickSessions, run from the sound
 * system, ticks it and is the only place it is removed, while debugLines feeds the debug screen.
 * Being a ConcurrentHashMap, the map takes puts from the receivers while tickSessions iterates it
 * without a ConcurrentModificationException.
 */
package com.valnera.soundpixel.client;

import com.valnera.soundpixel.client.net.PacketCodec;
import com.valnera.soundpixel.client.playback.PlaybackSession;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_4235;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public final class SoundPixelClientMod implements ClientModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("soundpixel");
    private static final Map<UUID, PlaybackSession> SESSIONS = new ConcurrentHashMap<>();

    @Override
    public void onInitializeClient() {
        ClientPlayNetworking.registerGlobalReceiver(PacketCodec.StartPacket.class,
            packet -> Optional.ofNullable(SESSIONS.put(packet.sessionId(), new PlaybackSession(packet))).ifPresent(PlaybackSession::stopImmediate));
        ClientPlayNetworking.registerGlobalReceiver(PacketCodec.ChunkPacket.class,
            packet -> session(packet.sessionId()).ifPresent(session -> session.enqueueChunk(packet.seq(), packet.pcmBytes())));
        ClientPlayNetworking.registerGlobalReceiver(PacketCodec.EndPacket.class, packet -> session(packet.sessionId()).ifPresent(PlaybackSession::markComplete));
        ClientPlayNetworking.registerGlobalReceiver(PacketCodec.StopPacket.class, packet -> session(packet.sessionId()).ifPresent(PlaybackSession::stopImmediate));
    }

    public static void tickSessions(class_4235 channel) {
        // A session leaves the map in the same pass in which it reports stopped after its tick, so
        // one stopped by a StopPacket still gets one more tick before removal.
        SESSIONS.values().removeIf(session -> {
            session.tick(channel);
            return session.isStopped();
        });
    }

    public static List<String> debugLines() {
        return SESSIONS.values().stream().map(PlaybackSession::describeDebugLine).toList();
    }

    private static Optional<PlaybackSession> session(UUID sessionId) {
        return Optional.ofNullable(SESSIONS.get(sessionId));
    }
}
