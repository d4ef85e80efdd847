// Stand-in for Minecraft's EntityArgumentType (class_2186): a name, @a (all players) or @e (all entities).
package net.minecraft;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

public class class_2186 implements ArgumentType<String> {
    public static class_2186 method_9308() { return new class_2186(); }

    public static class_2186 method_9306() { return new class_2186(); }

    public static class_2186 method_9305() { return new class_2186(); }

    @Override
    public String parse(String word) { return word; }

    public static List<class_3222> method_9312(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        return find(context, name, class_3222.class, "No player was found");
    }

    public static class_3222 method_9315(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        // Returns the first match when several are found, whereas Minecraft throws for a
        // single-target argument with more than one.
        return method_9312(context, name).get(0);
    }

    public static List<class_1297> method_9317(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        return find(context, name, class_1297.class, "No entity was found");
    }

    private static <T> List<T> find(CommandContext<class_2168> context, String name, Class<T> type, String none)
            throws CommandSyntaxException {
        String selector = context.getArgument(name, String.class);
        List<T> found = new ArrayList<>();
        for (class_1297 entity : context.getSource().method_9211().method_30002().method_27909()) {
            // Only @e, @a and an exact name select anything; other selectors match nothing here.
            boolean selected = selector.equals("@e") || selector.equals("@a") && entity instanceof class_3222
                    || selector.equals(entity.method_5477().getString());
            if (selected && type.isInstance(entity)) found.add(type.cast(entity));
        }
        if (found.isEmpty()) throw new CommandSyntaxException(none);
        return found;
    }
}
