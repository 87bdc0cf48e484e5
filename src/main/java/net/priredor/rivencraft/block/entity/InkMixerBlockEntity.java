/*
 * Holds ink vials, paper and empty bottles, plus a basin of ink units and three per-flag modifier
 * chances, for making link-panel pages. Ingredients added with addModifier raise the chances.
 * previewLinkPanel rolls them with the stored seed and does not change it.
 * consumeLinkPanelMaterials spends one ink unit and one paper, advances the seed past that same
 * roll and clears the chances. Storing into the ink or bottle slot, or taking from the bottle
 * slot, refills an empty basin on the server through InkVialExchange.
 */
package net.priredor.rivencraft.block.entity;

import java.util.Arrays;
import java.util.Random;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.item.InkVialItem;
import net.priredor.rivencraft.item.LinkProperties;
import net.priredor.rivencraft.item.PageItem;
import net.priredor.rivencraft.writing.InkModifierIngredients;
import net.priredor.rivencraft.writing.InkVialExchange;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class InkMixerBlockEntity extends BlockEntity implements Container {
    public static final int INK=0;
    public static final int PAPER=1;
    public static final int BOTTLES=2;
    public static final int SIZE=3;
    private NonNullList<ItemStack> items=NonNullList.withSize(SIZE,ItemStack.EMPTY);
    private int inkRemaining;
    private long nextModifierSeed=new Random().nextLong();
    /**
     * Indexed in parallel with FLAGS and CHANCE_KEYS; loading clamps each value to 0..1.
     */
    private final double[] modifierChances=new double[3];
    private static final int[] FLAGS={LinkProperties.DISARM,LinkProperties.MAINTAIN_MOMENTUM,LinkProperties.INTRA_LINKING};
    private static final String[] CHANCE_KEYS={"DisarmChance","MomentumChance","IntraLinkingChance"};
    // Suffixes of the older "ModifierChance<n>" save keys, read as fallback
    private static final int[] OLD_CHANCE_INDEX={0,2,3};
    public InkMixerBlockEntity(BlockPos pos,BlockState state){super(Rivencraft.INK_MIXER_BLOCK_ENTITY.get(),pos,state);}
    public int inkRemaining(){return inkRemaining;}
    /**
     * Rounds to per-mille and clamps, e.g. 0.4375 becomes 437.5, which rounds to 438.
     */
    public int modifierChancePermille(int index){return Math.clamp((int)Math.round(modifierChances[index]*1000.0),0,1000);}
    public boolean addModifier(ItemStack carried,int amount){
        InkModifierIngredients.Ingredient match=InkModifierIngredients.find(carried);
        // Nothing is consumed when there is no matching ingredient, the basin is empty, the amount
        // is not positive or the stack is too small.
        if(match==null||inkRemaining==0||amount<=0||carried.getCount()<amount)return false;
        // Each added item is an independent roll: combine as 1 - product of miss chances
        for(InkModifierIngredients.Effect effect:match.effects())for(int i=0;i<FLAGS.length;i++)if(FLAGS[i]==effect.flag())modifierChances[i]=1.0-(1.0-modifierChances[i])*Math.pow(1.0-effect.chance(),amount);
        carried.shrink(amount);setChanged();return true;
    }
    /**
     * The seed is not advanced, so repeated previews give the same page until the materials are
     * consumed; properties are attached only when at least one flag rolled.
     */
    public ItemStack previewLinkPanel(){if(!canCreateLinkPanel())return ItemStack.EMPTY;ItemStack page=PageItem.createLinkPanelPage();var properties=rollProperties(nextModifierSeed).properties();if(properties.flags()!=0)page.set(Rivencraft.LINK_PROPERTIES.get(),properties);return page;}
    private record Roll(LinkProperties properties,long nextSeed){}
    /**
     * A fresh Random per seed makes the result deterministic; flags with zero chance draw no
     * number, and the final nextLong becomes the following seed.
     */
    private Roll rollProperties(long seed){Random random=new Random(seed);int flags=0;for(int i=0;i<FLAGS.length;i++)if(modifierChances[i]>0.0&&random.nextDouble()<modifierChances[i])flags|=FLAGS[i];return new Roll(new LinkProperties(flags),random.nextLong());}
    @Override public int getContainerSize(){return SIZE;}
    @Override public boolean isEmpty(){return items.stream().allMatch(ItemStack::isEmpty);}
    @Override public ItemStack getItem(int slot){return items.get(slot);}
    /**
     * Taking from the bottle slot may free room, so an empty basin retries its refill.
     */
    @Override public ItemStack removeItem(int slot,int amount){ItemStack result=ContainerHelper.removeItem(items,slot,amount);if(!result.isEmpty()){setChanged();if(slot==BOTTLES)refillEmptyBasin();}return result;}
    @Override public ItemStack removeItemNoUpdate(int slot){return ContainerHelper.takeItem(items,slot);}
    /**
     * The stack is stored first, then its own count is trimmed to the container's maximum.
     */
    @Override public void setItem(int slot,ItemStack stack){items.set(slot,stack);if(stack.getCount()>getMaxStackSize())stack.setCount(getMaxStackSize());setChanged();if(slot==INK||slot==BOTTLES)refillEmptyBasin();}
    /**
     * The bottle slot, like any other index, falls to the default and accepts nothing here.
     */
    @Override public boolean canPlaceItem(int slot,ItemStack stack){return switch(slot){case INK->stack.is(Rivencraft.INK_VIAL.get());case PAPER->stack.is(Items.PAPER);default->false;};}
    @Override public boolean stillValid(Player player){return level!=null&&level.isLoaded(worldPosition)&&level.getBlockEntity(worldPosition)==this&&player.distanceToSqr(worldPosition.getX()+0.5,worldPosition.getY()+0.5,worldPosition.getZ()+0.5)<=64.0;}
    /**
     * Runs only on the server and only with an empty basin; the basin is set to exactly the units
     * the exchange yields.
     */
    private void refillEmptyBasin(){if(level==null||level.isClientSide()||inkRemaining!=0)return;int gained=InkVialExchange.exchange(items,INK,BOTTLES);if(gained>0){inkRemaining=gained;setChanged();}}
    public boolean canCreateLinkPanel(){if(!items.get(PAPER).is(Items.PAPER))return false;return InkVialExchange.canPay(items,INK,BOTTLES,inkRemaining,1);}
    /**
     * When the basin holds less than the cost, a vial is exchanged first; the seed advances by the
     * roll the preview used, and a drained basin refills at once.
     */
    public boolean consumeLinkPanelMaterials(){if(!canCreateLinkPanel())return false;int cost=1;if(inkRemaining<cost)inkRemaining+=InkVialExchange.exchange(items,INK,BOTTLES);inkRemaining-=cost;items.get(PAPER).shrink(1);if(items.get(PAPER).isEmpty())items.set(PAPER,ItemStack.EMPTY);nextModifierSeed=rollProperties(nextModifierSeed).nextSeed();Arrays.fill(modifierChances,0.0);setChanged();if(inkRemaining==0)refillEmptyBasin();return true;}
    /**
     * Retries the refill once a level is attached, since the earlier attempt does nothing without
     * one.
     */
    @Override public void setLevel(Level level){super.setLevel(level);refillEmptyBasin();}
    /**
     * The seed is kept, so the next preview still uses the current roll sequence.
     */
    @Override public void clearContent(){items=NonNullList.withSize(SIZE,ItemStack.EMPTY);inkRemaining=0;Arrays.fill(modifierChances,0.0);setChanged();}
    /**
     * Each chance reads its named key, falling back to the older numbered key, then 0; a missing
     * seed keeps the current one.
     */
    @Override protected void loadAdditional(ValueInput input){super.loadAdditional(input);items=NonNullList.withSize(SIZE,ItemStack.EMPTY);ContainerHelper.loadAllItems(input,items);inkRemaining=Math.clamp(input.getIntOr("InkRemaining",0),0,InkVialItem.CAPACITY);nextModifierSeed=input.getLongOr("NextModifierSeed",nextModifierSeed);for(int i=0;i<modifierChances.length;i++)modifierChances[i]=Math.clamp(input.getDoubleOr(CHANCE_KEYS[i],input.getDoubleOr("ModifierChance"+OLD_CHANCE_INDEX[i],0.0)),0.0,1.0);}
    /**
     * Only the named chance keys are written, never the older numbered ones.
     */
    @Override protected void saveAdditional(ValueOutput output){super.saveAdditional(output);ContainerHelper.saveAllItems(output,items);output.putInt("InkRemaining",inkRemaining);output.putLong("NextModifierSeed",nextModifierSeed);for(int i=0;i<modifierChances.length;i++)output.putDouble(CHANCE_KEYS[i],modifierChances[i]);}
}
