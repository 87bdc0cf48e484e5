package net.priredor.rivencraft.block.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.priredor.rivencraft.book.AgeBiomeSelection;
import net.priredor.rivencraft.book.AgeFeatureSelection;
import net.priredor.rivencraft.book.AgeGenerationProfiles;
import net.priredor.rivencraft.book.AgeReference;
import net.priredor.rivencraft.book.AgeRegistrySavedData;
import net.priredor.rivencraft.book.AgeRuntimeProfile;
import net.priredor.rivencraft.book.AgeRuntimeProfiles;
import net.priredor.rivencraft.book.LinkProperties;
import net.priredor.rivencraft.item.CollationFolderItem;
import net.priredor.rivencraft.item.PageItem;
import net.priredor.rivencraft.registry.ModBlockEntities;
import net.priredor.rivencraft.registry.ModDataComponents;
import net.priredor.rivencraft.registry.ModItems;
import net.priredor.rivencraft.writing.NotebookContents;
import net.priredor.rivencraft.writing.OrderedWriting;
import net.priredor.rivencraft.writing.PageContent;
import net.priredor.rivencraft.writing.SymbolSemantics;
import net.priredor.rivencraft.writing.WritingEntry;
import net.priredor.rivencraft.writing.WritingGrammar;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Slot layout: 0 cover, 1 link panel, 2 notebook, then 252 page slots. Page moves below keep pages
 * packed from FIRST_PAGE, but setItem can still leave gaps.
 */
public final class BookBinderBlockEntity extends BlockEntity implements Container
{
    public static final int COVER = 0;
    public static final int LINK_PANEL = 1;
    public static final int NOTEBOOK = 2;
    public static final int FIRST_PAGE = 3;
    public static final int PAGE_COUNT = 252;
    /**
     * 3 + 252 = 255 slots in all.
     */
    public static final int SIZE = FIRST_PAGE + PAGE_COUNT;
    public static final int MAX_TITLE_LENGTH = 32;

    private NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
    private String title = "";
    /**
     * Created on the first preview and kept until assembly or clearing, so the preview book and
     * the assembled Age share one id.
     */
    private UUID pendingAgeId;

    public BookBinderBlockEntity(BlockPos pos, BlockState state)
    {
        super(ModBlockEntities.BOOK_BINDER.get(), pos, state);
    }

    public String title()
    {
        return title;
    }

    public void setTitle(String value)
    {
        // Null becomes empty. The value is stripped before truncating, so "  Riven  " is stored as
        // "Riven", and 40 characters are cut to the first 32.
        String normalized = value == null ? "" : value.strip();
        if (normalized.length() > MAX_TITLE_LENGTH)
            normalized = normalized.substring(0, MAX_TITLE_LENGTH);

        // Only a real change calls setChanged, because on the server each call also sends a block
        // update to clients.
        if (!normalized.equals(title))
        {
            title = normalized;
            setChanged();
        }
    }

    public static boolean validCover(ItemStack stack)
    {
        // A notebook counts as a cover only while it holds no pages, so a written notebook is
        // never used up as a cover.
        return stack.is(Items.LEATHER)
                || (stack.is(ModItems.NOTEBOOK.get())
                && stack.getOrDefault(ModDataComponents.NOTEBOOK_CONTENTS.get(), NotebookContents.EMPTY).pageCount() == 0);
    }

    private static boolean validPage(ItemStack stack)
    {
        // Link-panel pages belong only in LINK_PANEL and are refused in page slots.
        return stack.is(ModItems.PAGE.get()) && PageItem.content(stack).kind() != PageContent.Kind.LINK_PANEL;
    }

    @Override
    public int getContainerSize()
    {
        return SIZE;
    }

