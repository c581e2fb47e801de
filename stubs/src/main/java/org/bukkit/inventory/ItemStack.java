// Stand-in for the Bukkit API: a stack of items of one id and data.
package org.bukkit.inventory;

import org.bukkit.material.MaterialData;

public class ItemStack {
    private final int typeId;
    private final byte data;
    int amount;

    /** Without data, the damage value is the stack's data. */
    public ItemStack(int typeId, int amount, short damage) { this(typeId, amount, damage, null); }

    public ItemStack(int typeId, int amount, short damage, Byte data) {
        this.typeId = typeId;
        this.amount = amount;
        this.data = data != null ? data : (byte) damage;
    }

    public int getTypeId() { return typeId; }
    public int getAmount() { return amount; }
    public MaterialData getData() { return new MaterialData(data); }
}
