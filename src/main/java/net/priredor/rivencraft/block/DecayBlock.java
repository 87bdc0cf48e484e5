/*
 * Decay blocks in four colours. Only WHITE deals damage: 1 point of magic damage to an entity
 * stepping on it. This happens only on the server, when the decay and world-mutation settings are
 * both on and PortInstabilityRuntime counts the level as an age.
 */
package net.priredor.rivencraft.block;

import java.util.Locale;

import net.priredor.rivencraft.age.PortInstabilityConfig;
import net.priredor.rivencraft.age.PortInstabilityRuntime;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public final class DecayBlock extends Block {
    public static final EnumProperty<Color> COLOR = EnumProperty.create("color", Color.class);

    public DecayBlock(Properties properties) {
        super(properties);
        // Blocks placed without a colour are BLUE, which never deals damage.
        registerDefaultState(stateDefinition.any().setValue(COLOR, Color.BLUE));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(COLOR); }

    @Override public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
        if (level instanceof ServerLevel server
                && state.getValue(COLOR) == Color.WHITE
                && PortInstabilityConfig.decayEnabled()
                && PortInstabilityConfig.instabilityWorldMutation()
                && PortInstabilityRuntime.isAge(server)) entity.hurtServer(server, level.damageSources().magic(), 1.0F);
        // The parent stepOn runs whether or not damage was dealt.
        super.stepOn(level, pos, state, entity);
    }

    public enum Color implements StringRepresentable { BLUE, PURPLE, RED, WHITE;
        /**
         * Serialized names are the lower-case constant names, for example "white", using the root
         * locale so the result does not depend on the system language.
         */
        @Override public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
    }
}
