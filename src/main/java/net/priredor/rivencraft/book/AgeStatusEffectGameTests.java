/*
 * Game tests for the Age status-effect providers. They check the durations and open-sky rule kept
 * from the legacy potion cards, and which entities a provider may target. They also check that a
 * provider run against the test level with an Age context applies nothing and leaves the Age's
 * budget untouched. Each test calls succeed() once all its assertions pass.
 */
package net.priredor.rivencraft.book;

import java.util.List;
import java.util.UUID;

import net.priredor.rivencraft.config.RivencraftConfig;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With template prefixing turned off, template "empty" names the structure directly rather than a
 * name prefixed with this class's name.
 */
@GameTestHolder("rivencraft")
@PrefixGameTestTemplate(false)
public final class AgeStatusEffectGameTests {
   private AgeStatusEffectGameTests() {
   }

   @GameTest(template = "empty")
   public static void legacyPotionMappingRetainsShortDurationsAndSkyRule(GameTestHelper helper) {
      helper.assertValueEqual(AgeStatusEffectProviders.legacyDuration(id("wither")), 30,
         "Legacy Wither lasts only 30 ticks per application");
      helper.assertValueEqual(AgeStatusEffectProviders.legacyDuration(id("poison_global")), 80,
         "Global Poison retains Legacy's 80-tick duration");
      helper.assertValueEqual(AgeStatusEffectProviders.legacyDuration(id("enemyregen_global")), 200,
         "The enemy regeneration card retains its 200-tick duration");
      // The local and global versions of the same effect differ in the sky rule: only the local
      // one needs open sky.
      helper.assertTrue(AgeStatusEffectProviders.localRequiresSky(id("poison"))
            && !AgeStatusEffectProviders.localRequiresSky(id("poison_global")),
         "Only local potion cards require open sky");
      helper.succeed();
   }

   @GameTest(template = "empty")
   public static void generalDebuffsIncludeLivingEntitiesButCreativePlayersAreExempt(GameTestHelper helper) {
      // Setup and config are asserted first, so a failing eligibility check points at
      // eligibleTarget rather than at the mock entities or disabled config settings.
      Player player = helper.makeMockPlayer(GameType.SURVIVAL);
      Cow cow = helper.spawnWithNoFreeWill(EntityType.COW, new BlockPos(1, 1, 1));
      Spider hostile = helper.spawnWithNoFreeWill(EntityType.SPIDER, new BlockPos(2, 1, 1));
      helper.assertTrue(player.isAlive(), "Mock survival player must be alive");
      helper.assertTrue(player.level() == helper.getLevel(), "Mock survival player must be in the test level");
      helper.assertTrue(!player.isCreative() && !player.isSpectator(), "Mock survival player must not be creative or spectator");
      helper.assertTrue(RivencraftConfig.statusEffectsPlayers(), "Player status effects must be enabled");
      helper.assertTrue(AgeStatusEffectProviders.eligibleTarget(helper.getLevel(), player, id("poison_global")),
         "A survival player is eligible for a general Legacy debuff");
      helper.assertTrue(AgeStatusEffectProviders.eligibleTarget(helper.getLevel(), cow, id("poison_global")),
         "General Legacy debuffs are not limited to players");
      helper.assertTrue(hostile.isAlive() && hostile.level() == helper.getLevel(), "Mock hostile mob must be alive in the test level");
      helper.assertTrue(RivencraftConfig.statusEffectsHostiles(), "Hostile status effects must be enabled");
      // The spider must start without regeneration and be able to accept it; otherwise a rejected
      // enemy buff could come from the mob rather than the provider.
      helper.assertTrue(hostile.getEffect(MobEffects.REGENERATION) == null, "Mock hostile mob must not already have regeneration");
      helper.assertTrue(hostile.canBeAffected(new MobEffectInstance(MobEffects.REGENERATION, 200, 0)), "Mock hostile mob must accept regeneration");
      helper.assertTrue(AgeStatusEffectProviders.eligibleTarget(helper.getLevel(), hostile, id("enemyregen_global")),
         "Hostile mobs can receive the enemy buff");
      helper.assertTrue(!AgeStatusEffectProviders.eligibleTarget(helper.getLevel(), cow, id("enemyregen_global")),
         "Passive mobs do not receive the adapted enemy buff");
      // Creative and spectator players are checked against the same global debuff the survival
      // player passed.
      Player creative = helper.makeMockPlayer(GameType.CREATIVE);
      helper.assertTrue(!AgeStatusEffectProviders.eligibleTarget(helper.getLevel(), creative, id("poison_global")),
         "Creative players must be exempt");
      Player spectator = helper.makeMockPlayer(GameType.SPECTATOR);
      helper.assertTrue(!AgeStatusEffectProviders.eligibleTarget(helper.getLevel(), spectator, id("poison_global")),
         "Spectators must be exempt");
      helper.succeed();
   }

   @GameTest(template = "empty")
   public static void overworldCannotRunAnAgeStatusProvider(GameTestHelper helper) {
      ServerPlayer player = helper.makeMockServerPlayerInLevel();
      player.setGameMode(GameType.SURVIVAL);
      UUID ageId = UUID.randomUUID();
      // The Age has its own dimension id, while the context below holds the helper's level, so the
      // provider is asked to act in a level that is not the Age's.
      AgeDefinition age = new AgeDefinition(ageId, "Isolated", 100L, AgeGenerationProfiles.STANDARD,
         17, 0L, AgeDefinition.dimensionId(ageId), null, AgeTraits.LEGACY_DEFAULTS);
      // A budget of one lets the test show that a rejected attempt spends nothing, since remaining
      // must still be 1 afterwards.
      AgeInstabilityRuntime.Budget budget = new AgeInstabilityRuntime.Budget(1);
      AgeInstabilityRuntime.Context context = new AgeInstabilityRuntime.Context(
         helper.getLevel(), age, List.of(player.chunkPosition()),
         helper.getLevel().getServer().getTickCount(), budget);

      AgeStatusEffectProviders.apply(context, id("poison_global"), 1);

      helper.assertTrue(player.getEffect(MobEffects.POISON) == null,
         "An Age provider must not apply in the Overworld");
      helper.assertValueEqual(budget.remaining(), 1,
         "A rejected cross-world attempt must not consume the Age budget");
      helper.succeed();
   }

   /**
    * Builds ids in the rivencraft namespace for the provider lookups.
    */
   private static ResourceLocation id(String path) {
      return ResourceLocation.fromNamespaceAndPath("rivencraft", path);
   }
}
