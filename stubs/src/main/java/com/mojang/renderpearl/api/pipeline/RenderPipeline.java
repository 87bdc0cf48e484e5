// Stand-in for RenderPearl's RenderPipeline: a named pipeline description that can be copied and changed.
package com.mojang.renderpearl.api.pipeline;

import net.minecraft.resources.Identifier;

public record RenderPipeline(Identifier getLocation, ColorTargetState getColorTargetState) {
    public Builder toBuilder() { return new Builder(getLocation, getColorTargetState); }

    public static final class Builder {
        private Identifier location;
        private ColorTargetState colorTarget;
        Builder(Identifier location, ColorTargetState colorTarget) { this.location = location; this.colorTarget = colorTarget; }
        public Builder withLocation(Identifier location) { this.location = location; return this; }
        public Builder withColorTargetState(ColorTargetState state) { this.colorTarget = state; return this; }
        public RenderPipeline build() { return new RenderPipeline(location, colorTarget); }
    }
}
