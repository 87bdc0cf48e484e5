// Stand-in for Minecraft's DataComponents: the vanilla component types the mod and the stand-ins use.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import java.util.function.UnaryOperator;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;

/**
 * Only these five types are registered here, so any other vanilla component id is absent from
 * DATA_COMPONENT_TYPE, unlike Minecraft, which registers every vanilla component.
 */
public final class DataComponents {
    private DataComponents() {}
    // Names are kept as plain text: the stand-in does not serialize styled components.
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", b -> b
            .persistent(Codec.STRING.xmap(Component::literal, Component::getString))
            .networkSynchronized(ByteBufCodecs.STRING_UTF8.map(Component::literal, Component::getString)));
    public static final DataComponentType<Component> ITEM_NAME = register("item_name", b -> b
            .persistent(Codec.STRING.xmap(Component::literal, Component::getString))
            .networkSynchronized(ByteBufCodecs.STRING_UTF8.map(Component::literal, Component::getString)));
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", b -> b
            .persistent(Codec.intRange(1, 99)).networkSynchronized(ByteBufCodecs.VAR_INT));
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage", b -> b
            .persistent(Codec.intRange(1, Integer.MAX_VALUE)).networkSynchronized(ByteBufCodecs.VAR_INT));
    public static final DataComponentType<Integer> DAMAGE = register("damage", b -> b
            .persistent(Codec.intRange(0, Integer.MAX_VALUE)).networkSynchronized(ByteBufCodecs.VAR_INT));

    private static <T> DataComponentType<T> register(String name, UnaryOperator<DataComponentType.Builder<T>> builder) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.withDefaultNamespace(name),
                builder.apply(DataComponentType.builder()).build());
    }
}
