/*
 * Builds a generic form of labelled text boxes whose typed values an applier function checks and
 * turns into a config object. Each static factory lists its fields with their starting text, and
 * its applier reads the values in field order, returning an error message at the first problem or
 * null after handing the result to the caller's callback. Pressing Done runs the applier: null
 * returns to the parent screen, while a message stays on screen in red until the next attempt. The
 * join helpers write values in the same comma-separated formats the appliers parse, so an existing
 * entry can be shown, edited and saved again.
 */
package net.dorsarex.tdungeons.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import net.dorsarex.tdungeons.config.LootConfig;
import net.dorsarex.tdungeons.config.MobConfig;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraftforge.registries.ForgeRegistries;

public class EntryEditScreen extends Screen {
    /**
     * One form row: its label text, the text its box starts with, and the box's character limit.
     */
    private record Field(String label, String initial, int maxLength) {}

    private final Screen parent;
    private final List<Field> fields;
    /**
     * Receives the box texts in field order and returns an error message, or null once the input
     * was accepted and saved.
     */
    private final Function<List<String>, String> applier;
    private final List<EditBox> boxes = new ArrayList<>();
    /**
     * Message from the last failed Done; null while there is nothing to show.
     */
    private String error = null;

    private EntryEditScreen(Screen parent, String title, List<Field> fields,
                            Function<List<String>, String> applier) {
        super(Component.m_237113_(title));
        this.parent = parent;
        this.fields = fields;
        this.applier = applier;
    }

    public static EntryEditScreen forLoot(Screen parent, LootConfig.Entry entry, Consumer<LootConfig.Entry> onSave) {
        List<Field> fields = List.of(
                new Field("Item id", entry.item, 256),
                new Field("Weight", String.valueOf(entry.weight), 8),
                new Field("Min count", String.valueOf(entry.minCount), 8),
                new Field("Max count", String.valueOf(entry.maxCount), 8),
                new Field("NBT tags (key=number, comma-separated; \"2.0\" = double, \"2\" = byte)",
                        joinNbtTags(entry.nbtBytes), 1024));
        // Checks run in order and return at the first failure, so onSave only ever receives a
        // fully valid entry. Example: min 2 and max 2 pass, min 3 and max 2 fail.
        return new EntryEditScreen(parent, "Loot Entry", fields, values -> {
            String item = values.get(0).trim();
            ResourceLocation rl = ResourceLocation.m_135820_(item);
            if (rl == null || !ForgeRegistries.ITEMS.containsKey(rl)) return "Unknown item id: " + item;
            Integer weight = tryParseInt(values.get(1));
            Integer minCount = tryParseInt(values.get(2));
            Integer maxCount = tryParseInt(values.get(3));
            if (weight == null || minCount == null || maxCount == null) return "Weight and counts must be whole numbers.";
            if (weight < 1 || minCount < 1 || maxCount < minCount) return "Need weight >= 1, min count >= 1, max >= min.";
            Map<String, JsonElement> nbtTags = new LinkedHashMap<>();
            for (String part : splitList(values.get(4))) {
                // A split limit of 2 keeps any further '=' in the value, so "a=b=c" gives key a
                // and value "b=c", which then fails to parse.
                String[] halves = part.split("=", 2);
                String key = halves[0].trim();
                if (key.isEmpty() || halves.length < 2 || halves[1].isBlank()) {
                    return "Expected key=number in: " + part;
                }
                String raw = halves[1].trim();
                // A "." marks a double; otherwise the value is read as a whole number.
                if (raw.contains(".")) {
                    Double value = tryParseDouble(raw);
                    if (value == null) return "Bad NBT tag value in: " + part;
                    nbtTags.put(key, new JsonPrimitive(value));
                } else {
                    // Without a dot, text such as "1e5" or the out-of-range "3000000000" fails
                    // integer parsing and is reported as a bad value.
                    Integer value = tryParseInt(raw);
                    if (value == null) return "Bad NBT tag value in: " + part;
                    nbtTags.put(key, new JsonPrimitive(value));
                }
            }
            // The tag map is built fresh from the form, so tags deleted from the text are gone
            // from the saved entry rather than merged with the old ones.
            LootConfig.Entry result = new LootConfig.Entry(item, weight, minCount, maxCount);
            result.nbtBytes = nbtTags;
            onSave.accept(result);
            return null;
        });
    }

