/*
 * Lets a player in a world edit the server's loot and mob config, held as objects that travel to
 * and from the server as JSON. While no data has arrived, m_7856_ sends a single C2SRequestConfig
 * and shows only a Cancel button. When the reply reaches acceptData, it sets loaded and calls
 * m_232761_ so the full editor is laid out. The loot tab edits loot.entries and the roll bounds;
 * the mobs tab edits the pool at poolIndex, the pool list and the piece-to-pool map.
 * EntryEditScreen callbacks write into the shared loot and mobs objects, and Save & Close
 * serializes both into C2SSaveConfig.
 */
package net.dorsarex.tdungeons.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.util.Map;

import net.dorsarex.tdungeons.config.LootConfig;
import net.dorsarex.tdungeons.config.MobConfig;
import net.dorsarex.tdungeons.network.TDungeonsNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The in-game config GUI. It requests the loot and mob config from the server as JSON, lets
 * operators edit chest loot entries, roll counts, mob pools and piece-to-pool assignments, and
 * sends the edited config back on save.
 */
public class TDungeonsConfigScreen extends Screen {
    /**
     * Pretty printing only shapes the JSON sent on save; parsing accepts any layout.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private enum Tab {
        LOOT, MOBS
    }

    private final Screen parent;
    private Tab tab = Tab.LOOT;
    /**
     * Set only by acceptData once both configs have parsed; Reload clears it again.
     */
    private boolean loaded = false;
    /**
     * Guards the request so it is sent once, not every time m_7856_ runs while the reply is still
     * pending.
     */
    private boolean requested = false;

    /**
     * Starts as an empty default so tab and render code always has an object; acceptData replaces
     * it whole rather than merging.
     */
    private LootConfig loot = new LootConfig();
    private MobConfig mobs = new MobConfig();
    /**
     * Can fall out of range after pools are added or removed; currentPool wraps it before any use.
     */
    private int poolIndex = 0;

    private EntryList list;
    private EditBox minRollsBox, maxRollsBox;
    private Button lootTabButton, mobsTabButton, editButton, deleteButton;

    public TDungeonsConfigScreen(Screen parent) {
        super(Component.m_237113_("T:Dungeons Config"));
        this.parent = parent;
    }

    /**
     * A non-null m_91403_ result counts as being in a world; without one no request is sent and
     * only a Done button is shown.
     */
    private boolean inWorld() {
        return Minecraft.m_91087_().m_91403_() != null;
    }

    /** Loads the given loot and mob JSON into the screen. */
    public void acceptData(String lootJson, String mobsJson) {
        // Tolerate malformed JSON without crashing the screen: keep the last good copy.
        try {
            // Both documents are parsed before either field is assigned, so a syntax error in the
            // mob JSON also leaves the loot untouched.
            LootConfig newLoot = GSON.fromJson(lootJson, LootConfig.class);
            MobConfig newMobs = GSON.fromJson(mobsJson, MobConfig.class);
            // Gson yields null for empty input, so this check keeps the old copies unless both
            // configs parsed.
            if (newLoot != null && newMobs != null) {
                this.loot = newLoot;
                this.mobs = newMobs;
                this.loaded = true;
                // Re-runs the layout now that loaded is true, replacing the Cancel-only screen
                // with the editor.
                m_232761_();
            }
        } catch (JsonSyntaxException ignored) {
            // Leave the config untouched.
        }
    }

