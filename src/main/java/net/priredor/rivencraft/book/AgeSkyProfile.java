/*
 * Builds the sky description for an Age and answers lighting questions about it. A profile comes
 * from one of two sources. With a written plan, the active symbols are replayed in order, so
 * color, number and modifier symbols apply to the next sky or celestial symbol. Without a plan, a
 * seeded Random supplies the sky. The result holds a style, an optional sky color (-1 when none)
 * and a list of suns and moons. lightAt, eclipseFor and eclipseAt place each body on a circular
 * orbit at a given day time to compute light and eclipse strength.
 */
package net.priredor.rivencraft.book;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.priredor.rivencraft.writing.SymbolSemantics;
import net.minecraft.world.phys.Vec3;

/**
 * Deterministic random sky state and the compiled sky semantics.
 */
public record AgeSkyProfile(Style style, int color, List<Body> bodies) {
   /**
    * Ages that have no plan and a generation version below this get an inherited profile with no
    * bodies.
    */
   public static final int RANDOM_SKY_GENERATION_VERSION = 17;
   /**
    * Shared palette used by color() for named colors and by randomColor(); color() maps each name
    * to one index here.
    */
   private static final int[] COLORS = {12012112, 14254923, 14402932, 5942144, 7317727, 9990329, 14015457, 2434353};

   /**
    * Copies the list so the record can't be changed through the caller's list, then enforces the
    * ten-sun and ten-moon cap. Every non-SUN body counts as a moon.
    */
   public AgeSkyProfile {
      bodies = List.copyOf(bodies);
      long suns = bodies.stream().filter(body -> body.kind() == Kind.SUN).count();
      long moons = bodies.size() - suns;
      if (suns > 10 || moons > 10) {
         throw new IllegalArgumentException("An Age may have at most ten suns and ten moons");
      }
   }

   /**
    * A plan always wins over the seed. Without one, the version check chooses between a seeded
    * random sky and an empty inherited profile, which custom() reports as false.
    */
   public static AgeSkyProfile forAge(AgeDefinition age) {
      if (age.plan() != null) {
         return compile(age.plan(), age.traits());
      }
      return age.generationVersion() >= RANDOM_SKY_GENERATION_VERSION
         ? random(age.seed(), age.traits())
         : new AgeSkyProfile(Style.INHERITED, -1, List.of());
   }

   public static AgeSkyProfile random(long seed, AgeTraits traits) {
      // The fixed XOR keeps this stream from being the raw Age-seed stream. Because
      // java.util.Random is deterministic, the same seed always yields the same sky, and
      // reordering any draw below would change the sky of every existing Age.
      Random random = new Random(seed ^ 0x534b5950524f464cL);
      // Any style can be drawn, including INHERITED and STATIC.
      Style style = Style.values()[random.nextInt(Style.values().length)];
      int color = randomColor(random);
      // Zero to three of each kind, well inside the constructor's cap of ten.
      int suns = random.nextInt(4);
      int moons = random.nextInt(4);
      List<Body> bodies = new ArrayList<>();
      for (int i = 0; i < suns; i++) {
         // Each body gets a size from 0.75 to under 1.75, a bearing from 0 to under 360 degrees, a
         // phase from 0 to under 1 turn and a random direction; all bodies share the traits'
         // period.
         bodies.add(new Body(
            Kind.SUN,
            randomColor(random),
            0.75F + random.nextFloat(),
            random.nextFloat() * 360.0F,
            traits.celestialPeriod(),
            random.nextFloat(),
            random.nextBoolean()
         ));
      }
      for (int i = 0; i < moons; i++) {
         bodies.add(new Body(
            Kind.MOON,
            randomColor(random),
            0.75F + random.nextFloat(),
            random.nextFloat() * 360.0F,
            traits.celestialPeriod(),
            random.nextFloat(),
            random.nextBoolean()
         ));
      }
      return new AgeSkyProfile(style, color, bodies);
   }

