/*
 * Holds a single book in a one-slot container, saved through ContainerHelper and dropped when the
 * block is removed. Mutating calls end in setChanged, which here only marks the entity dirty; this
 * class sends no block update. canPlaceItem limits the slot to two book items, and stillValid
 * keeps a menu open only while the entity is still in place and the player is within reach.
 */
package net.priredor.rivencraft.block.entity;

import net.priredor.rivencraft.Rivencraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * One-slot container for the book being modified. The menu edits the stored stack in place and
 * then calls setChanged.
 */
public final class LinkModifierBlockEntity extends BlockEntity implements Container {
    public static final int BOOK=0;
    /**
     * Replaced by clearContent and loadAdditional, so don't keep a reference to it. Any slot other
     * than BOOK is out of range.
     */
    private NonNullList<ItemStack> items=NonNullList.withSize(1,ItemStack.EMPTY);
    public LinkModifierBlockEntity(BlockPos pos,BlockState state){super(Rivencraft.LINK_MODIFIER_BLOCK_ENTITY.get(),pos,state);}
    @Override public int getContainerSize(){return 1;}
    @Override public int getMaxStackSize(){return 1;}
    @Override public boolean isEmpty(){return items.get(BOOK).isEmpty();}
    @Override public ItemStack getItem(int slot){return items.get(slot);}
    /**
     * Taking from an empty slot returns EMPTY and marks nothing dirty.
     */
    @Override public ItemStack removeItem(int slot,int amount){ItemStack result=ContainerHelper.removeItem(items,slot,amount);if(!result.isEmpty())setChanged();return result;}
    /**
     * Takes the whole stack without calling setChanged.
     */
    @Override public ItemStack removeItemNoUpdate(int slot){return ContainerHelper.takeItem(items,slot);}
    /**
     * The stack is stored before clamping, so a stack of 3 is cut to 1 both in the slot and in the
     * caller's reference.
     */
    @Override public void setItem(int slot,ItemStack stack){items.set(slot,stack);if(stack.getCount()>getMaxStackSize())stack.setCount(getMaxStackSize());setChanged();}
    /**
     * Only linking and descriptive books.
     */
    @Override public boolean canPlaceItem(int slot,ItemStack stack){return stack.is(Rivencraft.LINKING_BOOK.get())||stack.is(Rivencraft.DESCRIPTIVE_BOOK.get());}
    /**
     * 64 is an 8-block reach, squared.
     */
    @Override public boolean stillValid(Player player){return level!=null&&level.isLoaded(worldPosition)&&level.getBlockEntity(worldPosition)==this&&player.distanceToSqr(worldPosition.getX()+0.5,worldPosition.getY()+0.5,worldPosition.getZ()+0.5)<=64.0;}
    @Override public void clearContent(){items=NonNullList.withSize(1,ItemStack.EMPTY);setChanged();}
    /**
     * The book drops when the block is removed.
     */
    @Override public void preRemoveSideEffects(BlockPos pos,BlockState state){if(level!=null)Containers.dropContents(level,pos,this);}
    /**
     * A fresh list keeps an empty saved slot from holding the old book.
     */
    @Override protected void loadAdditional(ValueInput input){super.loadAdditional(input);items=NonNullList.withSize(1,ItemStack.EMPTY);ContainerHelper.loadAllItems(input,items);}
    @Override protected void saveAdditional(ValueOutput output){super.saveAdditional(output);ContainerHelper.saveAllItems(output,items);}
}
