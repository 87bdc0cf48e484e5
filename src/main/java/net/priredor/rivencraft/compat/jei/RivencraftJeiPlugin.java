/*
 * Connects this mod's pages, portfolios, ink and writing stations to JEI. Subtype interpreters
 * give each page kind, symbol and portfolio name its own key, so JEI keeps those stacks as
 * separate entries. Extra stacks are added at registration, from the connection's registries when
 * a world is joined and otherwise from the sealed candidate ids. When the runtime is ready, the
 * plain page and portfolio stacks are removed, and any symbol pages or portfolios from the current
 * registries that are not yet listed are added. Two guide categories, writing and ink mixing,
 * share the recipe type constants with their recipes and crafting stations.
 */
package net.priredor.rivencraft.compat.jei;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.category.AbstractRecipeCategory;
import mezz.jei.api.recipe.types.IRecipeType;
import mezz.jei.api.registration.IExtraIngredientRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.ISubtypeRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.item.LinkProperties;
import net.priredor.rivencraft.item.PageItem;
import net.priredor.rivencraft.registry.ModCreativeTabs;
import net.priredor.rivencraft.writing.InkModifierIngredients;
import net.priredor.rivencraft.writing.PageContent;
import net.priredor.rivencraft.writing.PortSymbolPages;
import net.priredor.rivencraft.writing.SymbolReference;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

@JeiPlugin
public final class RivencraftJeiPlugin implements IModPlugin {
    /**
     * The categories, the recipes and the catalysts all refer to these two constants, so each
     * guide is tied to its category through the same type object.
     */
    private static final IRecipeType<WritingGuide> WRITING =
            IRecipeType.create("rivencraft", "writing", WritingGuide.class);
    private static final IRecipeType<InkMixerGuide> INK_MIXER =
            IRecipeType.create("rivencraft", "ink_mixer", InkMixerGuide.class);

    @Override
    public Identifier getPluginUid() { return Identifier.fromNamespaceAndPath("rivencraft", "jei_writing"); }

    @Override
    public void registerItemSubtypes(ISubtypeRegistration registration) {
        // The key depends on the page kind; a symbol page for rivencraft:terrain/standard gives
        // "symbol:rivencraft:terrain/standard". Link panels use the flags of LINK_PROPERTIES, or
        // the flags of NONE when that component is absent. SYMBOL and UNRESOLVED_SYMBOL pages must
        // carry a symbol, or orElseThrow fails. The switch has no default branch, so a new Kind
        // constant needs its own case here before the code compiles.
        registration.registerSubtypeInterpreter(Rivencraft.PAGE.get(), (stack, context) -> {
            PageContent content = PageItem.content(stack);
            return switch (content.kind()) {
                case BLANK -> "blank";
                case LINK_PANEL -> "link_panel:" + stack.getOrDefault(Rivencraft.LINK_PROPERTIES.get(), LinkProperties.NONE).flags();
                case SYMBOL -> "symbol:" + content.symbol().orElseThrow().id();
                case UNRESOLVED_SYMBOL -> "unresolved:" + content.symbol().orElseThrow().id();
            };
        });
        // Portfolios are told apart only by their custom name string, so two portfolios with the
        // same name merge into one entry, and unnamed ones share the key "empty".
        registration.registerSubtypeInterpreter(Rivencraft.SYMBOL_PORTFOLIO.get(), (stack, context) -> {
            Component name = stack.get(DataComponents.CUSTOM_NAME);
            return name == null ? "empty" : name.getString();
        });
    }

