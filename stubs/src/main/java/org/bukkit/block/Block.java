// Stand-in for the Bukkit API: a live view of one position of a world's block store.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getTypeId() { return world.stored(x, y, z)[0]; }
    public byte getData() { return (byte) world.stored(x, y, z)[1]; }
    public Material getType() { return Material.getMaterial(getTypeId()); }
    public boolean isEmpty() { return getTypeId() == 0; }
    public int getX() { return x; }
    public Location getLocation() { return new Location(world, x, y, z); }

    public boolean setTypeId(int id) { return setTypeIdAndData(id, (byte) 0, true); }

    /** The game keeps 4 bits of data, so only those are stored. */
    public boolean setTypeIdAndData(int id, byte data, boolean applyPhysics) {
        world.store(x, y, z, id, data & 15);
        return true;
    }

    /** A chest (id 54) with this position's inventory; null for any other block. */
    public Chest getState() {
        return getTypeId() == 54 ? new Chest(world.inventoryAt(x, y, z)) : null;
    }
}