   /**
    * Replays the active symbols in written order as a small state machine. Modifiers accumulate
    * into period, angle, phase, size, colors and direction. Each CELESTIAL symbol emits its bodies
    * from that state and then resets it, so a modifier only affects the next celestial written
    * after it.
    */
   public static AgeSkyProfile compile(AgeGenerationPlan plan, AgeTraits traits) {
      if (plan == null) {
         return new AgeSkyProfile(Style.INHERITED, -1, List.of());
      }
      Style style = Style.INHERITED;
      // The sky color comes from a separate pass over the same symbols, which gives color runs
      // closed by a SKY symbol, or left open at the end, to the sky.
      int color = authoredSkyColor(plan);
      // Decides whether a normal_time symbol emits explicit bodies.
      boolean customBodies = hasCustomCelestials(plan);
      List<Body> bodies = new ArrayList<>();
      Set<Integer> active = new HashSet<>(plan.activeSymbolIndices());
      // Default angle and phase come from traits selected by the Age seed, so an unmodified body
      // still varies per Age.
      AgeTraits seeded = AgeTraits.select(plan.ageSeed());
      double period = 1.0D;
      float angle = seeded.celestialAngle();
      float phase = seeded.celestialPhase();
      float size = 1.0F;
      List<Integer> bodyColors = new ArrayList<>();
      ColorAccumulator pendingColors = new ColorAccumulator();
      Double pendingNumber = null;
      boolean clockwise = true;
      for (AgeGenerationPlan.ResolvedSymbol symbol : plan.symbols()) {
         if (!active.contains(symbol.index())) {
            continue;
         }
         SymbolSemantics semantics = symbol.semantics();
         // A number applies only to the symbol right after it: it is captured here, then cleared
         // for every role except COLOR_NUMBER, which replaces it. Example: number 12 then a red
         // COLOR gives red with 12, while a red COLOR with no number before it uses a seeded value
         // from 0 to 24.
         Double number = pendingNumber;
         pendingNumber = semantics.role() == SymbolSemantics.Role.COLOR_NUMBER ? pendingNumber : null;
         switch (semantics.role()) {
            case SKY -> {
               // Colors written before a SKY symbol belong to the sky (see authoredSkyColor), so
               // they must not carry over to the next body.
               pendingColors.clear();
               String value = ((SymbolSemantics.ChoiceValue) semantics.value()).id();
               style = switch (value) {
                  case "overworld" -> Style.OVERWORLD;
                  case "nether" -> Style.NETHER;
                  case "end" -> Style.END;
                  case "static" -> Style.STATIC;
                  default -> throw new IllegalArgumentException("Unknown sky style");
               };
            }
            case COLOR_NUMBER -> pendingNumber = ((SymbolSemantics.NumberValue) semantics.value()).amount();
            case COLOR -> pendingColors.add(
               ((SymbolSemantics.ChoiceValue) semantics.value()).id(),
               number == null ? randomColorNumber(plan.ageSeed(), symbol.index()) : number.intValue()
            );
            // The preceding number, or null, is handed to CelestialPageValues along with the
            // modifier's own value.
            case PERIOD_MODIFIER -> period = CelestialPageValues.value(semantics, number);
            case ANGLE_MODIFIER -> angle = (float)CelestialPageValues.value(semantics, number);
            // Dividing by 360 turns degrees into the fraction of a turn that Body.phase holds, so
            // 90 becomes 0.25.
            case PHASE_MODIFIER -> phase = (float)(CelestialPageValues.value(semantics, number) / 360.0D);
            case SIZE_MODIFIER -> size = (float)CelestialPageValues.value(semantics, number);
            case CELESTIAL_COLOR -> bodyColors.add(color(((SymbolSemantics.ChoiceValue) semantics.value()).id()));
            case DIRECTION_MODIFIER -> clockwise =
               ((SymbolSemantics.ChoiceValue) semantics.value()).id().equals("clockwise");
            case CELESTIAL -> {
               String value = ((SymbolSemantics.ChoiceValue) semantics.value()).id();
               // Shared-color symbols take precedence over CELESTIAL_COLOR ones; with neither, the
               // body is white (0xFFFFFF).
               int bodyColor = pendingColors.written()
                  ? pendingColors.rgb()
                  : bodyColors.isEmpty() ? 0xFFFFFF : mixColors(bodyColors);
               // normal_time adds a sun and a moon only when the plan has custom celestials. The
               // moon gets size 1 and the opposite phase; for example, phase 0.8 gives (0.8 + 0.5)
               // % 1 = 0.3.
               if (value.equals("normal_time")) {
                  if (customBodies) {
                     bodies.add(new Body(Kind.SUN, bodyColor, size, angle, period, phase, clockwise));
                     bodies.add(new Body(Kind.MOON, bodyColor, 1.0F, angle, period, (phase + 0.5F) % 1.0F, clockwise));
                  }
               } else {
                  bodies.add(new Body(
                     value.equals("sun") ? Kind.SUN : Kind.MOON,
                     bodyColor,
                     size,
                     angle,
                     period,
                     phase,
                     clockwise
                  ));
               }
               // Reset so the next CELESTIAL starts from the defaults rather than from this body's
               // modifiers.
               period = 1.0D;
               angle = seeded.celestialAngle();
               phase = seeded.celestialPhase();
               size = 1.0F;
               bodyColors.clear();
               pendingColors.clear();
               clockwise = true;
            }
            default -> {
            }
         }
      }
      // When there is no active CELESTIAL symbol at all, the seeded random bodies are added, using
      // the seed-selected traits for their period.
      if (plan.activeSymbols().stream()
         .noneMatch(symbol -> symbol.semantics().role() == SymbolSemantics.Role.CELESTIAL)) {
         bodies.addAll(random(plan.ageSeed(), seeded).bodies());
      }
      return new AgeSkyProfile(style, color, bodies);
   }

