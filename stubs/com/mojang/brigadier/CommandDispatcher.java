// Stand-in for Brigadier's CommandDispatcher: registers command trees, parses, runs and completes input.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    public static final String UNKNOWN_COMMAND = "Unknown command";
    public static final String INCORRECT_ARGUMENT = "Incorrect argument for command";
    public static final String INCOMPLETE_COMMAND = "Unknown or incomplete command, see below for error";
    public static final String TRAILING_DATA = "Expected whitespace to end one argument, but found trailing data";

    private static final char SEPARATOR = ' ';

    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    // Returns the node now in the tree (the existing one when a same-named literal was merged into it).
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        // Brigadier's own register returns this freshly built node even when addChild merged it
        // into an existing literal, whereas this stub returns the node found in the tree.
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        return (LiteralCommandNode<S>) root.getChild(built.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        CommandContext<S> context = parse.getContext();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) {
                throw parse.getExceptions().values().iterator().next();
            }
            String message = context.getNodes().isEmpty() ? UNKNOWN_COMMAND : INCORRECT_ARGUMENT;
            throw new CommandSyntaxException(message, reader.getString(), reader.getCursor());
        }
        if (context.getCommand() == null) {
            String message = context.getNodes().isEmpty() ? UNKNOWN_COMMAND : INCOMPLETE_COMMAND;
            throw new CommandSyntaxException(message, reader.getString(), reader.getCursor());
        }
        // Only this context's command runs here, while Brigadier's execute also follows redirected
        // child contexts and forks.
        return context.getCommand().run(context);
    }

    public ParseResults<S> parse(String input, S source) {
        return parseNodes(root, new StringReader(input), source, new ArrayList<>(), new LinkedHashMap<>(), null);
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, S source,
                                       List<ParsedCommandNode<S>> nodes, Map<String, Object> arguments,
                                       Command<S> command) {
        String input = original.getString();
        int start = original.getCursor();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> candidates = new ArrayList<>();

        for (CommandNode<S> child : relevantChildren(node, original, source)) {
            StringReader reader = new StringReader(original);
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            try {
                if (child instanceof LiteralCommandNode<S> literal) {
                    reader.setCursor(start + literal.getLiteral().length());
                } else {
                    ArgumentCommandNode<S, ?> argument = (ArgumentCommandNode<S, ?>) child;
                    Object value = argument.getType().parse(reader);
                    if (reader.getCursor() == start) {
                        continue; // an argument must consume something
                    }
                    childArguments.put(argument.getName(), value);
                }
                if (reader.canRead() && reader.peek() != SEPARATOR) {
                    throw new CommandSyntaxException(TRAILING_DATA, input, reader.getCursor());
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            List<ParsedCommandNode<S>> childNodes = new ArrayList<>(nodes);
            childNodes.add(new ParsedCommandNode<>(child, start, reader.getCursor()));
            if (reader.canRead(2)) {
                reader.skip(); // the separator
                candidates.add(parseNodes(child, reader, source, childNodes, childArguments, child.getCommand()));
            } else {
                CommandContext<S> context = new CommandContext<>(source, input, childArguments, child.getCommand(), childNodes);
                candidates.add(new ParseResults<>(context, reader, new LinkedHashMap<>()));
            }
        }

        if (candidates.isEmpty()) {
            CommandContext<S> context = new CommandContext<>(source, input, arguments, command, nodes);
            return new ParseResults<>(context, new StringReader(original), errors);
        }
        // Prefer a parse that used all the input, then one without errors, else the first tried.
        ParseResults<S> best = candidates.get(0);
        for (ParseResults<S> candidate : candidates) {
            if (score(candidate) > score(best)) {
                best = candidate;
            }
        }
        return best;
    }

    private int score(ParseResults<S> result) {
        return (result.getReader().canRead() ? 0 : 2) + (result.getExceptions().isEmpty() ? 1 : 0);
    }

    // A usable literal equal to the next word wins outright; otherwise every usable argument child is tried.
    private List<CommandNode<S>> relevantChildren(CommandNode<S> node, StringReader reader, S source) {
        String input = reader.getString();
        int end = input.indexOf(SEPARATOR, reader.getCursor());
        String word = input.substring(reader.getCursor(), end < 0 ? input.length() : end);
        CommandNode<S> literal = node.getChild(word);
        // Brigadier returns a matching literal alone and then skips it if the source cannot use
        // it, so no argument is tried. Here an unusable literal falls back to the usable argument
        // children instead.
        if (literal instanceof LiteralCommandNode && literal.canUse(source)) {
            return List.of(literal);
        }
        List<CommandNode<S>> result = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof ArgumentCommandNode && child.canUse(source)) {
                result.add(child);
            }
        }
        return result;
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        return getCompletionSuggestions(parse, parse.getReader().getTotalLength());
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse, int cursor) {
        CommandContext<S> parsed = parse.getContext();
        String truncated = parse.getReader().getString().substring(0, cursor);

        // The parent is the last node that ends before the cursor; the partial word starts after it.
        CommandNode<S> parent = root;
        int start = 0;
        for (ParsedCommandNode<S> node : parsed.getNodes()) {
            if (node.getEnd() >= cursor) {
                start = node.getStart();
                break;
            }
            parent = node.getNode();
            start = node.getEnd() + 1;
        }
        start = Math.min(start, cursor);

        S source = parsed.getSource();
        CommandContext<S> context = new CommandContext<>(source, truncated, parsed.getArguments(),
                parsed.getCommand(), parsed.getNodes());
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            SuggestionsBuilder builder = new SuggestionsBuilder(truncated, start);
            if (child instanceof LiteralCommandNode<S> literal) {
                if (literal.getLiteral().toLowerCase(Locale.ROOT).startsWith(builder.getRemainingLowerCase())) {
                    builder.suggest(literal.getLiteral());
                }
                futures.add(builder.buildFuture());
            } else if (child instanceof ArgumentCommandNode<S, ?> argument && argument.getCustomSuggestions() != null) {
                SuggestionProvider<S> provider = argument.getCustomSuggestions();
                try {
                    futures.add(provider.getSuggestions(context, builder));
                } catch (CommandSyntaxException e) {
                    // a provider that cannot suggest just contributes nothing
                }
            }
        }
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture<?>[0]))
                .thenApply(ignored -> Suggestions.merge(futures.stream().map(CompletableFuture::join).toList()));
    }
}
