// Stand-in for the game's client start and for the server: streams a WAV file (args[0]) through the mod.
package net.minecraft.client.main;

import com.valnera.soundpixel.client.SoundPixelClientMod;
import com.valnera.soundpixel.client.net.PacketCodec;

import java.io.File;
import java.util.Arrays;
import java.util.UUID;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_4235;

public final class Main {
    public static void main(String[] args) throws Exception {
        File file = new File(args[0]);
        AudioInputStream in = AudioSystem.getAudioInputStream(file);
        AudioFormat format = in.getFormat();
        byte[] pcm = in.readAllBytes();
        new SoundPixelClientMod().onInitializeClient();

        UUID id = UUID.randomUUID();
        int rate = (int) format.getSampleRate();
        long frames = pcm.length / format.getFrameSize();
        ClientPlayNetworking.receive(new PacketCodec.StartPacket(id, file.getName(), 1.0F, rate, format.getChannels(), format.getSampleSizeInBits(), frames, frames * 1000L / rate));
        for (int seq = 0; seq * 4096 < pcm.length; seq++) {
            ClientPlayNetworking.receive(new PacketCodec.ChunkPacket(id, seq, Arrays.copyOfRange(pcm, seq * 4096, Math.min(pcm.length, seq * 4096 + 4096))));
        }
        ClientPlayNetworking.receive(new PacketCodec.EndPacket(id));

        class_4235 channel = new class_4235();
        // Ticks with no pacing until every session is gone; every chunk and the end packet have
        // arrived before the first tick.
        while (!SoundPixelClientMod.debugLines().isEmpty()) {
            SoundPixelClientMod.debugLines().forEach(line -> System.out.println("[F3] " + line));
            SoundPixelClientMod.tickSessions(channel);
            channel.method_19722();
        }
        ClientPlayNetworking.SENT.forEach(System.out::println);
        long played = channel.sources.stream().mapToLong(source -> source.playedBytes).sum();
        System.out.println("played " + played + " of " + pcm.length + " bytes");
    }
}
