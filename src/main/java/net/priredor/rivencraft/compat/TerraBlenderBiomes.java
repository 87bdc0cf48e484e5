/*
 * Caches TerraBlender's overworld and nether biome ID lists for each registry access, filled
 * through TerraBlenderRegionAdapter.collect. It also records, for every biome holder, whether that
 * holder's ID is in the nether list. Server start and tag updates drop the cached lists and
 * rebuild them. Without TerraBlender, or for a provider that is not a RegistryAccess, empty lists
 * come back. Both caches are weak maps guarded by the class lock.
 */
package net.priredor.rivencraft.compat;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.priredor.rivencraft.Rivencraft;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.Biome;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

/**
 * Optional TerraBlender dispatch.
 */
public final class TerraBlenderBiomes {
	private record Pools(List<Identifier> overworld, List<Identifier> nether) {}

	private static final Pools EMPTY = new Pools(List.of(), List.of());
	/**
	 * Weak keys let an entry go once its registry access is no longer referenced elsewhere.
	 */
	private static final Map<RegistryAccess, Pools> POOLS = new WeakHashMap<>();
	/**
	 * Filled only by prepare. A holder not yet seen reports false from isNether.
	 */
	private static final Map<Holder<Biome>, Boolean> NETHER_MEMBERSHIP = new WeakHashMap<>();
	private static final AtomicBoolean WARNED = new AtomicBoolean();

	private TerraBlenderBiomes() {}

	public static List<Identifier> overworld(HolderLookup.Provider registries) {
		return prepare(registries).overworld();
	}

	public static List<Identifier> nether(HolderLookup.Provider registries) {
		return prepare(registries).nether();
	}

	public static synchronized boolean isNether(Holder<Biome> biome) {
		return Boolean.TRUE.equals(NETHER_MEMBERSHIP.get(biome));
	}

	/**
	 * The cached lists are removed first, because otherwise prepare would return them unchanged.
	 */
	public static void onServerAboutToStart(ServerAboutToStartEvent event) {
		synchronized (TerraBlenderBiomes.class) {POOLS.remove(event.getServer().registryAccess());}
		prepare(event.getServer().registryAccess());
	}

	public static void onTagsUpdated(TagsUpdatedEvent event) {
		synchronized (TerraBlenderBiomes.class) {POOLS.remove(event.getRegistries());}
		prepare(event.getRegistries());
	}

	/**
	 * A failed read is logged once, and EMPTY is cached, so it is not retried until the next
	 * server start or tag update. Membership is rebuilt only when the lists are rebuilt, and each
	 * biome holder is overwritten with true or false.
	 */
	private static synchronized Pools prepare(HolderLookup.Provider provider) {
		if (!ModList.get().isLoaded("terrablender")
			|| !(provider instanceof RegistryAccess registries)) return EMPTY;
		Pools cached = POOLS.get(registries);
		if (cached != null) return cached;
		Pools pools = EMPTY;
		try {
			pools = new Pools(
				TerraBlenderRegionAdapter.collect(registries, false),
				TerraBlenderRegionAdapter.collect(registries, true));
		} catch (RuntimeException | LinkageError exception) {
			if (WARNED.compareAndSet(false, true))
				Rivencraft.LOGGER.warn("TerraBlender biome regions could not be read; " +
						"using registry tags and native biome pools", exception);
		}
		POOLS.put(registries, pools);
		Set<Identifier> nether = Set.copyOf(pools.nether());
		registries.lookupOrThrow(Registries.BIOME).listElements()
			.forEach(holder -> NETHER_MEMBERSHIP.put(holder, nether.contains(holder.key().identifier())));
		return pools;
	}
}