    public static EntryEditScreen forMob(Screen parent, MobConfig.Entry entry, Consumer<MobConfig.Entry> onSave) {
        List<Field> fields = List.of(
                new Field("Entity id", entry.entity, 256),
                new Field("Weight", String.valueOf(entry.weight), 8),
                new Field("Effects (id*amplifier, comma-separated)", joinEffects(entry.effects), 1024),
                new Field("Attributes (id=value, comma-separated)", joinAttributes(entry.attributes), 1024),
                new Field("Equipment (slot=item, comma-separated)", joinEquipment(entry.equipment), 1024),
                new Field("Entity tags (comma-separated)", String.join(", ", entry.tags), 1024));
        // Effects, attributes, equipment and tags are each read from their own box; a blank box
        // adds nothing because splitList drops blank parts.
        return new EntryEditScreen(parent, "Mob Entry", fields, values -> {
            String entity = values.get(0).trim();
            ResourceLocation rl = ResourceLocation.m_135820_(entity);
            if (rl == null || !ForgeRegistries.ENTITY_TYPES.containsKey(rl)) return "Unknown entity id: " + entity;
            Integer weight = tryParseInt(values.get(1));
            if (weight == null || weight < 1) return "Weight must be a whole number >= 1.";

            MobConfig.Entry result = new MobConfig.Entry();
            result.entity = entity;
            result.weight = weight;

            for (String part : splitList(values.get(2))) {
                String[] halves = part.split("\\*", 2);
                String id = halves[0].trim();
                ResourceLocation effectRl = ResourceLocation.m_135820_(id);
                if (effectRl == null || !ForgeRegistries.MOB_EFFECTS.containsKey(effectRl)) {
                    return "Unknown effect id: " + id;
                }
                // A missing amplifier defaults to 0: "minecraft:speed*2" gives 2, plain
                // "minecraft:speed" gives 0, and "minecraft:speed*-1" is rejected.
                Integer amplifier = halves.length > 1 ? tryParseInt(halves[1]) : Integer.valueOf(0);
                if (amplifier == null || amplifier < 0) return "Bad amplifier in: " + part;
                result.effects.add(new MobConfig.EffectSpec(id, amplifier));
            }

            for (String part : splitList(values.get(3))) {
                String[] halves = part.split("=", 2);
                String id = halves[0].trim();
                ResourceLocation attrRl = ResourceLocation.m_135820_(id);
                if (attrRl == null || !ForgeRegistries.ATTRIBUTES.containsKey(attrRl)) {
                    return "Unknown attribute id: " + id;
                }
                // Unlike effects, an attribute has no default value, so an id without "=value" is
                // rejected.
                Double value = halves.length > 1 ? tryParseDouble(halves[1]) : null;
                if (value == null) return "Bad value in: " + part;
                result.attributes.add(new MobConfig.AttributeSpec(id, value));
            }

            for (String part : splitList(values.get(4))) {
                String[] halves = part.split("=", 2);
                String slotName = halves[0].trim();
                try {
                    // Used only as a check: an unknown slot name makes this throw, and the typed
                    // name, not a looked-up slot, is what gets stored.
                    EquipmentSlot.m_20747_(slotName);
                } catch (IllegalArgumentException e) {
                    return "Unknown equipment slot: " + slotName + " (use mainhand/offhand/head/chest/legs/feet)";
                }
                String item = halves.length > 1 ? halves[1].trim() : "";
                ResourceLocation itemRl = ResourceLocation.m_135820_(item);
                if (itemRl == null || !ForgeRegistries.ITEMS.containsKey(itemRl)) {
                    return "Unknown item id: " + item;
                }
                // A slot listed twice keeps the item from its last mention.
                result.equipment.put(slotName, item);
            }

            for (String tag : splitList(values.get(5))) {
                // splitList has already trimmed the tag, so this only catches spaces inside it,
                // such as "boss mob".
                if (tag.contains(" ")) return "Entity tags cannot contain spaces: " + tag;
                result.tags.add(tag);
            }
            onSave.accept(result);
            return null;
        });
    }

    public static EntryEditScreen forPoolName(Screen parent, Function<String, String> onSave) {
        List<Field> fields = List.of(new Field("Pool name", "", 64));
        return new EntryEditScreen(parent, "New Mob Pool", fields, values -> {
            String name = values.get(0).trim();
            if (name.isEmpty() || name.contains(" ")) return "Pool name must be non-empty and contain no spaces.";
            // The caller's result is passed back unchanged, so the caller can refuse a name and
            // keep this form open showing its message.
            return onSave.apply(name);
        });
    }

    public static EntryEditScreen forAssignments(Screen parent, String initial,
                                                  Function<Map<String, String>, String> onSave) {
        List<Field> fields = List.of(
                new Field("Piece pools (piecePrefix=pool, comma-separated)", initial, 1024));
        return new EntryEditScreen(parent, "Piece Pool Assignments", fields, values -> {
            Map<String, String> assignments = new LinkedHashMap<>();
            // An empty box gives an empty map, which is still passed to onSave.
            for (String part : splitList(values.get(0))) {
                String[] halves = part.split("=", 2);
                if (halves.length != 2 || halves[0].isBlank() || halves[1].isBlank()) {
                    return "Expected piecePrefix=pool in: " + part;
                }
                // A repeated prefix overwrites the earlier pool but keeps its first position in
                // the map's order.
                assignments.put(halves[0].trim(), halves[1].trim());
            }
            return onSave.apply(assignments);
        });
    }

