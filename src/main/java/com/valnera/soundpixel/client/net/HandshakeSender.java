/*
 * Sends the server an AckPacket naming a session and a chunk number through Fabric client
 * networking.
 */
package com.valnera.soundpixel.client.net;

import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

public final class HandshakeSender {
    public static void sendAck(UUID sessionId, int seq) {
        ClientPlayNetworking.send(new PacketCodec.AckPacket(sessionId, seq));
    }
}
