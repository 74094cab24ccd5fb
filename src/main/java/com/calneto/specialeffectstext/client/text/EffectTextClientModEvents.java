/*
 * Registers the mod's custom text shader when client shaders load. The handler runs on the mod
 * event bus on the client only. It builds a ShaderInstance for special_effects_text:effect_text
 * and passes it to EffectTextRenderer through the registration callback.
 */
package com.calneto.specialeffectstext.client.text;

import com.calneto.specialeffectstext.SpecialEffectsText;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = SpecialEffectsText.MOD_ID, bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class EffectTextClientModEvents {

    private EffectTextClientModEvents() {
    }

    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) throws IOException {
        // When a mod with id cloudyapi is loaded, the method returns before registering, so this
        // handler never gives EffectTextRenderer a shader.
        if (ModList.get().isLoaded("cloudyapi")) {
            return;
        }
        // The ShaderInstance constructor reads the shader definition from the resource provider
        // and can throw IOException, which propagates out of the handler.
        event.registerShader(
                new ShaderInstance(
                        event.getResourceProvider(),
                        new ResourceLocation(SpecialEffectsText.MOD_ID, "effect_text"),
                        DefaultVertexFormat.f_85821_
                ),
                EffectTextRenderer::setTexturedGlyphShader
        );
    }
}
