/*
 * Runs tickSessions each time method_20185 of the game's class_1140 finishes, passing the
 * class_4235 that class keeps in field_18949, which @Shadow exposes here.
 */
package com.valnera.soundpixel.client.mixin;

import com.valnera.soundpixel.client.SoundPixelClientMod;

import net.minecraft.class_4235;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.class_1140")
public abstract class SoundSystemMixin {
    @Shadow
    @Final
    private class_4235 field_18949;

    /**
     * TAIL puts the call before the method's final return, after the game's own work in it.
     */
    @Inject(method = "method_20185", at = @At("TAIL"))
    private void soundpixel$tickSessions(CallbackInfo ci) {
        SoundPixelClientMod.tickSessions(this.field_18949);
    }
}