   /**
    * Averages each channel, rounding half up. For [0xFF0000, 0x0000FF], red is (255 + 1) / 2 = 128
    * and blue is 128, giving 0x800080. An empty list returns -1, the profile's no-color value.
    */
   public static int mixColors(List<Integer> colors) {
      if (colors.isEmpty()) {
         return -1;
      }
      long red = 0L;
      long green = 0L;
      long blue = 0L;
      for (int color : colors) {
         red += (color >> 16) & 255;
         green += (color >> 8) & 255;
         blue += color & 255;
      }
      int count = colors.size();
      return ((int)((red + count / 2) / count) << 16)
         | ((int)((green + count / 2) / count) << 8)
         | (int)((blue + count / 2) / count);
   }

   /**
    * Collects COLOR runs in one scan. A run closed by SKY becomes the sky color, and so does a run
    * left open at the end. A run closed by CELESTIAL is dropped, because compile gives it to that
    * body. A later run overwrites an earlier one. Only when no run set a color are the SKY_COLOR
    * symbols averaged, giving -1 if there are none.
    */
   public static int authoredSkyColor(AgeGenerationPlan plan) {
      if (plan == null) {
         return -1;
      }
      ColorAccumulator pending = new ColorAccumulator();
      Integer multiplier = null;
      int skyColor = -1;
      List<Integer> legacyColors = new ArrayList<>();
      Set<Integer> active = new HashSet<>(plan.activeSymbolIndices());
      for (AgeGenerationPlan.ResolvedSymbol symbol : plan.symbols()) {
         if (!active.contains(symbol.index())) continue;
         SymbolSemantics semantics = symbol.semantics();
         // A multiplier survives only across COLOR and COLOR_NUMBER symbols; any other role drops
         // it.
         multiplier = semantics.role() == SymbolSemantics.Role.COLOR
            || semantics.role() == SymbolSemantics.Role.COLOR_NUMBER ? multiplier : null;
         switch (semantics.role()) {
            case SKY -> {
               if (pending.written()) skyColor = pending.rgb();
               pending.clear();
            }
            case COLOR_NUMBER -> multiplier = (int)((SymbolSemantics.NumberValue) semantics.value()).amount();
            case COLOR -> {
               pending.add(
                  ((SymbolSemantics.ChoiceValue) semantics.value()).id(),
                  multiplier == null ? randomColorNumber(plan.ageSeed(), symbol.index()) : multiplier
               );
               // Each multiplier is used by one COLOR only; a second COLOR in a row falls back to
               // the seeded number.
               multiplier = null;
            }
            case CELESTIAL -> pending.clear();
            case SKY_COLOR -> legacyColors.add(color(
               ((SymbolSemantics.ChoiceValue) semantics.value()).id()
            ));
            default -> {
            }
         }
      }
      if (pending.written()) skyColor = pending.rgb();
      return skyColor != -1 ? skyColor : mixColors(legacyColors);
   }

