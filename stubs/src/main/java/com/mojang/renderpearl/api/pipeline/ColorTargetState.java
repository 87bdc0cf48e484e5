// Stand-in for RenderPearl's ColorTargetState: the blending of a pipeline's colour target.
package com.mojang.renderpearl.api.pipeline;

import java.util.Optional;

public record ColorTargetState(Optional<BlendFunction> blend) {
    public static final ColorTargetState DEFAULT = new ColorTargetState(Optional.empty());
    public ColorTargetState(BlendFunction blend) { this(Optional.of(blend)); }
}
