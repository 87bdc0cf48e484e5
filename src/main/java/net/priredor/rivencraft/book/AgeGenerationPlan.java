/*
 * Builds, checks and saves a fixed record of how an Age is generated: its writing in page order,
 * its seed, the symbols resolved against that writing, the runtime terrain profile, the biome
 * selection and the subset of symbols that are active. compile parses the writing and takes the
 * terrain profile from the first active terrain symbol, or else from the seed profile. It runs
 * biome and feature selection on the active symbols only, then builds the plan and passes it to
 * the environment and season steps. save writes fields gated by version and load reads them back
 * under the same gates, so the compact constructor checks every loaded plan again.
 */
package net.priredor.rivencraft.book;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.priredor.rivencraft.writing.OrderedWriting;
import net.priredor.rivencraft.writing.SymbolReference;
import net.priredor.rivencraft.writing.SymbolSemantics;
import net.priredor.rivencraft.writing.WritingEntry;
import net.priredor.rivencraft.writing.WritingGrammar;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/**
 * Saved copy of an Age's writing, seed and resolved generation choices.
 */
public record AgeGenerationPlan(
        int version,
        long ageSeed,
        OrderedWriting writing,
        List<ResolvedSymbol> symbols,
        AgeRuntimeProfile runtimeProfile,
        AgeBiomeSelection biomeSelection,
        List<Integer> activeSymbolIndices,
        int writingInstability
) {
    /**
     * Accepted versions run from 1 to this value. Version 2 and up must carry a biome selection,
     * and version 3 and up also save active indices and writing instability. compile always stamps
     * this value.
     */
    public static final int CURRENT_VERSION = 4;

    /**
     * One symbol page with its position in writing.entries() and the meaning it resolved to; the
     * plan constructor checks that index and reference agree with the writing.
     */
    public record ResolvedSymbol(int index, SymbolReference reference, SymbolSemantics semantics) {
        public ResolvedSymbol { Objects.requireNonNull(reference, "reference"); Objects.requireNonNull(semantics, "semantics"); }
    }

    public AgeGenerationPlan {
        if (version < 1 || version > CURRENT_VERSION) throw new IllegalArgumentException("Unsupported Age plan version " + version);
        Objects.requireNonNull(writing, "writing");
        // List.copyOf rejects a null list or a null element and returns an immutable list, so the
        // checks below and later readers see a fixed snapshot.
        symbols = List.copyOf(symbols);
        activeSymbolIndices = List.copyOf(activeSymbolIndices);
        if (writingInstability < 0) throw new IllegalArgumentException("Negative writing instability");
        Objects.requireNonNull(runtimeProfile, "runtimeProfile");
        // Only snapshot schema 1 is accepted, which matches the fixed field set that save and load
        // handle for the profile.
        if (runtimeProfile.schemaVersion() != 1) throw new IllegalArgumentException("Unsupported runtime profile snapshot version");
        // Only version 1 plans may have a null biome selection.
        if (version >= 2 && biomeSelection == null) throw new IllegalArgumentException("Version 2+ Age plan requires a biome selection snapshot");
        for (ResolvedSymbol resolved : symbols) {
            // The index must fall inside the page list, and its reference must equal that page's
            // symbol. A link panel page has no symbol, so orElse(null) makes equals fail. For
            // example, index 3 in a two-page writing is rejected.
            if (resolved.index() < 0 || resolved.index() >= writing.entries().size()
                    || !resolved.reference().equals(writing.entries().get(resolved.index()).symbol().orElse(null))) {
                throw new IllegalArgumentException("Resolved symbol does not match original page order");
            }
        }
        // A version 3+ plan with no symbols at all may have an empty active list; one with symbols
        // needs at least one active.
        if (version >= 3 && !symbols.isEmpty() && activeSymbolIndices.isEmpty()) {
            throw new IllegalArgumentException("Version 3 Age plan has no active symbols");
        }
        // Duplicate indices among the resolved symbols are not rejected here; activeSymbols keeps
        // the first one.
        Set<Integer> resolvedIndices = new HashSet<>();
        for (ResolvedSymbol symbol : symbols) resolvedIndices.add(symbol.index());
        Set<Integer> seenActive = new HashSet<>();
        for (int index : activeSymbolIndices) {
            // Each active index may appear only once and must name a resolved symbol.
            if (!seenActive.add(index)) throw new IllegalArgumentException("Age plan repeats an active symbol index");
            if (!resolvedIndices.contains(index)) throw new IllegalArgumentException("Active symbol is not in the saved writing: " + index);
        }
    }

    /**
     * Marks every symbol active in list order with instability 0. With a null biome selection,
     * this only passes validation for version 1.
     */
    public AgeGenerationPlan(int version, long ageSeed, OrderedWriting writing, List<ResolvedSymbol> symbols, AgeRuntimeProfile runtimeProfile) {
        this(version, ageSeed, writing, symbols, runtimeProfile, null,
                symbols.stream().map(ResolvedSymbol::index).toList(), 0);
    }

    /**
     * Same defaults as above, but keeps the given biome selection, so versions 2 and up can pass.
     */
    public AgeGenerationPlan(int version, long ageSeed, OrderedWriting writing, List<ResolvedSymbol> symbols,
                             AgeRuntimeProfile runtimeProfile, AgeBiomeSelection biomeSelection) {
        this(version, ageSeed, writing, symbols, runtimeProfile, biomeSelection,
                symbols.stream().map(ResolvedSymbol::index).toList(), 0);
    }

    /** Compiles the writing into a generation plan; returns null for a random fallback writing. */
    public static AgeGenerationPlan compile(OrderedWriting writing, long ageSeed, ResourceLocation seedProfile,
                                            AgeTraits traits, RegistryAccess registries) {
        var parsed = WritingGrammar.parse(writing);
        // A writing the grammar cannot create fails with the message of its first error.
        if (!parsed.canCreate()) {
            throw new IllegalArgumentException(parsed.firstError().orElseThrow().message());
        }
        // A random fallback writing produces no plan.
        if (parsed.randomFallback()) return null;

        // Only the active symbols feed terrain, biome and feature selection.
        List<WritingGrammar.ParsedSymbol> active = parsed.activeSymbols();
        // Builds a grammar result from the active symbols only, with the parse diagnostics kept,
        // so inactive pages cannot affect selection.
        WritingGrammar.Result effective = new WritingGrammar.Result(active, parsed.diagnostics());
        // The cast relies on terrain symbols carrying a ResourceValue, which is also how load
        // rebuilds the TERRAIN role.
        ResourceLocation profileId = active.stream()
                .filter(symbol -> symbol.semantics().role() == SymbolSemantics.Role.TERRAIN)
                .map(symbol -> ((SymbolSemantics.ResourceValue) symbol.semantics().value()).id())
                .findFirst()
                .orElse(null);
        if (profileId != null && !AgeRuntimeProfiles.profiles().containsKey(profileId)) {
            throw new IllegalArgumentException("Unsupported Age terrain profile " + profileId);
        }
        // With no terrain symbol, the seed profile is used. An unknown seed profile fails just
        // like an unknown authored one.
        ResourceLocation runtimeProfileId = profileId == null ? seedProfile : profileId;
        AgeRuntimeProfile profile = AgeRuntimeProfiles.profiles().get(runtimeProfileId);
        if (profile == null) throw new IllegalArgumentException("Unsupported Age terrain profile " + runtimeProfileId);
        AgeBiomeSelection biomeSelection = AgeBiomeSelection.compile(effective, traits, profile, ageSeed, registries);
        AgeFeatureSelection.compile(effective, profile, biomeSelection, registries, ageSeed);

        // Stores every parsed symbol, active or not, and records the active subset as indices so
        // it can be rebuilt after loading.
        AgeGenerationPlan plan = new AgeGenerationPlan(CURRENT_VERSION, ageSeed, writing, parsed.symbols().stream()
                .map(symbol -> new ResolvedSymbol(symbol.index(), symbol.reference(), symbol.semantics()))
                .toList(), profile, biomeSelection,
                active.stream().map(WritingGrammar.ParsedSymbol::index).toList(), parsed.writingInstability());
        // Both steps take the finished plan, so they can only run after it is built; an exception
        // here means compile returns no plan.
        AgeEnvironmentCompiler.apply(plan, traits);
        AgeSeasonMode.validate(plan);
        return plan;
    }

    /** Returns the terrain of the first active terrain symbol, or null when there is none. */
    public ResourceLocation authoredTerrain() {
        // Uses the same rule compile applied to choose the profile, so a null result means the
        // plan's profile came from the seed.
        return activeSymbols().stream()
                .filter(symbol -> symbol.semantics().role() == SymbolSemantics.Role.TERRAIN)
                .map(symbol -> ((SymbolSemantics.ResourceValue) symbol.semantics().value()).id())
                .findFirst()
                .orElse(null);
    }

    /** Resolved symbols for the active indices, in active order. */
    public List<ResolvedSymbol> activeSymbols() {
        Map<Integer, ResolvedSymbol> bySourceIndex = new HashMap<>(symbols.size());
        // putIfAbsent keeps the first symbol for a repeated index. The constructor already ensures
        // every active index is present, so the throw below guards only against inconsistent
        // state.
        for (ResolvedSymbol symbol : symbols) bySourceIndex.putIfAbsent(symbol.index(), symbol);
        return activeSymbolIndices.stream()
                .map(index -> {
                    ResolvedSymbol symbol = bySourceIndex.get(index);
                    if (symbol == null) throw new IllegalStateException("Missing active symbol " + index);
                    return symbol;
                })
                .toList();
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Version", version);
        tag.putLong("AgeSeed", ageSeed);
        ListTag pages = new ListTag();
        for (WritingEntry page : writing.entries()) {
            CompoundTag pageTag = new CompoundTag();
            // Each page stores its kind by enum name, and only symbol pages store a Symbol id.
            pageTag.putString("Kind", page.kind().name());
            page.symbol().ifPresent(symbol -> pageTag.putString("Symbol", symbol.id().toString()));
            pages.add(pageTag);
        }
        tag.put("Writing", pages);
        ListTag resolvedTags = new ListTag();
        for (ResolvedSymbol resolved : symbols) {
            CompoundTag entry = new CompoundTag();
            entry.putInt("Index", resolved.index());
            entry.putString("Symbol", resolved.reference().id().toString());
            entry.putString("Role", resolved.semantics().role().name());
            SymbolSemantics.Value value = resolved.semantics().value();
            // Resource values are saved as their id, choices as their id, and any other value as a
            // NumberValue through Double.toString. For example, 0.25 becomes "0.25" and load turns
            // it back with Double.parseDouble.
            entry.putString("Value", value instanceof SymbolSemantics.ResourceValue resource
                    ? resource.id().toString()
                    : value instanceof SymbolSemantics.ChoiceValue choice
                    ? choice.id()
                    : Double.toString(((SymbolSemantics.NumberValue) value).amount()));
            resolvedTags.add(entry);
        }
        tag.put("Resolved", resolvedTags);
        // Plans older than 3 omit these keys. load then treats every resolved symbol as active and
        // sets instability to 0.
        if (version >= 3) {
            tag.putIntArray("ActiveSymbolIndices", activeSymbolIndices);
            tag.putInt("WritingInstability", writingInstability);
        }
        CompoundTag profile = new CompoundTag();
        profile.putInt("Version", runtimeProfile.schemaVersion());
        profile.putString("Terrain", runtimeProfile.terrain().name());
        profile.putString("Noise", runtimeProfile.noiseSettings().toString());
        profile.putString("Biomes", runtimeProfile.biomePreset().toString());
        profile.putString("Dimension", runtimeProfile.dimensionType().toString());
        tag.put("RuntimeProfile", profile);
        // A null selection, possible only in version 1, writes no BiomeSelection tag.
        if (biomeSelection != null) {
            CompoundTag biomes = new CompoundTag();
            biomes.putString("Distribution", biomeSelection.distribution().name());
            ListTag biomeIds = new ListTag();
            biomeSelection.biomes().forEach(biome -> biomeIds.add(StringTag.valueOf(biome.toString())));
            biomes.put("Ids", biomeIds);
            tag.put("BiomeSelection", biomes);
        }
        return tag;
    }

    public static AgeGenerationPlan load(CompoundTag tag) {
        // A missing Version key reads as 0, which the constructor rejects.
        int version = tag.getInt("Version");
        List<WritingEntry> pages = new ArrayList<>();
        ListTag pageTags = tag.getList("Writing", Tag.TAG_COMPOUND);
        for (int i = 0; i < pageTags.size(); i++) {
            CompoundTag pageTag = pageTags.getCompound(i);
            // Any page kind other than LINK_PANEL is rebuilt as a symbol page from its Symbol id.
            pages.add(WritingEntry.Kind.valueOf(pageTag.getString("Kind")) == WritingEntry.Kind.LINK_PANEL
                    ? WritingEntry.linkPanel()
                    : WritingEntry.symbol(new SymbolReference(ResourceLocation.parse(pageTag.getString("Symbol")))));
        }
        List<ResolvedSymbol> resolved = new ArrayList<>();
        ListTag resolvedTags = tag.getList("Resolved", Tag.TAG_COMPOUND);
        for (int i = 0; i < resolvedTags.size(); i++) {
            CompoundTag entry = resolvedTags.getCompound(i);
            SymbolSemantics.Role role = SymbolSemantics.Role.valueOf(entry.getString("Role"));
            String value = entry.getString("Value");
            // The role decides how the Value string is parsed, mirroring save. Roles not listed
            // become ChoiceValue.
            SymbolSemantics.Value semanticValue = switch (role) {
                case TERRAIN, BIOME, BLOCK, FEATURE -> new SymbolSemantics.ResourceValue(ResourceLocation.parse(value));
                case PERIOD_MODIFIER, ANGLE_MODIFIER, PHASE_MODIFIER, SIZE_MODIFIER, COLOR_NUMBER -> new SymbolSemantics.NumberValue(Double.parseDouble(value));
                default -> new SymbolSemantics.ChoiceValue(value);
            };
            resolved.add(new ResolvedSymbol(entry.getInt("Index"),
                    new SymbolReference(ResourceLocation.parse(entry.getString("Symbol"))),
                    new SymbolSemantics(role, semanticValue)));
        }
        CompoundTag profile = tag.getCompound("RuntimeProfile");
        AgeBiomeSelection biomeSelection = null;
        if (version >= 2) {
            CompoundTag biomes = tag.getCompound("BiomeSelection");
            ListTag biomeIds = biomes.getList("Ids", Tag.TAG_STRING);
            List<ResourceLocation> ids = new ArrayList<>();
            for (int i = 0; i < biomeIds.size(); i++) ids.add(ResourceLocation.parse(biomeIds.getString(i)));
            biomeSelection = new AgeBiomeSelection(AgeTraits.BiomeDistribution.valueOf(biomes.getString("Distribution")), ids);
        }
        // For versions below 3, all resolved symbols become active in saved order, matching the
        // defaults of the shorter constructors.
        List<Integer> activeSymbolIndices = version >= 3
                ? Arrays.stream(tag.getIntArray("ActiveSymbolIndices")).boxed().toList()
                : resolved.stream().map(ResolvedSymbol::index).toList();
        // Going through the canonical constructor runs all of its checks again on the loaded data.
        return new AgeGenerationPlan(version, tag.getLong("AgeSeed"), new OrderedWriting(pages), resolved,
                new AgeRuntimeProfile(profile.getInt("Version"),
                        AgeRuntimeProfile.Terrain.valueOf(profile.getString("Terrain")),
                        ResourceLocation.parse(profile.getString("Noise")),
                        ResourceLocation.parse(profile.getString("Biomes")),
                        ResourceLocation.parse(profile.getString("Dimension"))),
                biomeSelection, activeSymbolIndices, version >= 3 ? tag.getInt("WritingInstability") : 0);
    }
}
