package com.valnera.soundpixel.client.playback;

import com.valnera.soundpixel.client.SoundPixelClientMod;
import com.valnera.soundpixel.client.net.HandshakeSender;
import com.valnera.soundpixel.client.net.PacketCodec;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4224;
import net.minecraft.class_4225;
import net.minecraft.class_4235;

@Environment(EnvType.CLIENT)
public final class PlaybackSession {
    /**
     * Seconds of audio buffered before the first source request. At 44100 Hz stereo 16-bit this is
     * 220500 bytes.
     */
    private static final float MIN_PREBUFFER_SECONDS = 1.25F;

    private final UUID sessionId;
    private final String soundName;
    private final float volume;
    private final long totalBytesExpected;
    private final long durationMs;
    private final int sampleRate;
    private final int channels;
    private final int bitsPerSample;
    private final long minPrebufferBytes;
    private final PcmAudioStream audioStream;
    private final long createdAtMs;

    /**
     * Future de la fuente OpenAL pedida actualmente; se limpia al adoptarla o al
     * descartar la peticion.
     */
    private volatile CompletableFuture<class_4235.class_4236> sourceFuture;
    /**
     * Fuente activa ligada a esta sesion.
     */
    private volatile class_4235.class_4236 sourceManager;
    /**
     * Indica que ya hay una fuente pedida o activa; se reinicia al descartarla.
     */
    private volatile boolean sourceRequested;
    /**
     * Esta bandera representa el "fin definitivo" de la sesion desde el punto de vista
     * del lifecycle.
     */
    private volatile boolean stopped;

    private long playbackStartedAtMs = -1L;
    private long receivedBytes;
    private int lastSeq = -1;

    public PlaybackSession(PacketCodec.StartPacket packet) {
        this.createdAtMs = System.currentTimeMillis();
        this.sessionId = packet.sessionId();
        this.soundName = packet.soundName();
        this.volume = packet.volume();
        this.sampleRate = packet.sampleRate();
        this.channels = packet.channels();
        this.bitsPerSample = packet.bitsPerSample();
        // Samples times frame size. Widths under 8 bits count as one byte. A non-positive sample
        // count leaves this at zero or below, so completion then only comes from markComplete.
        this.totalBytesExpected = packet.totalSamples() * Math.max(1L, this.channels) * Math.max(1L, this.bitsPerSample / 8L);
        this.durationMs = packet.durationMs();
        // Floored at 32768 bytes. 8000 Hz mono 8-bit gives 10000, so the floor applies.
        this.minPrebufferBytes = Math.max(32_768L, Math.round(this.sampleRate * Math.max(1, this.channels) * Math.max(1.0F, this.bitsPerSample / 8.0F) * MIN_PREBUFFER_SECONDS));
        this.audioStream = new PcmAudioStream(this.sampleRate, this.channels, this.bitsPerSample);
    }

    public UUID getSessionId() {
        return this.sessionId;
    }

    public String getSoundName() {
        return this.soundName;
    }

    public void enqueueChunk(int seq, byte[] pcmBytes) {
        // Drops duplicate or older chunks and anything after stop. A gap in seq is accepted.
        if (this.stopped || seq <= this.lastSeq) {
            return;
        }

        this.lastSeq = seq;
        this.receivedBytes += pcmBytes.length;
        this.audioStream.append(pcmBytes);

        // Acks go out for chunks 0, 16, 32 and so on, not for every chunk.
        if (seq == 0 || seq % 16 == 0) {
            HandshakeSender.sendAck(this.sessionId, seq);
        }

        if (this.totalBytesExpected > 0 && this.receivedBytes >= this.totalBytesExpected) {
            this.audioStream.markComplete();
        }
    }

    /**
     * Loop principal de la sesion en el cliente.
     *
     * Responsabilidades:
     * - decidir cuando pedir la fuente OpenAL
     * - recuperar si AL la detuvo
     * - cerrar la sesion solo cuando el stream terminó y ya se drenó
     */
    public void tick(class_4235 channel) {
        if (this.stopped) {
            return;
        }

        if (!this.sourceRequested && this.shouldRequestSource()) {
            this.requestSource(channel);
        }

        if (this.sourceManager != null && this.sourceManager.method_19732()) {
            this.recoverStoppedSource();
            // Returning here keeps the session open this tick. sourceRequested is now cleared, so
            // a later tick can request a fresh source.
            return;
        }

        if (this.audioStream.isCompleted() && this.audioStream.isDrained()) {
            this.stopImmediate();
            return;
        }

        // Fallback after 3 s for streams that never reach the prebuffer size and are not yet
        // marked complete.
        if (!this.sourceRequested && System.currentTimeMillis() - this.createdAtMs > 3_000L && this.audioStream.getBufferedBytes() > 0L) {
            this.requestSource(channel);
        }
    }

    public void markComplete() {
        this.audioStream.markComplete();
    }