    @Override
    public void registerExtraIngredients(IExtraIngredientRegistration registration) {
        List<ItemStack> pages = new ArrayList<>();
        pages.addAll(PageItem.creativeLinkPanelPages());
        // getConnection is null before a world is joined, so no server registries exist. In that
        // case only pages for sealedCandidateIds are added, and no portfolios are added.
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection != null) {
            pages.addAll(symbolPages(connection.registryAccess()));
            pages.addAll(ModCreativeTabs.creativeSymbolPortfolios(connection.registryAccess()));
        } else {
            PortSymbolPages.sealedCandidateIds().stream()
                    .map(PageItem::createSymbolPage)
                    .forEach(pages::add);
        }
        registration.addExtraItemStacks(pages);
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime runtime) {
        // The bare default stacks are removed before the connection check, so they disappear even
        // when nothing is added afterwards.
        runtime.getIngredientManager().removeIngredientsAtRuntime(VanillaTypes.ITEM_STACK, List.of(
                new ItemStack(Rivencraft.PAGE.get()), new ItemStack(Rivencraft.SYMBOL_PORTFOLIO.get())));
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) {
            return;
        }

        // Collects the symbol ids of SYMBOL-kind pages that JEI already lists. Unresolved pages
        // are not counted, so an id that appears only on an unresolved page is still added again
        // as a resolved page.
        Set<Identifier> known = runtime.getIngredientManager().getAllItemStacks().stream()
                .filter(stack -> stack.is(Rivencraft.PAGE.get()))
                .map(PageItem::content)
                .filter(content -> content.kind() == PageContent.Kind.SYMBOL)
                .map(content -> content.symbol().orElseThrow().id())
                .collect(Collectors.toSet());
        // Keeps only the registry-derived pages whose symbol id is not yet listed. If the known
        // ids are {a} and the registries give pages for a and b, only b's page is added.
        List<ItemStack> missing = symbolPages(connection.registryAccess()).stream()
                .filter(stack -> !known.contains(PageItem.content(stack).symbol().orElseThrow().id()))
                .toList();
        // Calls addIngredientsAtRuntime only when there is something to add.
        if (!missing.isEmpty()) {
            runtime.getIngredientManager().addIngredientsAtRuntime(VanillaTypes.ITEM_STACK, missing);
        }

        // Existing portfolios are keyed by their custom name. Below, candidates are compared
        // through getHoverName, which returns that custom name when one is set.
        Set<String> knownPortfolios = runtime.getIngredientManager().getAllItemStacks().stream()
                .filter(stack -> stack.is(Rivencraft.SYMBOL_PORTFOLIO.get()))
                .map(stack -> stack.get(DataComponents.CUSTOM_NAME))
                .filter(Objects::nonNull)
                .map(Component::getString)
                .collect(Collectors.toSet());
        List<ItemStack> missingPortfolios = ModCreativeTabs.creativeSymbolPortfolios(connection.registryAccess()).stream()
                .filter(stack -> !knownPortfolios.contains(stack.getHoverName().getString()))
                .toList();
        if (!missingPortfolios.isEmpty()) {
            runtime.getIngredientManager().addIngredientsAtRuntime(VanillaTypes.ITEM_STACK, missingPortfolios);
        }
    }

    /**
     * Flattens the pages of every category in the order categories() returns them. A page that
     * appears in several categories is not deduplicated here.
     */
    private static List<ItemStack> symbolPages(HolderLookup.Provider registries) {
        return PortSymbolPages.categories().stream()
                .flatMap(category -> PortSymbolPages.pages(category, registries).stream())
                .toList();
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        IGuiHelper guiHelper = registration.getJeiHelpers().getGuiHelper();
        registration.addRecipeCategories(new WritingCategory(guiHelper), new InkMixerCategory(guiHelper));
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        registration.addItemStackInfo(new ItemStack(Rivencraft.LINK_MODIFIER_ITEM.get()),
                Component.translatable("jei.rivencraft.link_modifier"));

        // The same panel and symbolPage stacks are shared by several guides. In the copy guide,
        // the symbol page is both an input and the output.
        ItemStack panel = PageItem.createLinkPanelPage();
        ItemStack symbolPage = PageItem.createSymbolPage(new SymbolReference(
                Identifier.fromNamespaceAndPath("rivencraft", "terrain/standard")));
        // Each guide lists its inputs left to right and gives one output and a translation key for
        // its instruction text.
        registration.addRecipes(WRITING, List.of(
                new WritingGuide(List.of(new ItemStack(Items.PAPER), new ItemStack(Rivencraft.INK_VIAL.get())), panel, "jei.rivencraft.writing.link_panel_hand"),
                new WritingGuide(List.of(symbolPage, new ItemStack(Items.PAPER), new ItemStack(Rivencraft.INK_VIAL.get())), symbolPage, "jei.rivencraft.writing.copy"),
                new WritingGuide(List.of(new ItemStack(Items.LEATHER), panel), new ItemStack(Rivencraft.DESCRIPTIVE_BOOK.get()), "jei.rivencraft.writing.bind"),
                new WritingGuide(List.of(panel, new ItemStack(Items.LEATHER)), new ItemStack(Rivencraft.LINKING_BOOK.get()), "jei.rivencraft.writing.linking_book")));
        List<InkMixerGuide> mixerGuides = new ArrayList<>();
        // A null additive marks the plain mixing guide, which shows the usage text. Each built-in
        // ingredient gets its own guide after it.
        mixerGuides.add(new InkMixerGuide(panel, null));
        InkModifierIngredients.builtIn().forEach(ingredient -> mixerGuides.add(new InkMixerGuide(panel, ingredient)));
        registration.addRecipes(INK_MIXER, mixerGuides);
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        // Vials, the desk and the binder open the writing guides in JEI, and the mixer item opens
        // the ink mixer guides.
        registration.addCraftingStation(WRITING, Rivencraft.INK_VIAL.get(), Rivencraft.WRITING_DESK_ITEM.get(), Rivencraft.BOOK_BINDER_ITEM.get());
        registration.addCraftingStation(INK_MIXER, Rivencraft.INK_MIXER_ITEM.get());
    }

    private record WritingGuide(List<ItemStack> inputs, ItemStack output, String instructionKey) {}
    private record InkMixerGuide(ItemStack panel, InkModifierIngredients.Ingredient additive) {}

    private static final class InkMixerCategory extends AbstractRecipeCategory<InkMixerGuide> {
        InkMixerCategory(IGuiHelper guiHelper) {
            // The layout area is 138 by 110, taller than the writing category's 80, to leave room
            // for the wrapped effect list.
            super(INK_MIXER, Component.translatable("jei.rivencraft.ink_mixer"),
                    guiHelper.createDrawableIngredient(VanillaTypes.ITEM_STACK, new ItemStack(Rivencraft.INK_MIXER_ITEM.get())), 138, 110);
        }

        @Override
        public void setRecipe(IRecipeLayoutBuilder builder, InkMixerGuide recipe, IFocusGroup focuses) {
            // Input slots step 21 pixels apart from x 2. The optional additive takes the third
            // slot at x 44, and the glass bottle appears as a second output below the panel at y
            // 46.
            builder.addInputSlot(2, 3).setStandardSlotBackground().add(new ItemStack(Items.PAPER));
            builder.addInputSlot(23, 3).setStandardSlotBackground().add(new ItemStack(Rivencraft.INK_VIAL.get()));
            if (recipe.additive() != null) {
                builder.addInputSlot(44, 3)
                        .setStandardSlotBackground()
                        .add(recipe.additive().item());
            }
            builder.addOutputSlot(112, 3).setOutputSlotBackground().add(recipe.panel());
            builder.addOutputSlot(112, 46).setStandardSlotBackground().add(new ItemStack(Items.GLASS_BOTTLE));
        }

        @Override
        public void draw(InkMixerGuide recipe, IRecipeSlotsView slots,
                         GuiGraphicsExtractor graphics, double mouseX, double mouseY) {
            Component instructions = recipe.additive() == null
                    ? Component.translatable("jei.rivencraft.ink_mixer.usage")
                    : additiveInstructions(recipe.additive());
            // Text is drawn at y 27 below the slot row and wraps at 104 pixels, so it stays left
            // of the outputs at x 112. The colour 0xFF404040 is opaque dark grey in ARGB.
            graphics.textWithWordWrap(Minecraft.getInstance().font, instructions,
                    2, 27, 104, 0xFF404040, false);
        }

        private static Component additiveInstructions(InkModifierIngredients.Ingredient additive) {
            MutableComponent effects = Component.empty();
            // A comma is inserted only once effects already has a sibling, which gives "a, b, c".
            // Each chance is scaled to a whole percent, so 0.25 shows as 25.
            for (InkModifierIngredients.Effect effect : additive.effects()) {
                if (!effects.getSiblings().isEmpty()) {
                    effects.append(", ");
                }
                // Link property flag bits
                effects.append(Component.translatable("jei.rivencraft.ink_mixer.effect",
                        Component.translatable("item.rivencraft.link_property."
                                + switch (effect.flag()) {
                                    // Only flags 8, 4 and 1 have translation suffixes. Any other
                                    // flag throws while the guide is drawn.
                                    case 8 -> "intra_linking";
                                    case 4 -> "maintain_momentum";
                                    case 1 -> "disarm";
                                    default -> throw new IllegalArgumentException("Unknown mixer modifier");
                                }), Math.round(effect.chance() * 100.0)));
            }
            return Component.translatable("jei.rivencraft.ink_mixer.additive", effects);
        }
    }

    private static final class WritingCategory extends AbstractRecipeCategory<WritingGuide> {
        WritingCategory(IGuiHelper guiHelper) {
            super(WRITING, Component.translatable("jei.rivencraft.writing"),
                    guiHelper.createDrawableIngredient(VanillaTypes.ITEM_STACK, new ItemStack(Rivencraft.WRITING_DESK_ITEM.get())), 138, 80);
        }

        @Override
        public void setRecipe(IRecipeLayoutBuilder builder, WritingGuide recipe, IFocusGroup focuses) {
            // Input index i is placed at x 2 + 21i, so three inputs sit at x 2, 23 and 44, and the
            // output is at x 112.
            for (int index = 0; index < recipe.inputs().size(); index++) {
                builder.addInputSlot(2 + index * 21, 3)
                        .setStandardSlotBackground()
                        .add(recipe.inputs().get(index));
            }
            builder.addOutputSlot(112, 3).setOutputSlotBackground().add(recipe.output());
        }

        @Override
        public void draw(WritingGuide recipe, IRecipeSlotsView slots,
                         GuiGraphicsExtractor graphics, double mouseX, double mouseY) {
            // The guide's own translation key is rendered and wraps at 134 pixels, almost the full
            // category width, because this category draws no second output column.
            graphics.textWithWordWrap(Minecraft.getInstance().font,
                    Component.translatable(recipe.instructionKey()),
                    2, 27, 134, 0xFF404040, false);
        }
    }
}
