// Stand-in for NeoForge's RegisterSpecialModelRendererEvent: registers special item model renderer types by id.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.serialization.MapCodec;

import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterSpecialModelRendererEvent extends Event implements IModBusEvent {
    private final Map<Identifier, MapCodec<? extends SpecialModelRenderer.Unbaked<?>>> types = new LinkedHashMap<>();

    public void register(Identifier id, MapCodec<? extends SpecialModelRenderer.Unbaked<?>> codec) {
        if (types.putIfAbsent(id, codec) != null) throw new IllegalStateException("Duplicate special model renderer " + id);
    }
    public Map<Identifier, MapCodec<? extends SpecialModelRenderer.Unbaked<?>>> types() { return types; }
}
