// Stand-in for the Bukkit API: a chest's 27 slots.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;

public class Inventory {
    private final ItemStack[] slots = new ItemStack[27];

    public boolean contains(Material material) { return contains(material, 1); }

    /** True when the stacks of that material hold at least amount in all. */
    public boolean contains(Material material, int amount) {
        int total = 0;
        for (ItemStack stack : slots) {
            if (stack != null && stack.getTypeId() == material.getId()) {
                total += stack.amount;
            }
        }
        return total >= amount;
    }

    public int first(Material material) { return first(material.getId()); }

    /** The first slot holding that id, -1 if none. */
    public int first(int typeId) {
        for (int slot = 0; slot < slots.length; slot++) {
            if (slots[slot] != null && slots[slot].getTypeId() == typeId) {
                return slot;
            }
        }
        return -1;
    }

    public ItemStack getItem(int slot) { return slots[slot]; }

    public void clear(int slot) { slots[slot] = null; }

    /** Fills stacks of the same id and data up to 64, then empty slots; returns what does not fit under key 0. */
    public HashMap<Integer, ItemStack> addItem(ItemStack item) {
        int left = item.amount;
        byte data = item.getData().getData();
        for (int slot = 0; slot < slots.length && left > 0; slot++) {
            ItemStack stack = slots[slot];
            if (stack != null && stack.getTypeId() == item.getTypeId() && stack.getData().getData() == data) {
                int moved = Math.min(left, 64 - stack.amount);
                stack.amount += moved;
                left -= moved;
            }
        }
        for (int slot = 0; slot < slots.length && left > 0; slot++) {
            if (slots[slot] == null) {
                slots[slot] = new ItemStack(item.getTypeId(), Math.min(left, 64), (short) 0, data);
                left -= slots[slot].amount;
            }
        }
        HashMap<Integer, ItemStack> overflow = new HashMap<>();
        if (left > 0) {
            overflow.put(0, new ItemStack(item.getTypeId(), left, (short) 0, data));
        }
        return overflow;
    }

    /** Takes that many of the id and data from the first stacks holding them, emptying a slot that runs out. */
    public void removeItem(ItemStack item) {
        int left = item.amount;
        byte data = item.getData().getData();
        for (int slot = 0; slot < slots.length && left > 0; slot++) {
            ItemStack stack = slots[slot];
            if (stack != null && stack.getTypeId() == item.getTypeId() && stack.getData().getData() == data) {
                int taken = Math.min(left, stack.amount);
                stack.amount -= taken;
                left -= taken;
                if (stack.amount == 0) {
                    slots[slot] = null;
                }
            }
        }
    }
}
