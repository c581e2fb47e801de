// Stand-in for the Bukkit API: a world's block store, air (id 0) where nothing was placed.
package org.bukkit;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.inventory.Inventory;

public class World {
    private final Map<List<Integer>, int[]> blocks = new HashMap<>();
    private final Map<List<Integer>, Inventory> inventories = new HashMap<>();

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /** Id and data stored at a position, {0, 0} for air. */
    public int[] stored(int x, int y, int z) {
        int[] block = blocks.get(Arrays.asList(x, y, z));
        return block == null ? new int[2] : block;
    }

    public void store(int x, int y, int z, int id, int data) {
        blocks.put(Arrays.asList(x, y, z), new int[] {id, data});
    }

    /** The inventory kept at a position, made empty on first use. */
    public Inventory inventoryAt(int x, int y, int z) {
        return inventories.computeIfAbsent(Arrays.asList(x, y, z), key -> new Inventory());
    }
}