   /**
    * Gives the same value from 0 to 24 for a given seed and page index. The index is offset by one
    * and scaled, so the value depends on the page as well as the seed.
    */
   private static int randomColorNumber(long ageSeed, int pageIndex) {
      return new Random(ageSeed ^ (0x9e3779b97f4a7c15L * (pageIndex + 1L))).nextInt(25);
   }

   /**
    * Adds weighted color symbols into signed channel totals that are clamped only when read, so
    * black can cancel earlier additions. The written flag tells an empty run apart from one whose
    * colors happened to sum to zero.
    */
   private static final class ColorAccumulator {
      private int red;
      private int green;
      private int blue;
      private boolean written;

      void add(String color, int multiplier) {
         // Each multiplier step is worth 10 per channel. Blue with 12 adds 120; white with 30 adds
         // 300 to each channel, which rgb() later clamps to 255.
         int amount = multiplier * 10;
         written = true;
         switch (color) {
            case "red" -> red += amount;
            case "green" -> green += amount;
            case "blue" -> blue += amount;
            case "white" -> {
               red += amount;
               green += amount;
               blue += amount;
            }
            case "black" -> {
               red -= amount;
               green -= amount;
               blue -= amount;
            }
            default -> throw new IllegalArgumentException("Unknown shared color " + color);
         }
      }

      boolean written() {
         return written;
      }

      int rgb() {
         return (clamp(red) << 16) | (clamp(green) << 8) | clamp(blue);
      }

      void clear() {
         red = 0;
         green = 0;
         blue = 0;
         written = false;
      }

      private static int clamp(int channel) {
         return Math.max(0, Math.min(255, channel));
      }
   }

   private static int randomColor(Random random) {
      // Mixes one to three palette entries, picked with replacement.
      int count = 1 + random.nextInt(3);
      List<Integer> colors = new ArrayList<>(count);
      for (int i = 0; i < count; i++) {
         colors.add(COLORS[random.nextInt(COLORS.length)]);
      }
      return mixColors(colors);
   }

   /**
    * True when a color run directly precedes a celestial, or when any active symbol is a
    * non-normal_time celestial or a body color, size, angle or direction modifier. Period and
    * phase modifiers alone don't count.
    */
   public static boolean hasCustomCelestials(AgeGenerationPlan plan) {
      return plan != null && (hasColorForCelestial(plan) || plan.activeSymbols().stream().anyMatch(symbol ->
         symbol.semantics().role() == SymbolSemantics.Role.CELESTIAL
            && !((SymbolSemantics.ChoiceValue) symbol.semantics().value()).id().equals("normal_time")
            || symbol.semantics().role() == SymbolSemantics.Role.CELESTIAL_COLOR
            || symbol.semantics().role() == SymbolSemantics.Role.SIZE_MODIFIER
            || symbol.semantics().role() == SymbolSemantics.Role.ANGLE_MODIFIER
            || symbol.semantics().role() == SymbolSemantics.Role.DIRECTION_MODIFIER
      ));
   }

   /**
    * Returns true when a COLOR is followed by a CELESTIAL with no SKY in between.
    */
   private static boolean hasColorForCelestial(AgeGenerationPlan plan) {
      Set<Integer> active = new HashSet<>(plan.activeSymbolIndices());
      boolean pending = false;
      for (AgeGenerationPlan.ResolvedSymbol symbol : plan.symbols()) {
         if (!active.contains(symbol.index())) continue;
         switch (symbol.semantics().role()) {
            case SKY -> pending = false;
            case COLOR -> pending = true;
            case CELESTIAL -> {
               if (pending) return true;
               pending = false;
            }
            default -> {
            }
         }
      }
      return false;
   }

   /**
    * A profile with no sky color, no bodies and a style other than STATIC counts as uncustomized.
    */
   public boolean custom() {
      return style == Style.STATIC || color != -1 || !bodies.isEmpty();
   }