    @Override
    public boolean isEmpty()
    {
        return items.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot)
    {
        return items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount)
    {
        ItemStack removed = ContainerHelper.removeItem(items, slot, amount);
        if (!removed.isEmpty())
            setChanged();
        return removed;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot)
    {
        return ContainerHelper.takeItem(items, slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack)
    {
        items.set(slot, stack);
        // The stack is stored first and then clamped. It is the same instance, so the clamp
        // applies to the stored stack.
        if (stack.getCount() > getMaxStackSize())
            stack.setCount(getMaxStackSize());
        setChanged();
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack)
    {
        return switch (slot)
        {
            case COVER -> validCover(stack);
            case LINK_PANEL -> stack.is(ModItems.PAGE.get()) && PageItem.content(stack).kind() == PageContent.Kind.LINK_PANEL;
            case NOTEBOOK -> CollationFolderItem.isCollection(stack);
            // Any slot outside 3..254 is refused.
            default -> slot >= FIRST_PAGE && slot < SIZE && validPage(stack);
        };
    }

    @Override
    public boolean stillValid(Player player)
    {
        // 64.0 is 8 blocks squared, measured from the block centre.
        return level != null
                && level.isLoaded(worldPosition)
                && level.getBlockEntity(worldPosition) == this
                && player.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5) <= 64.0;
    }

    public boolean canAssemble()
    {
        // Empty page slots are allowed. Every filled slot must hold one usable, non-blank page.
        if (title.isBlank()
                || !validCover(items.get(COVER))
                || !canPlaceItem(LINK_PANEL, items.get(LINK_PANEL))
                || items.get(LINK_PANEL).getCount() != 1)
        {
            return false;
        }

        for (int slot = FIRST_PAGE; slot < SIZE; slot++)
        {
            ItemStack page = items.get(slot);
            if (!page.isEmpty() && (!validPage(page) || !PageItem.isUsableWriting(page)
                    || page.getCount() != 1 || PageItem.content(page).kind() == PageContent.Kind.BLANK))
            {
                return false;
            }
        }

        // The grammar check runs last because on the server it also queries the Age saved data.
        return writingGrammar().canCreate();
    }