    @Override
    protected void m_7856_() {
        if (!inWorld()) {
            m_142416_(Button.m_253074_(Component.m_237113_("Done"), button -> m_7379_())
                    .m_252987_(f_96543_ / 2 - 50, f_96544_ - 30, 100, 20).m_253136_());
            return;
        }
        if (!loaded) {
            if (!requested) {
                requested = true;
                TDungeonsNetwork.CHANNEL.sendToServer(new TDungeonsNetwork.C2SRequestConfig());
            }
            m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), button -> m_7379_())
                    .m_252987_(f_96543_ / 2 - 50, f_96544_ - 30, 100, 20).m_253136_());
            return;
        }

        // Tabs.
        lootTabButton = m_142416_(Button.m_253074_(Component.m_237113_("Chest Loot"),
                button -> switchTab(Tab.LOOT)).m_252987_(f_96543_ / 2 - 105, 24, 100, 20).m_253136_());
        mobsTabButton = m_142416_(Button.m_253074_(Component.m_237113_("Mobs"),
                button -> switchTab(Tab.MOBS)).m_252987_(f_96543_ / 2 + 5, 24, 100, 20).m_253136_());
        // The button of the tab already showing gets f_93623_ false and the other gets true, so
        // only the other tab can be picked.
        lootTabButton.f_93623_ = tab != Tab.LOOT;
        mobsTabButton.f_93623_ = tab != Tab.MOBS;

        // Entry list.
        int listBottom = f_96544_ - 84;
        // The list spans y 50 to listBottom; for a screen 240 high that is 50 to 156, 106 px, or
        // about seven 14 px rows.
        list = new EntryList(Minecraft.m_91087_(), f_96543_, listBottom - 50, 50, listBottom);
        refreshList();
        m_142416_(list);

        // Tab-specific header widgets.
        if (tab == Tab.LOOT) {
            // The boxes show the stored values, but typed text only reaches loot through
            // applyRollBoxes (tab switch, editor open, save); Reload discards it.
            minRollsBox = new EditBox(f_96547_, f_96543_ / 2 - 100, f_96544_ - 78, 60, 18, Component.m_237113_("min rolls"));
            minRollsBox.m_94144_(String.valueOf(loot.minRolls));
            m_142416_(minRollsBox);
            maxRollsBox = new EditBox(f_96547_, f_96543_ / 2 + 40, f_96544_ - 78, 60, 18, Component.m_237113_("max rolls"));
            maxRollsBox.m_94144_(String.valueOf(loot.maxRolls));
            m_142416_(maxRollsBox);
        } else {
            // Nulled so applyRollBoxes skips them on the mobs tab instead of reading widgets left
            // from an earlier layout.
            minRollsBox = null;
            maxRollsBox = null;
            int py = f_96544_ - 78;
            m_142416_(Button.m_253074_(Component.m_237113_("Pool: " + currentPool().name), button -> {
                // Cycles to the next pool, e.g. index 2 of 3 goes to 0; Math.max keeps the modulus
                // above zero.
                poolIndex = (poolIndex + 1) % Math.max(mobs.pools.size(), 1);
                m_232761_();
            }).m_252987_(f_96543_ / 2 - 155, py, 120, 18).m_253136_());
            m_142416_(Button.m_253074_(Component.m_237113_("New Pool"),
                    button -> Minecraft.m_91087_().m_91152_(EntryEditScreen.forPoolName(this, name -> {
                        // The callback returns an error message to show, or null to accept;
                        // duplicate pool names are refused.
                        if (mobs.pool(name) != null) return "A pool named '" + name + "' already exists.";
                        mobs.pools.add(new MobConfig.Pool(name));
                        // Selects the new pool so the list shows its empty entries when the screen
                        // comes back.
                        poolIndex = mobs.pools.size() - 1;
                        return null;
                    }))).m_252987_(f_96543_ / 2 - 30, py, 60, 18).m_253136_());
            m_142416_(Button.m_253074_(Component.m_237113_("Del Pool"),
                    button -> deleteCurrentPool()).m_252987_(f_96543_ / 2 + 35, py, 60, 18).m_253136_());
            m_142416_(Button.m_253074_(Component.m_237113_("Assign..."),
                    button -> Minecraft.m_91087_().m_91152_(EntryEditScreen.forAssignments(this, joinAssignments(), assignments -> {
                        // Every name is checked before the map is cleared, so a rejected
                        // assignment leaves the existing map intact.
                        for (String poolName : assignments.values())
                            if (mobs.pool(poolName) == null) return "Unknown pool: " + poolName;
                        mobs.piecePools.clear();
                        mobs.piecePools.putAll(assignments);
                        return null;
                    }))).m_252987_(f_96543_ / 2 + 100, py, 60, 18).m_253136_());
        }

        // Entry action buttons.
        int y = f_96544_ - 52;
        m_142416_(Button.m_253074_(Component.m_237113_("Add"), button -> openEditor(-1))
                .m_252987_(f_96543_ / 2 - 155, y, 70, 20).m_253136_());
        editButton = m_142416_(Button.m_253074_(Component.m_237113_("Edit"), button -> editSelected())
                .m_252987_(f_96543_ / 2 - 80, y, 70, 20).m_253136_());
        deleteButton = m_142416_(Button.m_253074_(Component.m_237113_("Delete"), button -> deleteSelected())
                .m_252987_(f_96543_ / 2 - 5, y, 70, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Reload"), button -> {
            // Clearing both flags makes the next layout send a fresh request; unsaved edits are
            // replaced when the reply arrives.
            loaded = false;
            requested = false;
            m_232761_();
        }).m_252987_(f_96543_ / 2 + 70, y, 85, 20).m_253136_());

        // Bottom bar.
        int y2 = f_96544_ - 28;
        m_142416_(Button.m_253074_(Component.m_237113_("Save & Close"), button -> saveAndClose())
                .m_252987_(f_96543_ / 2 - 105, y2, 100, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), button -> m_7379_())
                .m_252987_(f_96543_ / 2 + 5, y2, 100, 20).m_253136_());
    }

    // --- Tabs ------------------------------------------------------------------------------------

    private void switchTab(Tab newTab) {
        // Stores typed roll values before the layout is rebuilt and the boxes are replaced.
        applyRollBoxes();
        tab = newTab;
        m_232761_();
    }

    private MobConfig.Pool currentPool() {
        // The pool list is never empty when read: a DEFAULT_POOL is added if needed, and that
        // change is saved with the rest.
        if (mobs.pools.isEmpty()) mobs.pools.add(new MobConfig.Pool(MobConfig.DEFAULT_POOL));
        // floorMod keeps the index in range for negatives too: with 3 pools, 5 becomes 2 and -1
        // becomes 2.
        poolIndex = Math.floorMod(poolIndex, mobs.pools.size());
        return mobs.pools.get(poolIndex);
    }

    private void deleteCurrentPool() {
        MobConfig.Pool pool = currentPool();
        if (MobConfig.DEFAULT_POOL.equals(pool.name)) return; // the fallback pool can't be removed
        mobs.pools.remove(pool);
        // Drops every piece assignment pointing at the removed pool so the map names only pools
        // that still exist.
        mobs.piecePools.values().removeIf(pool.name::equals);
        poolIndex = 0;
        m_232761_();
    }

    /** "piece=pool" pairs, comma-separated, for the assignments dialog. */
    private String joinAssignments() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : mobs.piecePools.entrySet()) {
            // The separator goes before every pair but the first, giving e.g. "a=x, b=y".
            if (sb.length() > 0) sb.append(", ");
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb.toString();
    }

    // --- Entry list ------------------------------------------------------------------------------

    private void refreshList() {
        // Rows are rebuilt in model order, so a row's list position equals its entry's index,
        // which selectedIndex and deleteSelected depend on.
        list.clear();
        if (tab == Tab.LOOT) {
            for (LootConfig.Entry e : loot.entries) {
                list.add(new Row(String.format("%s   w=%d   %d-%d   %d nbt tag(s)", e.item, e.weight,
                        e.minCount, e.maxCount, e.nbtBytes.size())));
            }
        } else {
            for (MobConfig.Entry e : currentPool().entries) {
                list.add(new Row(String.format("%s   w=%d   %d effect(s), %d attr(s), %d equip, %d tag(s)",
                        e.entity, e.weight, e.effects.size(), e.attributes.size(), e.equipment.size(), e.tags.size())));
            }
        }
    }

    private int selectedIndex() {
        Row selected = list == null ? null : list.m_93511_();
        // Returns -1 when there is no list yet or nothing is selected; callers use that as the "no
        // entry" case.
        return selected == null ? -1 : list.m_6702_().indexOf(selected);
    }

    private void editSelected() {
        int index = selectedIndex();
        if (index >= 0) openEditor(index);
    }

    private void deleteSelected() {
        int index = selectedIndex();
        if (index < 0) return;
        if (tab == Tab.LOOT) loot.entries.remove(index);
        else currentPool().entries.remove(index);
        // Clears the selection so the removed row does not stay selected after the rows are
        // rebuilt.
        list.m_6987_(null);
        refreshList();
    }

    private void openEditor(int index) {
        // Keeps typed roll values before this screen is swapped for the editor.
        applyRollBoxes();
        if (tab == Tab.LOOT) {
            // Index -1 means a new entry; an existing entry is passed as the live object from the
            // list.
            LootConfig.Entry entry = index >= 0 ? loot.entries.get(index) : new LootConfig.Entry();
            Minecraft.m_91087_().m_91152_(EntryEditScreen.forLoot(this, entry, saved -> {
                // The captured index decides the write: append for a new entry, replace in place
                // for an existing one.
                if (index < 0) loot.entries.add(saved);
                else loot.entries.set(index, saved);
            }));
        } else {
            // The pool is captured now, so the callback writes into it even if poolIndex changes
            // before it runs.
            MobConfig.Pool pool = currentPool();
            MobConfig.Entry entry = index >= 0 ? pool.entries.get(index) : new MobConfig.Entry();
            Minecraft.m_91087_().m_91152_(EntryEditScreen.forMob(this, entry, saved -> {
                if (index < 0) pool.entries.add(saved);
                else pool.entries.set(index, saved);
            }));
        }
    }

    private void applyRollBoxes() {
        // Unparseable text keeps the previous value instead of resetting it.
        if (minRollsBox != null) loot.minRolls = parseIntOr(minRollsBox.m_94155_(), loot.minRolls);
        if (maxRollsBox != null) loot.maxRolls = parseIntOr(maxRollsBox.m_94155_(), loot.maxRolls);
        // Clamps the bounds: min -3 with max 2 gives 0 and 2; min 5 with max 2 gives 5 and 5.
        loot.minRolls = Math.max(loot.minRolls, 0);
        loot.maxRolls = Math.max(loot.maxRolls, loot.minRolls);
    }

    private static int parseIntOr(String text, int fallback) {
        try {
            // Surrounding spaces are trimmed, so "12 " gives 12; empty, non-numeric or
            // out-of-int-range text falls back.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private void saveAndClose() {
        applyRollBoxes();
        // Sends the whole config and closes at once without waiting for any reply.
        TDungeonsNetwork.CHANNEL.sendToServer(new TDungeonsNetwork.C2SSaveConfig(GSON.toJson(loot), GSON.toJson(mobs)));
        m_7379_();
    }

    // --- Rendering -------------------------------------------------------------------------------

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 8, 0xFFFFFF);

        if (!inWorld()) {
            graphics.m_280137_(f_96547_, "Join a world to edit the tdungeons config.", f_96543_ / 2, f_96544_ / 2 - 10, 0xAAAAAA);
            return;
        }
        if (!loaded) {
            graphics.m_280137_(f_96547_, "Requesting config from the server... (operators only)", f_96543_ / 2, f_96544_ / 2 - 10, 0xAAAAAA);
            return;
        }

        if (tab == Tab.LOOT) {
            String label = "Rolls per chest:  min";
            // The label is right-aligned to end 6 px left of the min box at width/2 - 100; the
            // "max" label uses the same rule for its box.
            graphics.m_280488_(f_96547_, label, f_96543_ / 2 - 100 - f_96547_.m_92895_(label) - 6, f_96544_ - 73, 0xAAAAAA);
            graphics.m_280488_(f_96547_, "max", f_96543_ / 2 + 40 - f_96547_.m_92895_("max") - 6, f_96544_ - 73, 0xAAAAAA);
        }
        // Recomputed every frame, so Edit and Delete work only while a row is selected.
        boolean hasSelection = selectedIndex() >= 0;
        if (editButton != null) editButton.f_93623_ = hasSelection;
        if (deleteButton != null) deleteButton.f_93623_ = hasSelection;
    }

    @Override
    public void m_7379_() {
        // Every close path, including Done, Cancel and Save & Close, returns to the screen this
        // one was opened from.
        Minecraft.m_91087_().m_91152_(parent);
    }

    /** The single-column list of entries for the active tab. */
    private class EntryList extends ObjectSelectionList<Row> {
        EntryList(Minecraft mc, int width, int height, int y0, int y1) {
            // The final argument makes each row 14 px tall.
            super(mc, width, height, y0, y1, 14);
        }

        void add(Row row) {
            m_7085_(row);
        }

        void clear() {
            m_93516_();
        }
    }

    private class Row extends ObjectSelectionList.Entry<Row> {
        private final String text;

        Row(String text) {
            this.text = text;
        }

        @Override
        public void m_6311_(GuiGraphics graphics, int index, int top, int left, int rowWidth, int rowHeight,
                           int mouseX, int mouseY, boolean hovering, float partialTick) {
            graphics.m_280488_(TDungeonsConfigScreen.this.f_96547_, text, left + 6, top + 2, 0xFFFFFF);
        }

        @Override
        public boolean m_6375_(double mouseX, double mouseY, int button) {
            // Any click on a row selects it in the owning list and returns true so the click goes
            // no further.
            f_93521_.m_6987_(this);
            return true;
        }

        @Override
        public Component m_142172_() {
            // Returns the row's display text as a literal Component.
            return Component.m_237113_(text);
        }
    }
}