    /**
     * Drops blank pieces and trims the rest: "a, ,b," becomes [a, b], so stray or trailing commas
     * are harmless.
     */
    private static List<String> splitList(String value) {
        List<String> parts = new ArrayList<>();
        for (String part : value.split(",")) {
            if (!part.isBlank()) parts.add(part.trim());
        }
        return parts;
    }

    /**
     * Returns null instead of throwing for text that is not a whole number or lies outside int
     * range, such as "2.5" or "3000000000"; callers treat null as invalid input.
     */
    private static Integer tryParseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Decimal counterpart of tryParseInt, returning null rather than throwing on text that cannot
     * be parsed.
     */
    private static Double tryParseDouble(String value) {
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Writes id*amplifier pairs, the format the mob applier reads back, for example
     * "minecraft:speed*1, minecraft:regeneration*0".
     */
    private static String joinEffects(List<MobConfig.EffectSpec> effects) {
        StringBuilder sb = new StringBuilder();
        for (MobConfig.EffectSpec spec : effects) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(spec.id).append('*').append(spec.amplifier);
        }
        return sb.toString();
    }

    private static String joinAttributes(List<MobConfig.AttributeSpec> attributes) {
        StringBuilder sb = new StringBuilder();
        for (MobConfig.AttributeSpec spec : attributes) {
            if (sb.length() > 0) sb.append(", ");
            // The double prints with Java's default formatting, so a stored 20 shows as "20.0",
            // which parses back to the same value.
            sb.append(spec.id).append('=').append(spec.value);
        }
        return sb.toString();
    }

    private static String joinEquipment(Map<String, String> equipment) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : equipment.entrySet()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb.toString();
    }

    /**
     * getAsString keeps a double's dot (2.0 becomes "2.0") and leaves an integer without one, so
     * the loot applier reads each tag back as the same number type.
     */
    private static String joinNbtTags(Map<String, JsonElement> tags) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, JsonElement> entry : tags.entrySet()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(entry.getKey()).append('=').append(entry.getValue().getAsString());
        }
        return sb.toString();
    }

    @Override
    protected void m_7856_() {
        // Clearing keeps boxes index-aligned with fields if this runs again, such as on a resize;
        // the text typed so far is then kept instead of each field's initial value.
        List<String> typed = new ArrayList<>();
        for (EditBox box : boxes) typed.add(box.m_94155_());
        boxes.clear();
        // Rows start at y 46 and step by 34, the same spacing render uses to draw each label 11
        // pixels above its box; changing one without the other misaligns the labels.
        int y = 46;
        for (Field field : fields) {
            EditBox box = new EditBox(this.f_96547_, this.f_96543_ / 2 - 150, y, 300, 18, Component.m_237113_(field.label()));
            box.m_94199_(field.maxLength());
            // typed.get(boxes.size()) picks the text of the same row, because boxes was just
            // cleared and grows by one per field.
            box.m_94144_(typed.isEmpty() ? field.initial() : typed.get(boxes.size()));
            this.m_142416_(box);
            boxes.add(box);
            y += 34;
        }
        // The buttons sit 12 pixels below where a further row would start; with six fields the
        // loop ends at y 250, so they go at 262.
        this.m_142416_(Button.m_253074_(Component.m_237113_("Done"), b -> done())
                .m_252987_(this.f_96543_ / 2 - 105, y + 12, 100, 20).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), b -> m_7379_())
                .m_252987_(this.f_96543_ / 2 + 5, y + 12, 100, 20).m_253136_());
    }

    private void done() {
        List<String> values = new ArrayList<>();
        for (EditBox box : boxes) values.add(box.m_94155_());
        // The message is kept for render; on success the screen returns to its parent, otherwise
        // the typed text stays in the boxes for correction.
        error = applier.apply(values);
        if (error == null) m_7379_();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Drawing order matters: background first, then the widgets through super, then the text
        // on top of them.
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 12, 0xFFFFFF);
        int y = 46;
        for (Field field : fields) {
            graphics.m_280488_(this.f_96547_, field.label(), this.f_96543_ / 2 - 150, y - 11, 0xAAAAAA);
            y += 34;
        }
        if (error != null) {
            // Drawn centred, 46 pixels above the bottom edge, in red.
            graphics.m_280137_(this.f_96547_, error, this.f_96543_ / 2, this.f_96544_ - 46, 0xFF5555);
        }
    }

    @Override
    public void m_7379_() {
        // Shows the parent screen again, so both Cancel and a successful Done lead back to where
        // the form was opened.
        Minecraft.m_91087_().m_91152_(parent);
    }
}
