// Stand-in for Minecraft's ShaderInstance, not the game's code: reads the shader's JSON and the two
// programs that it names, and keeps the textures set on the samplers that the JSON declares.
package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance {
    private final ResourceLocation name;
    private final Map<String, Object> samplers = new LinkedHashMap<>();

    public ShaderInstance(ResourceProvider provider, ResourceLocation name, VertexFormat format) throws IOException {
        this.name = name;
        try {
            JsonObject json = JsonParser.parseString(read(provider, name, ".json")).getAsJsonObject();
            // The two programs are only read here, not compiled or linked as in the game, and the
            // vertex format and the JSON's uniforms are ignored.
            read(provider, ResourceLocation.m_135820_(json.get("vertex").getAsString()), ".vsh");
            read(provider, ResourceLocation.m_135820_(json.get("fragment").getAsString()), ".fsh");
            for (JsonElement sampler : json.getAsJsonArray("samplers")) {
                samplers.put(sampler.getAsJsonObject().get("name").getAsString(), null);
            }
        } catch (RuntimeException exception) {
            throw new IOException("Invalid shader " + name, exception);
        }
    }

    private static String read(ResourceProvider provider, ResourceLocation program, String extension) throws IOException {
        ResourceLocation location = new ResourceLocation(program.namespace(), "shaders/core/" + program.path() + extension);
        Resource resource = provider.m_213713_(location).orElseThrow(() -> new FileNotFoundException(location.toString()));
        try (InputStream input = resource.m_215507_()) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * setSampler: only samplers that the JSON declares are bound when drawing.
     */
    public void m_173350_(String sampler, Object texture) {
        if (samplers.containsKey(sampler)) {
            samplers.put(sampler, texture);
        }
    }

    public String getName() {
        return name.toString();
    }

    public Map<String, Object> samplers() {
        return new LinkedHashMap<>(samplers);
    }
}