    /**
     * When the parse alone already fails, its result is returned without the profile, biome,
     * feature and compiler checks.
     */
    public WritingGrammar.Result writingGrammar()
    {
        WritingGrammar.Result parsed = WritingGrammar.parse(currentWriting());
        if (!parsed.canCreate())
            return parsed;

        List<WritingGrammar.Diagnostic> diagnostics = new java.util.ArrayList<>(parsed.diagnostics());

        // The last terrain page decides the profile.
        var terrain = parsed.symbols().stream()
                .filter(symbol -> symbol.semantics().role() == SymbolSemantics.Role.TERRAIN)
                .reduce((first, last) -> last);

        if (terrain.isPresent())
        {
            // This assumes TERRAIN symbols carry a ResourceValue. Any other value type throws
            // ClassCastException.
            ResourceLocation profileId = ((SymbolSemantics.ResourceValue) terrain.orElseThrow().semantics().value()).id();
            if (!AgeRuntimeProfiles.profiles().containsKey(profileId))
            {
                diagnostics.add(new WritingGrammar.Diagnostic(WritingGrammar.Code.UNSUPPORTED_PROFILE,
                        terrain.orElseThrow().index(), "Restore the Age profile " + profileId + " or remove this page"));
            }
        }

        if (level != null)
        {
            HolderLookup.RegistryLookup<Biome> biomes = level.registryAccess().lookupOrThrow(Registries.BIOME);
            // The profile comes from the last terrain page. With none, the server asks the saved
            // data for a preview, while the client assumes STANDARD. Client cave checks can
            // therefore differ from the server's.
            ResourceLocation selectedProfile = terrain.isPresent()
                    ? ((SymbolSemantics.ResourceValue) terrain.orElseThrow().semantics().value()).id()
                    : level instanceof ServerLevel serverLevel
                    ? AgeRegistrySavedData.previewGenerationProfile(serverLevel, title, currentWriting())
                    : AgeGenerationProfiles.STANDARD;
            AgeRuntimeProfile runtimeProfile = AgeRuntimeProfiles.profiles().get(selectedProfile);
            // With an unknown profile, biomes skip the cave check and features are not checked at
            // all.
            boolean cave = runtimeProfile != null && AgeBiomeSelection.isCave(runtimeProfile);
            parsed.symbols().stream()
                    .filter(symbol -> symbol.semantics().role() == SymbolSemantics.Role.BIOME)
                    .forEach(symbol ->
            {
                ResourceLocation id = ((SymbolSemantics.ResourceValue) symbol.semantics().value()).id();
                var holder = biomes.get(ResourceKey.create(Registries.BIOME, id));
                if (holder.isEmpty())
                {
                    diagnostics.add(new WritingGrammar.Diagnostic(WritingGrammar.Code.UNKNOWN_BIOME,
                            symbol.index(), "Restore biome " + id + " or remove this page"));
                }
                else if (cave && !AgeBiomeSelection.isCaveBiome(level.registryAccess(), holder.orElseThrow()))
                {
                    diagnostics.add(new WritingGrammar.Diagnostic(WritingGrammar.Code.UNSUPPORTED_BIOME,
                            symbol.index(), "Cave Ages require cave or Nether biomes; remove " + id));
                }
            });
            if (runtimeProfile != null)
                parsed.symbols().stream()
                    .filter(symbol -> symbol.semantics().role() == SymbolSemantics.Role.FEATURE)
                    .forEach(symbol ->
                    {
                        ResourceLocation id = ((SymbolSemantics.ResourceValue) symbol.semantics().value()).id();
                        String error = AgeFeatureSelection.error(id, runtimeProfile, level.registryAccess());
                        if (error != null)
                            diagnostics.add(new WritingGrammar.Diagnostic(WritingGrammar.Code.UNSUPPORTED_FEATURE,
                                    symbol.index(), error));
                    });
            // The compiler check runs only on the server and only when no error exists yet, so it
            // never repeats an earlier error.
            if (level instanceof ServerLevel serverLevel && diagnostics.stream().noneMatch(WritingGrammar.Diagnostic::error))
            {
                try
                {
                    AgeRegistrySavedData.validateNewWriting(serverLevel, title, currentWriting());
                }
                catch (IllegalArgumentException exception)
                {
                    // The message prefix decides the code. "Feature " or "Caves " is attached to
                    // the first feature page. Anything else becomes a combination error with index
                    // -1, meaning no page. Changing those messages changes this classification.
                    boolean feature = exception.getMessage() != null && (exception.getMessage().startsWith("Feature ")
                            || exception.getMessage().startsWith("Caves "));
                    int index = feature ? parsed.symbols().stream()
                            .filter(symbol -> symbol.semantics().role() == SymbolSemantics.Role.FEATURE)
                            .mapToInt(WritingGrammar.ParsedSymbol::index).findFirst().orElse(-1) : -1;
                    diagnostics.add(new WritingGrammar.Diagnostic(
                            feature ? WritingGrammar.Code.UNSUPPORTED_FEATURE : WritingGrammar.Code.UNSUPPORTED_COMBINATION,
                            index, exception.getMessage() == null ? "The Age compiler rejected this writing" : exception.getMessage()));
                }
            }
        }
        return new WritingGrammar.Result(parsed.symbols(), diagnostics);
    }

    // Strip position 0 is the link panel; page slots follow from position 1.
    public int writingStripIndex(int grammarIndex)
    {
        // Diagnostics with index -1 map to no strip position.
        if (grammarIndex < 0)
            return -1;
        // This counts entries exactly as currentWriting builds them, and the two must stay in
        // step. Example with a link panel, a symbol in slot 3, none in slot 4 and a symbol in slot
        // 5: grammar 0 maps to 0, 1 to 1, and 2 to 5 - 3 + 1 = 3.
        int entryIndex = 0;
        if (canPlaceItem(LINK_PANEL, items.get(LINK_PANEL)))
        {
            if (grammarIndex == 0)
                return 0;
            entryIndex++;
        }
        for (int slot = FIRST_PAGE; slot < SIZE; slot++)
        {
            ItemStack page = items.get(slot);
            if (page.isEmpty() || PageItem.content(page).symbol().isEmpty())
                continue;
            if (entryIndex == grammarIndex)
                return slot - FIRST_PAGE + 1;
            entryIndex++;
        }
        return -1;
    }

