// Stand-in for Brigadier's CommandDispatcher: runs a typed line through the registered nodes, a word a node.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final ArgumentBuilder<S> root = new ArgumentBuilder<>("", null);

    public void register(ArgumentBuilder<S> command) { root.then(command); }

    public int execute(String line, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        ArgumentBuilder<S> node = walk(line, source, arguments);
        if (node.command == null) throw new CommandSyntaxException("Unknown or incomplete command");
        return node.command.run(new CommandContext<>(source, arguments));
    }

    /** The completions for the word after {@code typed}. */
    public List<String> complete(String typed, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        List<String> completions = new ArrayList<>();
        for (ArgumentBuilder<S> child : walk(typed, source, arguments).children) {
            if (!child.requirement.test(source)) continue;
            if (child.type == null) completions.add(child.name);
            else if (child.suggestions != null) completions.addAll(child.suggestions
                    .getSuggestions(new CommandContext<>(source, arguments), new SuggestionsBuilder()).join());
        }
        return completions;
    }

    private ArgumentBuilder<S> walk(String line, S source, Map<String, Object> arguments) throws CommandSyntaxException {
        ArgumentBuilder<S> node = root;
        words:
        for (String word : line.isBlank() ? new String[0] : line.trim().split(" +")) {
            for (ArgumentBuilder<S> child : node.children) {
                // Words are split on spaces, and the first child in registration order that passes
                // its requirement takes each word, with an argument node accepting any word.
                // Brigadier instead reads with a StringReader and prefers a matching literal over
                // arguments.
                if (!child.requirement.test(source) || child.type == null && !child.name.equals(word)) continue;
                if (child.type != null) arguments.put(child.name, child.type.parse(word));
                node = child;
                continue words;
            }
            throw new CommandSyntaxException("Unknown or incomplete command");
        }
        return node;
    }
}
