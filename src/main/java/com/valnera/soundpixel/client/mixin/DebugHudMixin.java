/*
 * Appends the lines from debugLines, one per live session, to the list that method_1835 of the
 * game's class_340 returns, just before it returns; addAll changes that list in place, so it has
 * to be mutable.
 */
package com.valnera.soundpixel.client.mixin;

import com.valnera.soundpixel.client.SoundPixelClientMod;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.class_340")
public abstract class DebugHudMixin {
    @Inject(method = "method_1835", at = @At("RETURN"))
    private void soundpixel$addDebugLines(CallbackInfoReturnable<List<String>> cir) {
        cir.getReturnValue().addAll(SoundPixelClientMod.debugLines());
    }
}
