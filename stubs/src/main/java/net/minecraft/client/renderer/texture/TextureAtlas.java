// Stand-in for Minecraft's TextureAtlas: hands out one sprite per id (each covers the whole atlas).
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureAtlas extends AbstractTexture {
    private final Identifier location;
    private final Map<Identifier, TextureAtlasSprite> sprites = new HashMap<>();

    public TextureAtlas(Identifier location) {
        super(location.toString(), 16, 16);
        this.location = location;
    }

    public TextureAtlasSprite getSprite(Identifier id) {
        return sprites.computeIfAbsent(id, key -> new TextureAtlasSprite(location, key, 0F, 1F, 0F, 1F));
    }
}