   /**
    * Returns light from 0 to 1 at a day time in ticks, one orbit taking 24000 ticks times the
    * body's period. Example: a sun with period 1 and phase 0 has orbit 0 and altitude cos 0 = 1 at
    * day time 0. At 6000 its orbit is 0.25 and its altitude 0, so it adds nothing.
    */
   public float lightAt(double dayTime) {
      float sunlight = 0.0F;
      float moonlight = 0.0F;
      for (Body body : bodies) {
         double orbit;
         // A zero period fixes the body at its phase, which also avoids dividing by zero.
         if (body.period() == 0.0D) {
            orbit = body.phase();
         } else {
            double direction = body.clockwise() ? 1.0D : -1.0D;
            orbit = direction * dayTime / (24000.0D * body.period()) + body.phase();
         }
         float altitude = (float)Math.cos(orbit * Math.PI * 2.0D);
         if (altitude <= 0.0F) {
            continue;
         }
         if (body.kind() == Kind.SUN) {
            // An eclipse dims a sun by up to 85 percent.
            sunlight += altitude * (1.0F - 0.85F * eclipseFor(body, dayTime));
         } else {
            moonlight += altitude * 0.18F;
         }
      }
      // Moons only matter when no sun is above the horizon; the sum is capped at 1.
      return Math.min(1.0F, sunlight > 0.0F ? sunlight : moonlight);
   }

   /**
    * Measures how far a body is covered by the closest body of the other kind. The value is 1 when
    * their directions align and falls linearly to 0 once the angle between them reaches the sum of
    * their angular radii.
    */
   public float eclipseFor(Body body, double dayTime) {
      float strongest = 0.0F;
      Vec3 bodyDirection = direction(body, dayTime);
      for (Body other : bodies) {
         if (other.kind() == body.kind()) continue;
         // Clamped because rounding can push a dot product of unit vectors past 1, where acos
         // returns NaN.
         double dot = Math.max(-1.0D, Math.min(1.0D, bodyDirection.dot(direction(other, dayTime))));
         double separation = Math.acos(dot);
         // Angular radius from a base of 30 for suns and 20 for moons, scaled by size. At size 1
         // that is atan(0.075) for a sun and atan(0.05) for a moon, so the two start to overlap
         // once they are less than about 0.125 rad apart.
         double bodyRadius = Math.atan((body.kind() == Kind.SUN ? 30.0D : 20.0D) * body.size() * 0.25D / 100.0D);
         double otherRadius = Math.atan((other.kind() == Kind.SUN ? 30.0D : 20.0D) * other.size() * 0.25D / 100.0D);
         double threshold = bodyRadius + otherRadius;
         if (threshold > 0.0D) {
            strongest = Math.max(strongest, (float)Math.max(0.0D, 1.0D - separation / threshold));
         }
      }
      return strongest;
   }

   public float eclipseAt(double dayTime) {
      float strongest = 0.0F;
      for (Body body : bodies) {
         // Only suns above the horizon can produce a visible eclipse.
         if (body.kind() == Kind.SUN && direction(body, dayTime).y > 0.0D) {
            strongest = Math.max(strongest, eclipseFor(body, dayTime));
         }
      }
      return strongest;
   }

   /**
    * Uses the same orbit as lightAt, so y equals the altitude computed there. The bearing from
    * angle turns the orbit's plane about the vertical; at angle 0 the body swings along z.
    */
   private static Vec3 direction(Body body, double dayTime) {
      double orbit = body.period() == 0.0D
         ? body.phase()
         : (body.clockwise() ? 1.0D : -1.0D) * dayTime / (24000.0D * body.period()) + body.phase();
      double tilt = orbit * Math.PI * 2.0D;
      double bearing = Math.toRadians(body.angle());
      double lateral = Math.sin(tilt);
      return new Vec3(Math.sin(bearing) * lateral, Math.cos(tilt), Math.cos(bearing) * lateral);
   }

   /**
    * Unknown names throw rather than fall back to a default.
    */
   public static int color(String name) {
      return switch (name) {
         case "red" -> COLORS[0];
         case "orange" -> COLORS[1];
         case "yellow" -> COLORS[2];
         case "green" -> COLORS[3];
         case "blue" -> COLORS[4];
         case "purple" -> COLORS[5];
         case "white" -> COLORS[6];
         case "black" -> COLORS[7];
         default -> throw new IllegalArgumentException("Unknown sky color " + name);
      };
   }

   public enum Style {
      INHERITED,
      OVERWORLD,
      NETHER,
      END,
      STATIC
   }

   public enum Kind {
      SUN,
      MOON
   }

   public record Body(
      Kind kind,
      int color,
      float size,
      float angle,
      double period,
      float phase,
      boolean clockwise
   ) {
   }
}
