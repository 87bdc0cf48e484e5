/*
 * Enforces the kind-versus-symbol rule at every entry point. The constructor throws, create and
 * validate report the same check as DataResult errors, and decode infers from the kind alone
 * whether a symbol follows. Kinds are stored as lowercase names but sent as ordinals, so
 * reordering Kind changes the wire format. resolve recomputes the symbol kind against
 * PortSymbolPages on every call.
 */
package net.priredor.rivencraft.writing;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** Value type for a single Page's contents. Symbol kinds carry a symbol reference; the
 * others carry none. */
public record PageContent(PageContent.Kind kind, Optional<SymbolReference> symbol) {
	public enum Kind { BLANK, SYMBOL, UNRESOLVED_SYMBOL, LINK_PANEL }

	public static final PageContent BLANK = new PageContent(Kind.BLANK, Optional.empty());
	public static final PageContent LINK_PANEL = new PageContent(Kind.LINK_PANEL, Optional.empty());

	/**
	 * Upper-casing with Locale.ROOT lets "symbol" and "Symbol" both decode to SYMBOL, and encoding
	 * always writes the lowercase name. An unknown string becomes an error result instead of the
	 * exception thrown by valueOf.
	 */
	private static final Codec<Kind> KIND_CODEC = Codec.STRING.comapFlatMap(
			value -> {
				try {
					return DataResult.success(Kind.valueOf(value.toUpperCase(Locale.ROOT)));
				} catch (IllegalArgumentException exception) {
					return DataResult.error(() -> "Unknown page content kind: " + value);
				}
			},
			value -> value.name().toLowerCase(Locale.ROOT));

	/**
	 * Reads a required kind field and an optional symbol field, then goes through create. A
	 * mismatched pair, such as link_panel with a symbol, yields an error instead of a constructor
	 * exception.
	 */
	private static final Codec<PageContent> RECORD_CODEC = Codec.mapPair(
			KIND_CODEC.fieldOf("kind"),
			SymbolReference.CODEC.optionalFieldOf("symbol"))
			.<PageContent>flatXmap(
					pair -> create(pair.getFirst(), pair.getSecond()),
					content -> DataResult.success(Pair.of(content.kind(), content.symbol())))
			.codec();

	public static final Codec<PageContent> CODEC = RECORD_CODEC.flatXmap(
			PageContent::validate,
			PageContent::validate);

	public static final StreamCodec<ByteBuf, PageContent> STREAM_CODEC =
			StreamCodec.of(PageContent::encode, PageContent::decode);

	public PageContent {
		Objects.requireNonNull(kind, "kind");
		symbol = Objects.requireNonNull(symbol, "symbol");
		boolean needsSymbol = kind == Kind.SYMBOL || kind == Kind.UNRESOLVED_SYMBOL;
		if (needsSymbol != symbol.isPresent()) {
			throw new IllegalArgumentException("Page contents do not match kind " + kind);
		}
	}

	public static PageContent symbol(SymbolReference symbol) {
		return new PageContent(Kind.SYMBOL, Optional.of(symbol));
	}

	public static PageContent unresolved(SymbolReference symbol) {
		return new PageContent(Kind.UNRESOLVED_SYMBOL, Optional.of(symbol));
	}

	/** Re-checks a stored symbol against the known symbol pages; unknown IDs are kept as
	 * unresolved. */
	public PageContent resolve() {
		// BLANK and LINK_PANEL have nothing to look up, so they are returned unchanged.
		if (kind != Kind.SYMBOL && kind != Kind.UNRESOLVED_SYMBOL) {
			return this;
		}
		SymbolReference reference = symbol.orElseThrow();
		// The kind follows the current lookup in both directions. A stored SYMBOL becomes
		// UNRESOLVED_SYMBOL if its id is no longer found, and the reverse.
		return PortSymbolPages.find(reference.id()) != null
				? symbol(reference)
				: unresolved(reference);
	}

	public boolean isResolvedSymbol() {
		return kind == Kind.SYMBOL;
	}

	private static DataResult<PageContent> create(Kind kind, Optional<SymbolReference> symbol) {
		boolean needsSymbol = kind == Kind.SYMBOL || kind == Kind.UNRESOLVED_SYMBOL;
		return needsSymbol == symbol.isPresent()
				? DataResult.success(new PageContent(kind, symbol))
				: DataResult.error(() -> "Page contents do not match kind " + kind);
	}

	private static DataResult<PageContent> validate(PageContent content) {
		boolean needsSymbol = content.kind == Kind.SYMBOL || content.kind == Kind.UNRESOLVED_SYMBOL;
		return needsSymbol == content.symbol.isPresent()
				? DataResult.success(content)
				: DataResult.error(() -> "Page contents do not match kind " + content.kind);
	}

	private static void encode(ByteBuf buffer, PageContent content) {
		ByteBufCodecs.VAR_INT.encode(buffer, content.kind.ordinal());
		// Only symbol kinds write a reference, which matches decode: it reads one exactly when the
		// kind requires it.
		content.symbol.ifPresent(reference -> SymbolReference.STREAM_CODEC.encode(buffer, reference));
	}

	private static PageContent decode(ByteBuf buffer) {
		int ordinal = ByteBufCodecs.VAR_INT.decode(buffer);
		// Checks the ordinal before indexing, so a corrupt ordinal fails with a clear message
		// rather than an array index exception.
		if (ordinal < 0 || ordinal >= Kind.values().length) {
			throw new IllegalArgumentException("Unknown page content kind ordinal " + ordinal);
		}
		Kind kind = Kind.values()[ordinal];
		Optional<SymbolReference> symbol = kind == Kind.SYMBOL || kind == Kind.UNRESOLVED_SYMBOL
				? Optional.of(SymbolReference.STREAM_CODEC.decode(buffer))
				: Optional.empty();
		return new PageContent(kind, symbol);
	}
}
