#version 150

in vec3 Position;
in vec2 UV0;
in ivec2 UV2;
in vec4 Color;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;

out vec2 texCoord0;
out vec2 backgroundCoord;
out vec4 vertexColor;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    texCoord0 = UV0;
    // The background UV arrives in UV2, scaled to 0..32767.
    backgroundCoord = vec2(UV2) / 32767.0;
    vertexColor = Color;
}