    /**
     * Entries follow slot order. Empty slots and pages without a symbol add nothing.
     */
    private OrderedWriting currentWriting()
    {
        List<WritingEntry> entries = new java.util.ArrayList<>();
        if (canPlaceItem(LINK_PANEL, items.get(LINK_PANEL)))
            entries.add(WritingEntry.linkPanel());
        for (int slot = FIRST_PAGE; slot < SIZE; slot++)
        {
            ItemStack page = items.get(slot);
            if (!page.isEmpty())
                PageItem.content(page).symbol().ifPresent(reference -> entries.add(WritingEntry.symbol(reference)));
        }
        return new OrderedWriting(entries);
    }

    public ItemStack previewBook()
    {
        if (!canAssemble())
            return ItemStack.EMPTY;
        // The new id is marked changed so it is saved, and consumeAssembly reuses it.
        if (pendingAgeId == null)
        {
            pendingAgeId = UUID.randomUUID();
            setChanged();
        }
        ItemStack book = new ItemStack(ModItems.DESCRIPTIVE_BOOK.get());
        book.set(ModDataComponents.AGE_REFERENCE.get(), new AgeReference(pendingAgeId, title));
        book.set(ModDataComponents.BOOK_WRITING.get(), currentWriting());
        if (items.get(LINK_PANEL).has(ModDataComponents.LINK_PROPERTIES.get()))
        {
            LinkProperties properties = items.get(LINK_PANEL).get(ModDataComponents.LINK_PROPERTIES.get()).forDescriptiveBook();
            // Properties are copied only when their converted flags are non-zero.
            if (properties.flags() != 0)
                book.set(ModDataComponents.LINK_PROPERTIES.get(), properties);
        }
        book.set(DataComponents.CUSTOM_NAME, Component.literal(title));
        return book;
    }

    public boolean consumeAssembly()
    {
        if (!canAssemble())
            return false;
        if (pendingAgeId == null)
            pendingAgeId = UUID.randomUUID();
        // Only the server registers the Age. On the client, items are still consumed.
        if (level instanceof ServerLevel serverLevel)
            AgeRegistrySavedData.resolveOrCreate(serverLevel, new AgeReference(pendingAgeId, title), currentWriting());
        // The cover may be a stack, so only one item is used. A slot left with zero items is
        // replaced by EMPTY.
        items.get(COVER).shrink(1);
        if (items.get(COVER).isEmpty())
            items.set(COVER, ItemStack.EMPTY);
        items.get(LINK_PANEL).shrink(1);
        if (items.get(LINK_PANEL).isEmpty())
            items.set(LINK_PANEL, ItemStack.EMPTY);
        for (int slot = FIRST_PAGE; slot < SIZE; slot++)
            items.set(slot, ItemStack.EMPTY);
        // Resetting the id makes the next book a new Age.
        title = "";
        pendingAgeId = null;
        setChanged();
        return true;
    }

    /**
     * This returns one past the last filled page, not a count. Pages at indexes 0 and 5 give 6,
     * and no pages give 0.
     */
    public int nextPageIndex()
    {
        for (int index = PAGE_COUNT - 1; index >= 0; index--)
            if (!items.get(FIRST_PAGE + index).isEmpty())
                return index + 1;
        return 0;
    }

    public boolean insertPage(int index, ItemStack page)
    {
        int end = nextPageIndex();
        // The index may equal end, which appends. end >= PAGE_COUNT means the last slot is filled.
        // The page is copied, so the caller keeps its stack.
        if (index < 0 || index > end || end >= PAGE_COUNT || page.getCount() != 1 || !validPage(page))
            return false;
        // Shifting runs from the end backwards so each page is moved before its slot is
        // overwritten.
        for (int current = end; current > index; current--)
            items.set(FIRST_PAGE + current, items.get(FIRST_PAGE + current - 1));
        items.set(FIRST_PAGE + index, page.copy());
        setChanged();
        return true;
    }