    /**
     * Apaga la sesion de forma definitiva. Una vez llamado:
     * - el stream interno se cierra
     * - la fuente OpenAL se descarta
     * - futuros paquetes de esta sesion se ignoran
     */
    public void stopImmediate() {
        if (this.stopped) {
            return;
        }

        // Set before closing, so late async callbacks see the session as dead and discard their
        // source.
        this.stopped = true;
        this.audioStream.close();

        this.discardSource(true);
    }

    public boolean isStopped() {
        return this.stopped;
    }

    public String describeDebugLine() {
        return String.format(
            Locale.ROOT,
            "%s | %d ms buffer | seq %d%s%s",
            this.soundName,
            this.getBufferedMs(),
            this.lastSeq,
            this.audioStream.isStarving() ? " | esperando chunks" : "",
            this.sourceRequested && this.sourceManager == null ? " | rebuffering" : ""
        );
    }

    private boolean shouldRequestSource() {
        long bufferedBytes = this.audioStream.getBufferedBytes();
        return bufferedBytes >= this.minPrebufferBytes || (this.audioStream.isCompleted() && bufferedBytes > 0L);
    }

    private int getBufferedMs() {
        // Uses integer bytes per sample, unlike the prebuffer calculation. 176400 buffered bytes
        // at 44100 Hz stereo 16-bit read as 1000 ms.
        long bytesPerSecond = (long) this.sampleRate * Math.max(1, this.channels) * Math.max(1, this.bitsPerSample / 8);
        if (bytesPerSecond <= 0) {
            return 0;
        }

        return (int) Math.min(Integer.MAX_VALUE, (this.audioStream.getBufferedBytes() * 1_000L) / bytesPerSecond);
    }

    /**
     * Pide una fuente AL del tipo "streaming". La respuesta llega de forma asincrona,
     * por eso guardamos el future para reconocer respuestas antiguas.
     */
    private void requestSource(class_4235 channel) {
        this.sourceRequested = true;
        // Stored before the callbacks are attached. A future that is already complete runs them
        // right away, and the identity check must then match.
        final CompletableFuture<class_4235.class_4236> requestedFuture = channel.method_19723(class_4225.class_4105.field_18353);
        this.sourceFuture = requestedFuture;
        requestedFuture.thenAccept(manager -> this.handleSourceReady(requestedFuture, manager)).exceptionally(throwable -> {
            // Only the current request is reset, so a stale failure cannot clear a newer request.
            if (this.sourceFuture == requestedFuture) {
                this.resetSourceRequest();
            }
            SoundPixelClientMod.LOGGER.warn("No se pudo crear la fuente OpenAL para {}", this.soundName, throwable);
            // Any failure, including one thrown while adopting the source, ends the session for
            // good.
            this.stopImmediate();
            return null;
        });
    }

    /**
     * Si la fuente quedó detenida, liberamos esa fuente y, más adelante, pediremos
     * una nueva si seguimos vivos.
     */
    private void recoverStoppedSource() {
        if (this.audioStream.isCompleted() && this.audioStream.isDrained()) {
            this.stopImmediate();
            return;
        }

        this.discardSource(false);
    }

    /**
     * Cuando el future de OpenAL responde, solo acá adoptamos la fuente y mandamos su
     * atachado al AudioStream. Si la sesion ya murió o llegó una respuesta antigua,
     * descartamos la fuente recién creada.
     */
    private void handleSourceReady(CompletableFuture<class_4235.class_4236> requestedFuture, class_4235.class_4236 manager) {
        if (manager == null) {
            if (this.sourceFuture == requestedFuture) {
                // Clearing the request lets tick ask for another source.
                this.resetSourceRequest();
            }
            return;
        }

        if (this.stopped || this.sourceFuture != requestedFuture) {
            if (!manager.method_19732()) {
                manager.method_19735(class_4224::method_19655);
            }
            return;
        }

        // Cleared before adoption so any later response compares as stale.
        this.sourceFuture = null;
        this.sourceManager = manager;
        this.playbackStartedAtMs = System.currentTimeMillis();

        manager.method_19735(source -> {
            source.method_19649(true);
            source.method_19657();
            source.method_19647(Math.max(0.0F, this.volume));
            source.method_19639(1.0F);
            source.method_19645(false);
            source.method_19643(this.audioStream);
            source.method_19650();
        });
        // A stop that ran after the check above found no source to release, so it is released here.
        if (this.stopped) {
            this.discardSource(true);
        }
    }

    private void discardSource(boolean stopPlayback) {
        class_4235.class_4236 manager = this.sourceManager;
        // Nulled before release so tick stops treating this source as active.
        this.sourceManager = null;
        this.resetSourceRequest();

        // Recovery passes false because that source has already stopped.
        if (stopPlayback && manager != null && !manager.method_19732()) {
            manager.method_19735(class_4224::method_19655);
        }
    }

    private void resetSourceRequest() {
        this.sourceFuture = null;
        this.sourceRequested = false;
        this.playbackStartedAtMs = -1L;
    }
}
