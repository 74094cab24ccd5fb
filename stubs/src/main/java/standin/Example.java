// The stand-in host's example, not part of the mod: starts the mod as the host does, draws each text
// given on the command line through the game's Font, and prints what the stand-in renderer received.
// --cloudyapi marks cloudyapi as loaded.
package standin;

import com.calneto.specialeffectstext.SpecialEffectsText;
import com.calneto.specialeffectstext.client.text.EffectTextClientModEvents;

import dev.ftb.mods.ftblibrary.ui.Theme;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntSupplier;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class Example {
    private static final int WRAP_WIDTH = 60;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int LIGHT = 0xF000F0;

    private Example() {
    }

    /**
     * The host's start: constructs the mod and posts RegisterShadersEvent to its client subscriber.
     */
    public static void start() throws ReflectiveOperationException {
        new SpecialEffectsText();
        post(EffectTextClientModEvents.class, new RegisterShadersEvent(Minecraft.m_91087_().m_91098_()));
    }

    private static void post(Class<?> subscriber, Object event) throws ReflectiveOperationException {
        Mod.EventBusSubscriber target = subscriber.getAnnotation(Mod.EventBusSubscriber.class);
        if (target.bus() != Mod.EventBusSubscriber.Bus.MOD || !List.of(target.value()).contains(Dist.CLIENT)) {
            return;
        }
        for (Method method : subscriber.getMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class) && method.getParameterTypes()[0].isInstance(event)) {
                method.invoke(null, event);
            }
        }
    }

    public static void main(String[] args) throws ReflectiveOperationException {
        List<String> texts = new ArrayList<>(List.of(args));
        // Forge's ModList has no setLoaded and reports a mod as loaded only when that mod is
        // actually present; here the flag is true exactly when --cloudyapi was given, and
        // List.remove also drops that flag so it is not drawn as one of the texts.
        ModList.get().setLoaded("cloudyapi", texts.remove("--cloudyapi"));
        start();
        Font font = Minecraft.m_91087_().f_91062_;
        Matrix4f matrix = new Matrix4f();
        for (String text : texts) {
            Component component = Component.m_237113_(text);
            System.out.println("== " + text);
            System.out.println("width: String " + font.m_92895_(text) + ", Component " + font.m_92852_(component)
                    + ", sequence " + font.m_92724_(component.m_7532_()));
            show("as a String", () -> font.m_272078_(text, 0, 0, WHITE, false, matrix, null,
                    Font.DisplayMode.NORMAL, 0, LIGHT, false));
            show("as a Component", () -> font.m_272077_(component, 0, 0, WHITE, false, matrix, null,
                    Font.DisplayMode.NORMAL, 0, LIGHT));
            List<FormattedCharSequence> lines = font.m_92923_(component, WRAP_WIDTH);
            for (int index = 0; index < lines.size(); index++) {
                FormattedCharSequence line = lines.get(index);
                int y = index * font.f_92714_;
                show("split line " + index + " \"" + string(line) + "\", width " + font.m_92724_(line),
                        () -> font.m_272191_(line, 0, y, WHITE, false, matrix, null, Font.DisplayMode.NORMAL, 0, LIGHT));
            }
            show("as a glowing-sign outline", () -> {
                font.m_168645_(component.m_7532_(), 0, 0, WHITE, 0xFF000000, matrix, null, LIGHT);
                return 0;
            });
            for (FormattedText line : new Theme().listFormattedStringToWidth(component, WRAP_WIDTH)) {
                System.out.println("FTB Theme line: \"" + line.getString() + "\"");
            }
        }
    }

    private static String string(FormattedCharSequence sequence) {
        StringBuilder builder = new StringBuilder();
        sequence.m_13731_((index, style, codePoint) -> {
            builder.appendCodePoint(codePoint);
            return true;
        });
        return builder.toString();
    }

    private static void show(String label, IntSupplier draw) {
        Canvas.DRAWN.clear();
        System.out.println(label + ": returned " + draw.getAsInt());
        for (Object drawn : Canvas.DRAWN) {
            if (drawn instanceof Canvas.Glyph glyph) {
                System.out.printf(Locale.ROOT, "  glyph '%s' #%08x %s%n", Character.toString(glyph.codePoint()),
                        glyph.color(), glyph.corners().stream().map(Example::point).collect(Collectors.joining(" ")));
            } else if (drawn instanceof Canvas.Quads quads) {
                System.out.println("  quads, shader " + quads.shader() + ", samplers " + quads.samplers());
                for (Canvas.Vertex vertex : quads.vertices()) {
                    System.out.printf(Locale.ROOT, "    %s uv (%.4f, %.4f) background (%.4f, %.4f) alpha %d%n",
                            point(vertex.position()), vertex.u(), vertex.v(), vertex.backgroundU(),
                            vertex.backgroundV(), vertex.alpha());
                }
            }
        }
    }

    private static String point(Vector3f point) {
        return String.format(Locale.ROOT, "(%.2f, %.2f)", point.x, point.y);
    }
}
