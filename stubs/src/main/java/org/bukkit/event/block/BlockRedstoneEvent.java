// Stand-in for the Bukkit API: a redstone current change at a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockRedstoneEvent {
    private final Block block;

    public BlockRedstoneEvent(Block block) { this.block = block; }

    public Block getBlock() { return block; }
}
