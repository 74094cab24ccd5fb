// Stand-in for Minecraft's ClientLevel, not the game's code: the mod only compares levels by reference.
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
