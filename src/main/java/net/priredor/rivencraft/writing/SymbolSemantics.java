/*
 * Parses and validates the semantic part of a symbol definition: a JSON object with exactly a role
 * and a value. parse looks up the Role by its string id and reads the value according to that
 * role's Kind into one of three Value records. It then hands both to the canonical constructor,
 * which runs Role.accepts, so every SymbolSemantics, whether parsed or built directly, holds a
 * value its role allows. Failures throw IllegalArgumentException with a message naming the field,
 * and for rejected values the expected form comes from Role.expected.
 */
package net.priredor.rivencraft.writing;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Arrays;
import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public record SymbolSemantics(Role role, Value value) {
    public SymbolSemantics {
        Objects.requireNonNull(role, "role");
        Objects.requireNonNull(value, "value");
        // Both parse and direct construction pass through this check, so range and choice rules
        // live in one place; for example SIZE_MODIFIER with NumberValue(4.0) throws, and the
        // message cites [0.25, 3].
        if (!role.accepts(value)) {
            throw new IllegalArgumentException("Invalid semantics.value for role '" + role.id + "': " + value
                    + "; expected " + role.expected());
        }
    }

    public static SymbolSemantics parse(JsonElement element) {
        if (element == null || !element.isJsonObject()) {
            throw new IllegalArgumentException("'semantics' must be an object");
        }
        JsonObject object = element.getAsJsonObject();
        // Any key besides role and value is rejected, so a misspelled field such as 'vlaue' fails
        // instead of being silently ignored.
        for (var key : object.keySet()) {
            if (!key.equals("role") && !key.equals("value")) {
                throw new IllegalArgumentException("Unknown semantics field '" + key + "'");
            }
        }

        var roleId = SymbolDefinition.requiredString(object, "role");
        // Linear search over the Role constants for an exact id match, e.g. 'sky_color' finds
        // SKY_COLOR; case is not folded, so 'Sky_Color' is unknown.
        var role = Arrays.stream(Role.values())
                .filter(candidate -> candidate.id.equals(roleId))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown semantic role '" + roleId + "'"));
        var valueElement = object.get("value");
        // Only a JSON primitive passes, so arrays, objects and JSON null for value all fail here
        // before the role-specific read.
        if (valueElement == null || !valueElement.isJsonPrimitive()) {
            throw new IllegalArgumentException("'semantics.value' is required");
        }

        JsonPrimitive primitive = valueElement.getAsJsonPrimitive();
        // The role's kind decides how the value is read; the cast on the first arm gives the
        // switch expression the common Value type. Choice strings are not checked against the
        // allowed set here; the constructor does that through accepts.
        var value = switch (role.kind) {
            case RESOURCE -> (Value) new ResourceValue(SymbolDefinition.requiredResourceLocation(object, "value"));
            case CHOICE -> new ChoiceValue(SymbolDefinition.requiredString(object, "value"));
            case NUMBER -> {
                // Needed because a string primitive such as "1.5" would otherwise still be read by
                // getAsDouble; with this check only JSON numbers are accepted.
                if (!primitive.isNumber()) {
                    throw new IllegalArgumentException("'semantics.value' for " + role.id + " must be a number");
                }
                yield new NumberValue(primitive.getAsDouble());
            }
        };
        return new SymbolSemantics(role, value);
    }

    public sealed interface Value permits ResourceValue, ChoiceValue, NumberValue {}

    public record ResourceValue(ResourceLocation id) implements Value {
        public ResourceValue {
            Objects.requireNonNull(id, "id");
        }
    }

    public record ChoiceValue(String id) implements Value {
        public ChoiceValue {
            Objects.requireNonNull(id, "id");
        }
    }

    /**
     * Rejecting NaN and infinities at construction means the range comparisons in Role.accepts
     * only ever see ordinary numbers.
     */
    public record NumberValue(double amount) implements Value {
        public NumberValue {
            if (!Double.isFinite(amount)) {
                throw new IllegalArgumentException("Semantic numeric value must be finite");
            }
        }
    }

    /**
     * Each role pairs its serialized id with a Kind and, for CHOICE roles, the allowed strings;
     * RESOURCE and NUMBER roles get an empty choice set.
     */
    public enum Role {
        TERRAIN("terrain", Kind.RESOURCE),
        BIOME_CONTROLLER("biome_controller", Kind.CHOICE, "native", "single", "tiled",
                "grid", "tiny", "small", "medium", "large", "huge"),
        BIOME("biome", Kind.RESOURCE),
        LIGHTING("lighting", Kind.CHOICE, "normal", "dark", "bright"),
        SKY("sky", Kind.CHOICE, "overworld", "nether", "end", "static"),
        SKY_COLOR("sky_color", Kind.CHOICE, "red", "orange", "yellow", "green", "blue", "purple", "white", "black"),
        COLOR("color", Kind.CHOICE, "red", "green", "blue", "black", "white"),
        COLOR_NUMBER("color_number", Kind.NUMBER),
        WEATHER("weather", Kind.CHOICE, "normal", "fast", "slow", "off", "always", "cloudy", "rain", "snow", "storm"),
        SEASON("season", Kind.CHOICE, "no_seasons", "seasons", "eternal_winter", "eternal_summer", "eternal_fall", "eternal_spring"),
        CELESTIAL("celestial", Kind.CHOICE, "normal_time", "sun", "moon"),
        CELESTIAL_COLOR("celestial_color", Kind.CHOICE, "red", "orange", "yellow", "green", "blue", "purple", "white", "black"),
        DIRECTION_MODIFIER("direction_modifier", Kind.CHOICE, "clockwise", "counterclockwise"),
        SIZE_MODIFIER("size_modifier", Kind.NUMBER),
        PERIOD_MODIFIER("period_modifier", Kind.NUMBER),
        ANGLE_MODIFIER("angle_modifier", Kind.NUMBER),
        PHASE_MODIFIER("phase_modifier", Kind.NUMBER),
        BLOCK("block", Kind.RESOURCE),
        FEATURE("feature", Kind.RESOURCE),
        ENVIRONMENT("environment", Kind.CHOICE, "accelerated"),
        CORRUPTED("corrupted", Kind.CHOICE, "large", "medium", "small");

        private final String id;
        private final Kind kind;
        private final Set<String> choices;

        Role(String id, Kind kind, String... choices) {
            this.id = id;
            this.kind = kind;
            // Set.of throws on duplicate elements, so a choice repeated within one constant would
            // fail when the enum is first loaded.
            this.choices = Set.of(choices);
        }

        public String id() {
            return id;
        }

        /**
         * RESOURCE roles accept any resource id and CHOICE roles any listed string; NUMBER roles
         * fall through to the per-role ranges below.
         */
        private boolean accepts(Value value) {
            if (kind == Kind.RESOURCE) {
                return value instanceof ResourceValue;
            }
            if (kind == Kind.CHOICE) {
                return value instanceof ChoiceValue choice && choices.contains(choice.id());
            }
            if (!(value instanceof NumberValue number)) {
                return false;
            }
            return switch (this) {
                case SIZE_MODIFIER -> number.amount() >= 0.25d && number.amount() <= 3.0d;
                case PERIOD_MODIFIER -> number.amount() >= 0.0d && number.amount() <= 2.0d;
                // The upper bound is exclusive, so 360 is rejected while 359.9 passes.
                case ANGLE_MODIFIER, PHASE_MODIFIER -> number.amount() >= 0.0d && number.amount() < 360.0d;
                // Whole numbers 0 through 24 only: 12.0 passes, 12.5 fails because Math.floor
                // gives 12.0, and 25 fails the upper bound.
                case COLOR_NUMBER -> number.amount() >= 0.0d && number.amount() <= 24.0d
                        && number.amount() == Math.floor(number.amount());
                // Non-number roles are listed instead of using default, so adding a Role constant
                // makes this switch fail to compile until it is handled; these arms are
                // unreachable after the kind checks above.
                case TERRAIN, BIOME_CONTROLLER, BIOME, LIGHTING, SKY, SKY_COLOR,
                        COLOR, WEATHER, SEASON, CELESTIAL, CELESTIAL_COLOR,
                        DIRECTION_MODIFIER, BLOCK, FEATURE, ENVIRONMENT, CORRUPTED -> false;
            };
        }

        private String expected() {
            return switch (kind) {
                case RESOURCE -> "a canonical namespaced ID";
                // Set.of has no defined iteration order, so the choices are sorted to keep the
                // message stable, e.g. LIGHTING gives [bright, dark, normal].
                case CHOICE -> "one of " + choices.stream().sorted().toList();
                // Only NUMBER roles reach this switch, so the non-number arm throws AssertionError
                // rather than returning a message.
                case NUMBER -> switch (this) {
                    case SIZE_MODIFIER -> "a finite number in [0.25, 3]";
                    case PERIOD_MODIFIER -> "a finite number in [0, 2]";
                    case COLOR_NUMBER -> "an integer D'ni digit in [0, 24]";
                    case ANGLE_MODIFIER, PHASE_MODIFIER -> "a finite number in [0, 360) degrees";
                    case TERRAIN, BIOME_CONTROLLER, BIOME, LIGHTING, SKY, SKY_COLOR,
                            COLOR, WEATHER, SEASON, CELESTIAL, CELESTIAL_COLOR,
                            DIRECTION_MODIFIER, BLOCK, FEATURE, ENVIRONMENT, CORRUPTED ->
                            throw new AssertionError(this);
                };
            };
        }
    }

    private enum Kind {
        RESOURCE, CHOICE, NUMBER
    }
}
