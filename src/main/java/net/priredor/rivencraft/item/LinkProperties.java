/*
 * Bit set of link panel options stored on books, with codecs for saved data and the network. The
 * constructor rejects negative values and any bit outside SUPPORTED, so every instance holds only
 * known flags. has tests bits, allowsTravel applies the intra-linking rules, and
 * forDescriptiveBook clears the two intra-linking bits.
 */
package net.priredor.rivencraft.item;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record LinkProperties(int flags) {
    public static final int DISARM = 1 << 0;
    public static final int GENERATE_PLATFORM = 1 << 1;
    public static final int MAINTAIN_MOMENTUM = 1 << 2;
    public static final int INTRA_LINKING = 1 << 3;
    public static final int INTRA_LINKING_ONLY = 1 << 4;
    public static final int RELATIVE_LINK = 1 << 5;
    public static final int DISABLE_PLATFORM = 1 << 6;
    /**
     * SUPPORTED covers bits 0 to 6 (value 127); a new flag must be added here or the constructor
     * will reject it.
     */
    public static final int SUPPORTED = DISARM | GENERATE_PLATFORM | MAINTAIN_MOMENTUM
            | INTRA_LINKING | INTRA_LINKING_ONLY | RELATIVE_LINK | DISABLE_PLATFORM;

    public static final LinkProperties NONE = new LinkProperties(0);
    /**
     * Decoding goes through the constructor, so a stored value such as 128 throws instead of
     * yielding an unknown flag.
     */
    public static final Codec<LinkProperties> CODEC = Codec.INT.xmap(LinkProperties::new, LinkProperties::flags);
    public static final StreamCodec<ByteBuf, LinkProperties> STREAM_CODEC = StreamCodec.of(
            (buffer, value) -> ByteBufCodecs.VAR_INT.encode(buffer, value.flags()),
            buffer -> new LinkProperties(ByteBufCodecs.VAR_INT.decode(buffer)));

    public LinkProperties {
        if (flags < 0 || (flags & ~SUPPORTED) != 0) {
            throw new IllegalArgumentException("Unsupported Link Panel flags: " + flags);
        }
    }

    /**
     * Given a mask of several bits, this is true if any one of them is set.
     */
    public boolean has(int property) { return (flags & property) != 0; }

    /**
     * The same dimension needs either intra flag, and another dimension is refused only by
     * INTRA_LINKING_ONLY. Example: flags 8 allows both, flags 16 allows only the same dimension,
     * and flags 0 allows only other dimensions.
     */
    public boolean allowsTravel(boolean sameDimension) {
        return sameDimension
                ? has(INTRA_LINKING) || has(INTRA_LINKING_ONLY)
                : !has(INTRA_LINKING_ONLY);
    }

    public LinkProperties forDescriptiveBook() {
        return new LinkProperties(flags & ~(INTRA_LINKING | INTRA_LINKING_ONLY));
    }

    public void appendTooltip(Consumer<Component> tooltip) {
        // The two arrays pair by index and set the tooltip order, which differs from bit order, so
        // they must stay the same length and aligned.
        int[] values = {DISARM, MAINTAIN_MOMENTUM, INTRA_LINKING, INTRA_LINKING_ONLY, RELATIVE_LINK,
                GENERATE_PLATFORM, DISABLE_PLATFORM};
        String[] names = {"disarm", "maintain_momentum", "intra_linking", "intra_linking_only",
                "relative_link", "generate_platform", "disable_platform"};
        for (int index = 0; index < values.length; ++index) {
            if (has(values[index])) {
                tooltip.accept(Component.translatable("item.rivencraft.link_property." + names[index]));
            }
        }
    }
}
