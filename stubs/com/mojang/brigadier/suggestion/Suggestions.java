// Stand-in for Brigadier's Suggestions: an ordered list of completions.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private final List<Suggestion> list;

    public Suggestions(List<Suggestion> list) {
        this.list = List.copyOf(list);
    }

    public List<Suggestion> getList() {
        return list;
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(new Suggestions(List.of()));
    }

    // Concatenates in order, dropping suggestions whose text was already seen.
    public static Suggestions merge(Collection<Suggestions> all) {
        // Keeps input order and drops repeats by text alone; Brigadier's merge drops repeated
        // whole suggestions and sorts ignoring case.
        Set<String> seen = new LinkedHashSet<>();
        List<Suggestion> merged = new ArrayList<>();
        for (Suggestions suggestions : all) {
            for (Suggestion suggestion : suggestions.getList()) {
                if (seen.add(suggestion.getText())) {
                    merged.add(suggestion);
                }
            }
        }
        return new Suggestions(merged);
    }

    @Override
    public String toString() {
        return "Suggestions" + list;
    }
}
