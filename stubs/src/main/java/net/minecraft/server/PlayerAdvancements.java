// Stand-in for Minecraft's PlayerAdvancements: one player's advancement progress, kept in a JSON file.
package net.minecraft.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.datafixers.DataFixer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

public class PlayerAdvancements {
    private final ServerAdvancementManager manager;
    private final Path file;
    private final Map<AdvancementHolder, AdvancementProgress> progress = new LinkedHashMap<>();
    private ServerPlayer player;

    public PlayerAdvancements(DataFixer fixer, PlayerList players, ServerAdvancementManager manager, Path file, ServerPlayer player) {
        this.manager = manager;
        this.file = file;
        this.player = player;
        // The DataFixer and PlayerList arguments are ignored, so saved progress is read without
        // upgrading and nothing is announced to other players.
        load();
    }

    public AdvancementProgress getOrStartProgress(AdvancementHolder advancement) {
        return progress.computeIfAbsent(advancement, holder -> {
            AdvancementProgress started = new AdvancementProgress();
            started.update(holder.value().requirements());
            return started;
        });
    }

    public boolean award(AdvancementHolder advancement, String criterion) {
        AdvancementProgress entry = getOrStartProgress(advancement);
        boolean wasDone = entry.isDone();
        if (!entry.grantProgress(criterion)) return false;
        if (!wasDone && entry.isDone()) advancement.value().rewards().grant(player);
        // The file is rewritten on every change and keeps only criterion names, without the times
        // they were met; the game writes on player save and records those times.
        save();
        return true;
    }

    public boolean revoke(AdvancementHolder advancement, String criterion) {
        boolean changed = getOrStartProgress(advancement).revokeProgress(criterion);
        if (changed) save();
        return changed;
    }

    private void load() {
        if (!Files.exists(file)) return;
        try {
            JsonObject root = new Gson().fromJson(Files.readString(file), JsonObject.class);
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                AdvancementHolder holder = manager.get(Identifier.parse(entry.getKey()));
                if (holder == null) continue;
                AdvancementProgress loaded = getOrStartProgress(holder);
                for (JsonElement criterion : entry.getValue().getAsJsonArray()) loaded.grantProgress(criterion.getAsString());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void save() {
        JsonObject root = new JsonObject();
        progress.forEach((holder, entry) -> {
            JsonArray done = new JsonArray();
            entry.getCompletedCriteria().forEach(done::add);
            root.add(holder.id().toString(), done);
        });
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, root.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