    public ItemStack takePage(int index)
    {
        int end = nextPageIndex();
        // The returned stack is the instance taken from the slot, not a copy.
        if (index < 0 || index >= end || items.get(FIRST_PAGE + index).isEmpty())
            return ItemStack.EMPTY;
        ItemStack removed = items.get(FIRST_PAGE + index);
        // Later pages move left to close the gap, and the old last slot is cleared.
        for (int current = index; current < end - 1; current++)
            items.set(FIRST_PAGE + current, items.get(FIRST_PAGE + current + 1));
        items.set(FIRST_PAGE + end - 1, ItemStack.EMPTY);
        setChanged();
        return removed;
    }

    public boolean importNotebook()
    {
        ItemStack notebook = items.get(NOTEBOOK);
        ItemStack emptied = importNotebookFromStack(notebook, nextPageIndex());
        if (emptied.isEmpty())
            return false;
        items.set(NOTEBOOK, emptied);
        setChanged();
        return true;
    }

    /**
     * All checks happen before any slot changes, so a rejected import leaves the binder untouched.
     * EMPTY signals rejection. The import is refused for a stacked notebook, an out-of-range
     * index, a non-page item, a second link panel or one already present, or an invalid page.
     */
    public ItemStack importNotebookFromStack(ItemStack notebook, int index)
    {
        if (!CollationFolderItem.isCollection(notebook) || notebook.getCount() != 1)
            return ItemStack.EMPTY;
        List<ItemStack> pages = notebook.getOrDefault(ModDataComponents.NOTEBOOK_CONTENTS.get(),
                NotebookContents.EMPTY).pages();
        if (pages.isEmpty())
            return ItemStack.EMPTY;
        int end = nextPageIndex();
        if (index < 0 || index > end)
            return ItemStack.EMPTY;

        ItemStack linkPanel = ItemStack.EMPTY;
        List<ItemStack> writing = new java.util.ArrayList<>();
        for (ItemStack page : pages)
        {
            if (page.isEmpty())
                continue;
            if (!page.is(ModItems.PAGE.get()) || page.getCount() != 1)
                return ItemStack.EMPTY;
            if (PageItem.content(page).kind() == PageContent.Kind.LINK_PANEL)
            {
                if (!linkPanel.isEmpty() || !items.get(LINK_PANEL).isEmpty())
                    return ItemStack.EMPTY;
                linkPanel = page;
            }
            else if (validPage(page))
            {
                writing.add(page);
            }
            else
            {
                return ItemStack.EMPTY;
            }
        }
        // Example: with end 250, three pages give 253 > 252, so the import is rejected.
        if (end + writing.size() > PAGE_COUNT || (writing.isEmpty() && linkPanel.isEmpty()))
            return ItemStack.EMPTY;

        if (!linkPanel.isEmpty())
            items.set(LINK_PANEL, linkPanel.copy());
        // Existing pages from index onward move right by the import size, last page first.
        for (int current = end - 1; current >= index; current--)
            items.set(FIRST_PAGE + current + writing.size(), items.get(FIRST_PAGE + current));
        for (ItemStack page : writing)
            items.set(FIRST_PAGE + index++, page.copy());
        // The given stack is not modified. The caller receives a copy with its contents emptied
        // and must put it in place.
        ItemStack emptyNotebook = notebook.copy();
        emptyNotebook.set(ModDataComponents.NOTEBOOK_CONTENTS.get(), NotebookContents.EMPTY);
        setChanged();
        return emptyNotebook;
    }
    public void clearContent()
    {
        items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
        title = "";
        pendingAgeId = null;
        setChanged();
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries)
    {
        super.loadAdditional(tag, registries);
        // A fresh list keeps slots missing from the tag empty instead of holding stale stacks.
        items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, registries);
        // A missing title loads as "" and is not re-normalized.
        title = tag.getString("Title");
        pendingAgeId = tag.hasUUID("PendingAgeId") ? tag.getUUID("PendingAgeId") : null;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries)
    {
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, items, registries);
        tag.putString("Title", title);
        if (pendingAgeId != null)
            tag.putUUID("PendingAgeId", pendingAgeId);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket()
    {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries)
    {
        // Clients receive every slot, the title and the pending id.
        return saveWithoutMetadata(registries);
    }

    @Override
    public void setChanged()
    {
        super.setChanged();
        // On the server, every change also pushes the full tag to clients.
        if (level != null && !level.isClientSide)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }
}
