package com.github.ZallaDor.Umbrella;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.junit.Before;
import org.junit.Test;

/** The plug-in as a server loads it from target/classes, driven by events through the plugin manager. */
public class UmbrellaTest {
	static final int X = -10, Y = 60, Z = 4, TOP = Y + 5; // chest position and the top's height

	World world;
	Server server;

	@Before
	public void enable() throws Exception {
		world = new World();
		server = new Server();
		JavaPluginLoader.load(new File("target/classes"), server);
	}

	/** Chest, fence posts and size - 1 double slabs under the top, the top, and 40 slabs of its kind in the chest. */
	Inventory build(int size, int fence, int step) {
		set(X, Y, Z, 54, 0);
		for (int y = Y + 1; y <= TOP - size; y++) {
			set(X, y, Z, fence, 0);
		}
		for (int y = TOP - size + 1; y <= TOP; y++) {
			set(X, y, Z, 43, step);
		}
		Inventory chest = chest();
		chest.addItem(new ItemStack(44, 40, (short) 0, (byte) step));
		return chest;
	}

	void set(int x, int y, int z, int id, int data) {
		world.getBlockAt(x, y, z).setTypeIdAndData(id, (byte) data, true);
	}

	Inventory chest() {
		return world.getBlockAt(X, Y, Z).getState().getInventory();
	}

	void click(String... permissions) {
		server.getPluginManager().callEvent(new PlayerInteractEvent(new Player(permissions), Action.RIGHT_CLICK_BLOCK, world.getBlockAt(X, TOP, Z)));
	}

	/** Blocks of the 7x7 at height y around the column, "." for air. */
	String layer(int y) {
		StringBuilder cells = new StringBuilder();
		for (int z = Z - 3; z <= Z + 3; z++) {
			for (int x = X - 3; x <= X + 3; x++) {
				Block block = world.getBlockAt(x, y, z);
				cells.append(block.isEmpty() ? "." : block.getTypeId() + ":" + block.getData()).append(x < X + 3 ? " " : "\n");
			}
		}
		return cells.toString();
	}

	String world() {
		StringBuilder all = new StringBuilder();
		for (int y = Y; y <= TOP; y++) {
			all.append(layer(y));
		}
		return all.toString();
	}

	String contents(Inventory chest) {
		StringBuilder stacks = new StringBuilder();
		for (int slot = 0; slot < 27; slot++) {
			ItemStack stack = chest.getItem(slot);
			if (stack != null) {
				stacks.append(stack.getData().getData()).append('x').append(stack.getAmount()).append(' ');
			}
		}
		return stacks.toString();
	}

	// Layers seen from above, lowest Z first: s slab, u upside-down slab, t top, f fence, . air.
	static final String SMALL = "......." + "......." + "..sss.." + "..sts.." + "..sss.." + "......." + ".......";
	static final String TWENTY = "......." + "..sss.." + ".sssss." + ".sstss." + ".sssss." + "..sss.." + ".......";
	static final String POST = "......." + "......." + "......." + "...f..." + "......." + "......." + ".......";
	static final String LOWER = "..uuu.." + ".u...u." + "u.....u" + "u..f..u" + "u.....u" + ".u...u." + "..uuu..";

	/** The layer() text of a pattern. */
	static String expand(String pattern, int fence, int step) {
		StringBuilder cells = new StringBuilder();
		for (int i = 0; i < 49; i++) {
			char c = pattern.charAt(i);
			cells.append(c == '.' ? "." : c == 's' ? "44:" + step : c == 'u' ? "44:" + (step + 8) : c == 't' ? "43:" + step : fence + ":0");
			cells.append(i % 7 < 6 ? " " : "\n");
		}
		return cells.toString();
	}

	/** Opens and folds back an umbrella, checking the two layers, the column and the chest on each side. */
	void openAndFold(int size, int fence, int step, String top, String below, int charge) {
		Inventory chest = build(size, fence, step);
		String folded = world();
		click("umbrella.use");
		assertEquals(expand(top, fence, step), layer(TOP));
		assertEquals(expand(below, fence, step), layer(TOP - 1));
		for (int y = Y + 1; y < TOP; y++) {
			assertEquals(fence, world.getBlockAt(X, y, Z).getTypeId());
		}
		assertEquals(step + "x" + (40 - charge) + " ", contents(chest));
		click("umbrella.use");
		assertEquals(folded, world());
		assertEquals(step + "x40 ", contents(chest));
	}

	@Test
	public void smallOpensAndFolds() {
		openAndFold(1, 85, 3, SMALL, POST, 8);
	}

	@Test
	public void mediumOpensAndFolds() {
		openAndFold(2, 113, 5, TWENTY, POST, 18);
	}

	@Test
	public void largeOpensAndFolds() {
		openAndFold(3, 85, 2, TWENTY, LOWER, 32);
	}

	/** Builds a medium umbrella, spoils it with the given change, clicks and expects nothing to change. */
	void assertRefused(Runnable spoil, String... permissions) throws Exception {
		enable();
		Inventory chest = build(2, 85, 1);
		spoil.run();
		String before = world(), stacks = contents(chest);
		click(permissions);
		assertEquals(before, world());
		assertEquals(stacks, contents(chest));
	}

	@Test
	public void refusalsLeaveWorldAndChestUnchanged() throws Exception {
		assertRefused(() -> { }); // no umbrella.use
		assertRefused(() -> set(X, Y, Z, 0, 0), "umbrella.use"); // no chest in reach
		assertRefused(() -> { // first slab stack too small, though the chest holds enough
			chest().clear(0);
			chest().addItem(new ItemStack(44, 17, (short) 1));
			chest().addItem(new ItemStack(44, 40, (short) 0));
		}, "umbrella.use");
		assertRefused(() -> { // first slab stack of another kind
			chest().clear(0);
			chest().addItem(new ItemStack(44, 40, (short) 4));
		}, "umbrella.use");
		assertRefused(() -> set(X + 2, TOP, Z + 1, 1, 0), "umbrella.use"); // stone in the umbrella's area
	}

	void power(int x, int y, int z) {
		server.getPluginManager().callEvent(new BlockRedstoneEvent(world.getBlockAt(x, y, z)));
	}

	@Test
	public void redstoneBesideTheChestTogglesALargeUmbrella() {
		Inventory chest = build(3, 85, 2);
		String folded = world();
		power(X + 2, Y, Z); // no chest within one block
		assertEquals(folded, world());
		power(X + 1, Y, Z + 1);
		assertEquals(expand(TWENTY, 85, 2), layer(TOP));
		assertEquals(expand(LOWER, 85, 2), layer(TOP - 1));
		assertEquals("2x8 ", contents(chest));
		power(X + 1, Y, Z + 1);
		assertEquals(folded, world());
		assertEquals("2x40 ", contents(chest));
	}
}
