// Stand-in for FTB Library's Theme, not FTB Library's code: wraps text as the game's Font splits it.
package dev.ftb.mods.ftblibrary.ui;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.FormattedText;

public class Theme {

    public List<FormattedText> listFormattedStringToWidth(FormattedText text, int width) {
        return Minecraft.m_91087_().f_91062_.splitLines(text, width);
    }
}
