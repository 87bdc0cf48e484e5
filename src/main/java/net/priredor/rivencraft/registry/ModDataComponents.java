/*
 * Declares the item data components the mod stores on stacks. Each one pairs a codec for saved
 * data with a stream codec for the network, and all of them are queued in one deferred register
 * that register attaches to the mod event bus. The public holders are bound to their component
 * types only after the registry event has run, so calling get on them earlier fails.
 */
package net.priredor.rivencraft.registry;

import com.mojang.serialization.Codec;

import net.priredor.rivencraft.book.AgeReference;
import net.priredor.rivencraft.book.LinkProperties;
import net.priredor.rivencraft.book.LinkTarget;
import net.priredor.rivencraft.writing.NotebookContents;
import net.priredor.rivencraft.writing.OrderedWriting;
import net.priredor.rivencraft.writing.PageContent;
import net.priredor.rivencraft.writing.SymbolDisplayMetadata;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModDataComponents {
    /**
     * Every component id gets the rivencraft namespace, so keys such as rivencraft:link_target are
     * what saved stacks and commands use.
     */
    private static final DeferredRegister<DataComponentType<?>> DATA_COMPONENTS =
            DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, "rivencraft");

    /**
     * persistent supplies the codec used when stacks are saved, networkSynchronized supplies the
     * one used to send them to clients, and cacheEncoding memoizes the saved encoding for equal
     * values, so a value stored in a component must not be mutated afterwards. The entries below
     * follow the same pattern.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<LinkTarget>> LINK_TARGET = DATA_COMPONENTS.register(
            "link_target",
            () -> DataComponentType.<LinkTarget>builder()
                    .persistent(LinkTarget.CODEC)
                    .networkSynchronized(LinkTarget.STREAM_CODEC)
                    .cacheEncoding()
                    .build()
    );

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<LinkProperties>> LINK_PROPERTIES = DATA_COMPONENTS.register(
            "link_properties",
            () -> DataComponentType.<LinkProperties>builder()
                    .persistent(LinkProperties.CODEC)
                    .networkSynchronized(LinkProperties.STREAM_CODEC)
                    .cacheEncoding()
                    .build()
    );

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<AgeReference>> AGE_REFERENCE = DATA_COMPONENTS.register(
            "age_reference",
            () -> DataComponentType.<AgeReference>builder()
                    .persistent(AgeReference.CODEC)
                    .networkSynchronized(AgeReference.STREAM_CODEC)
                    .cacheEncoding()
                    .build()
    );

    /**
     * This holds a bare resource location, so any namespaced id decodes; nothing here checks that
     * it names an existing entry.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ResourceLocation>> AGE_GENERATION_PROFILE = DATA_COMPONENTS.register(
            "age_generation_profile",
            () -> DataComponentType.<ResourceLocation>builder()
                    .persistent(ResourceLocation.CODEC)
                    .networkSynchronized(ResourceLocation.STREAM_CODEC)
                    .cacheEncoding()
                    .build()
    );

    /**
     * Strings use the plain string codec on disk, while the UTF-8 stream codec refuses to write
     * strings longer than 32767 characters to the network.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> LINK_DESTINATION_NAME = DATA_COMPONENTS.register(
            "link_destination_name",
            () -> DataComponentType.<String>builder()
                    .persistent(Codec.STRING)
                    .networkSynchronized(ByteBufCodecs.STRING_UTF8)
                    .cacheEncoding()
                    .build()
    );

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<PageContent>> PAGE_CONTENT = DATA_COMPONENTS.register(
            "page_content",
            () -> DataComponentType.<PageContent>builder()
                    .persistent(PageContent.CODEC)
                    .networkSynchronized(PageContent.STREAM_CODEC)
                    .cacheEncoding()
                    .build()
    );

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<SymbolDisplayMetadata>> PAGE_SYMBOL_DISPLAY = DATA_COMPONENTS.register(
            "page_symbol_display",
            () -> DataComponentType.<SymbolDisplayMetadata>builder()
                    .persistent(SymbolDisplayMetadata.CODEC)
                    .networkSynchronized(SymbolDisplayMetadata.STREAM_CODEC)
                    .cacheEncoding()
                    .build()
    );

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<NotebookContents>> NOTEBOOK_CONTENTS = DATA_COMPONENTS.register(
            "notebook_contents",
            () -> DataComponentType.<NotebookContents>builder()
                    .persistent(NotebookContents.CODEC)
                    .networkSynchronized(NotebookContents.STREAM_CODEC)
                    .cacheEncoding()
                    .build()
    );

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<OrderedWriting>> BOOK_WRITING = DATA_COMPONENTS.register(
            "book_writing",
            () -> DataComponentType.<OrderedWriting>builder()
                    .persistent(OrderedWriting.CODEC)
                    .networkSynchronized(OrderedWriting.STREAM_CODEC)
                    .cacheEncoding()
                    .build()
    );

    /**
     * This uses the same string encoding as link_destination_name, so the same network length
     * limit applies.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> BOOK_AUTHOR = DATA_COMPONENTS.register(
            "book_author",
            () -> DataComponentType.<String>builder()
                    .persistent(Codec.STRING)
                    .networkSynchronized(ByteBufCodecs.STRING_UTF8)
                    .cacheEncoding()
                    .build()
    );

    /**
     * The range check applies only to the saved codec, so a value of -1 fails to encode or decode
     * on disk. The var-int stream codec carries any int, and it writes a negative value in five
     * bytes.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> AGE_INSTABILITY_SCORE = DATA_COMPONENTS.register(
            "age_instability_score",
            () -> DataComponentType.<Integer>builder()
                    .persistent(Codec.intRange(0, Integer.MAX_VALUE))
                    .networkSynchronized(ByteBufCodecs.VAR_INT)
                    .cacheEncoding()
                    .build()
    );

    /**
     * Both bounds are inclusive, so 16 saves and 17 fails. Every allowed value is below 128, so on
     * the network it always fits in a single var-int byte.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> INK_REMAINING = DATA_COMPONENTS.register(
            "ink_remaining",
            () -> DataComponentType.<Integer>builder()
                    .persistent(Codec.intRange(0, 16))
                    .networkSynchronized(ByteBufCodecs.VAR_INT)
                    .cacheEncoding()
                    .build()
    );

    private ModDataComponents() {
    }

    /**
     * Call this during mod construction, before the registry event; otherwise none of the holders
     * above is ever bound.
     */
    public static void register(IEventBus modEventBus) {
        DATA_COMPONENTS.register(modEventBus);
    }
}
