/*
 * Stores link panel options as a bitmask with one bit per option, and rejects any bit outside the
 * seven known ones. It serializes as a bounded integer for saved data and as a var-int for
 * packets. Callers test bits with has, clear both intra-linking bits for descriptive books, and
 * turn set bits into purple translatable tooltip lines.
 */
package net.priredor.rivencraft.book;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.ChatFormatting;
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
     * The union of the seven single bits is 127 (binary 1111111). It serves as the saved-data
     * codec's upper bound and as the mask the constructor checks.
     */
    private static final int ALL_FLAGS = DISARM | GENERATE_PLATFORM | MAINTAIN_MOMENTUM | INTRA_LINKING
            | INTRA_LINKING_ONLY | RELATIVE_LINK | DISABLE_PLATFORM;
    public static final LinkProperties NONE = new LinkProperties(0);
    /**
     * intRange reports any saved value outside 0..127 as a decode error before construction.
     * Because the bits are contiguous from bit 0, every value in that range is a valid
     * combination.
     */
    public static final Codec<LinkProperties> CODEC = Codec.intRange(0, ALL_FLAGS).xmap(LinkProperties::new, LinkProperties::flags);
    public static final StreamCodec<ByteBuf, LinkProperties> STREAM_CODEC = StreamCodec.of(
            (buffer, value) -> ByteBufCodecs.VAR_INT.encode(buffer, value.flags),
            buffer -> new LinkProperties(ByteBufCodecs.VAR_INT.decode(buffer))
    );

    public LinkProperties {
        // Any bit outside ALL_FLAGS is rejected. For example, 128 sets bit 7, which the mask does
        // not cover, so the constructor throws.
        if ((flags & ~ALL_FLAGS) != 0 || flags < 0) {
            throw new IllegalArgumentException("Unknown Link Panel flags: " + flags);
        }
    }

    public boolean has(int flag) {
        // True if any bit of the argument is set, so passing a combined mask tests "any of", not
        // "all of".
        return (flags & flag) != 0;
    }

    public LinkProperties forDescriptiveBook() {
        // Only the two intra-linking bits are cleared. For example,
        // DISARM|INTRA_LINKING|INTRA_LINKING_ONLY = 1+8+16 = 25 becomes 1.
        return new LinkProperties(flags & ~(INTRA_LINKING | INTRA_LINKING_ONLY));
    }

    /**
     * Lines are appended in a fixed display order that differs from bit order, with generate
     * platform placed after relative link. Nothing is added when flags is 0.
     */
    public void appendTooltip(List<Component> lines) {
        if (has(DISARM)) {
            lines.add(propertyName("disarm"));
        }
        if (has(MAINTAIN_MOMENTUM)) {
            lines.add(propertyName("maintain_momentum"));
        }
        if (has(INTRA_LINKING)) {
            lines.add(propertyName("intra_linking"));
        }
        if (has(INTRA_LINKING_ONLY)) {
            lines.add(propertyName("intra_linking_only"));
        }
        if (has(RELATIVE_LINK)) {
            lines.add(propertyName("relative_link"));
        }
        if (has(GENERATE_PLATFORM)) {
            lines.add(propertyName("generate_platform"));
        }
        if (has(DISABLE_PLATFORM)) {
            lines.add(propertyName("disable_platform"));
        }
    }

    private static Component propertyName(String name) {
        return Component.translatable("item.rivencraft.link_property." + name)
                .withStyle(ChatFormatting.DARK_PURPLE);
    }

    public static Component name(int flag) {
        // Accepts exactly one single-bit constant. Zero, or a mask that combines bits, falls to
        // default and throws.
        return switch (flag) {
            case DISARM -> propertyName("disarm");
            case MAINTAIN_MOMENTUM -> propertyName("maintain_momentum");
            case INTRA_LINKING -> propertyName("intra_linking");
            case INTRA_LINKING_ONLY -> propertyName("intra_linking_only");
            case RELATIVE_LINK -> propertyName("relative_link");
            case GENERATE_PLATFORM -> propertyName("generate_platform");
            case DISABLE_PLATFORM -> propertyName("disable_platform");
            default -> throw new IllegalArgumentException("Unknown link property flag: " + flag);
        };
    }
}
