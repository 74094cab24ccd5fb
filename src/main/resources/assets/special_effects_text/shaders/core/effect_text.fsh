#version 150

uniform sampler2D FontSampler;
uniform sampler2D BackgroundSampler;

in vec2 texCoord0;
in vec2 backgroundCoord;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    // The glyph's shape comes from the atlas's alpha, its colour from the background.
    float alpha = texture(FontSampler, texCoord0).a * vertexColor.a;
    if (alpha == 0.0) {
        discard;
    }
    fragColor = vec4(texture(BackgroundSampler, backgroundCoord).rgb, alpha);
}
