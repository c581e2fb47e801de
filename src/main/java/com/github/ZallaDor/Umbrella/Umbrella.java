/*
 * A Bukkit plugin that opens and closes an umbrella of slabs above a chest. The umbrella is a
 * fence post with a double-slab top, and it is toggled by right-clicking a block or by a redstone
 * change next to the chest. umbrellaToggle reads how far the canopy is open from the slabs east of
 * the top, then finds a chest with a fence two blocks above it. It then either places rings of
 * slabs, paid for from the chest's first slab stack, or removes them and puts the slabs back into
 * the chest. There are three sizes, told apart by how many double slabs sit between the top and
 * the post: none gives a 3x3, one gives a 5x5 without corners, and two gives a 7x7 with a lower
 * outer ring. The instance fields carry the stage, post type and slab kind from one call to the
 * next, and the redstone handler reads the deployStage left by the previous toggle.
 */
package com.github.ZallaDor.Umbrella;

import java.util.HashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The single plugin instance is also its own event listener, so every umbrella on the server
 * shares these fields and each toggle overwrites them.
 */
public class Umbrella extends JavaPlugin implements Listener{
	/**
	 * Set to 0 to 3 at the start of every toggle, before the chest check, and kept afterwards;
	 * onBlockRedstoneChange reads the value left by the last toggle of any umbrella.
	 */
	public int deployStage;	// Current state of umbrella
	/**
	 * Set on every toggle from the block two blocks above the chest: a fence or nether fence, or
	 * -1, matching no block, when neither is there.
	 */
	public int fenceType; // Store the top fence material
	/**
	 * Taken from the data of the top only when the top is a double slab; otherwise the value from
	 * the previous call stays, starting at 0.
	 */
	public int stepType; // Store the half-slab type
	/**
	 * stepType is still 0 when this runs, so this holds 1000, and later writes to stepType leave
	 * it unchanged.
	 */
	public int upsidedown = stepType + 1000; // Upside down slab value, computed once at construction
	/**
	 * Assigned only when the top is a double slab with data 0 to 5, giving stepType + 8 (for
	 * example 3 gives 11); any other data leaves the previous value in place.
	 */
	public int upsidedown2; // Data value of the upside down variant of the step type
	
	// The magic method here - does all the work if someone clicks on the top block or the block power changes
	public void umbrellaToggle(Location top) {
		// Toggles the umbrella whose top block is at top, or returns with nothing changed whenever
		// a shape, chest, payment or space check fails. Each size follows the same order: scan the
		// canopy area, decide open or close from whether the block just east of the top is empty,
		// then move slabs and the chest contents together.
		World w = top.getWorld();
		Block block = w.getBlockAt(top);	// Marker for top material.
		// origin stays on the top for the whole call; block, locA and locB are moved around later
		// and reset from it.
		Block origin = w.getBlockAt(block.getLocation()); // Center top block
		Block deploy = w.getBlockAt(block.getLocation()); // Current block to change
		Block safeCheck = w.getBlockAt(block.getLocation()); // Block to watch for collisions
		// These throwaway locations have no world and are replaced by real block locations before
		// any use.
		Location locA = new Location(null, 0, 0, 0); // Scratch position
		Location locB = new Location(null, 0, 0, 0); // Scratch position
		Inventory inventory = null; // The inventory of the source chest
		int blocksToReturn = 0; // Total half-blocks to return when collapsing umbrella

			// Tests to check status of the umbrella
			locA = block.getLocation();       // Set the top block to a known value
			locB = block.getLocation();       // Likewise in locB, just to be safe
			block = w.getBlockAt(locA);       // Set block to current location - safe
			safeCheck = w.getBlockAt(locA);   // Just to be safe
			locB = block.getLocation();       // Set block to current location
			// The first canopy cell is always the one at x+1 at the top's height, which every size
			// fills when it opens.
			locB.setX((block.getX() + 1));// Shift one block East
			deploy = w.getBlockAt(locB);      // Same as block, but for this purpose
			
			// A worked example for a 5x5 that is open: x+1 and x+2 at the top's height hold slabs,
			// and x+3 one block lower does not, so the stage is 2. Only the type is checked here,
			// so a slab of any kind counts.
			if(deploy.getTypeId() == 44){     // Determine deployment state by checking for
				locB.setX((locB.getX() + 1)); // which blocks have replaced the slab block
				deploy = w.getBlockAt(locB);
				if(deploy.getTypeId() == 44) {
					locB.setX((locB.getX() + 1));
					// The check drops one block because only the 7x7 puts its outermost ring one
					// level below the top.
					locB.setY( (locB.getY() - 1) );
					deploy = w.getBlockAt(locB);
					if(deploy.getTypeId() != 44) {
						deployStage = 2;
					} else {
						deployStage = 3;
					}
				} else {
					deployStage = 1;
				}
				
			} else {
				deployStage = 0;
			}

			// Check for existence of chest and set material for top fence post
			
			int xaCheck = locA.getBlockX() - 1; // Find our chest
			// The search box covers the 3 by 3 columns around the top, from the top's height down
			// 7 blocks, so the chest can be up to 7 below and one block to the side.
			int yaCheck = locA.getBlockY() - 7;
			int zaCheck = locA.getBlockZ() - 1;
			int xbCheck = locA.getBlockX() + 1;
			int ybCheck = locA.getBlockY();
			int zbCheck = locA.getBlockZ() + 1;
			blocksToReturn = 0;
			fenceType = -1; // No post until a chest with a fence two above it is found
			
			// Set for any chest found, even one with no fence two blocks above it.
			boolean chestFound = false;
			Block chestBlock;
			Location chestPos;
			Chest chest;
			// Each chest found replaces inventory, so with several chests in the box the last one
			// in x, then y, then z order is the one charged or filled.
			for (int xCheck=xaCheck; xCheck <= xbCheck; xCheck++){
				for (int yCheck=yaCheck; yCheck <= ybCheck; yCheck++) {
					for (int zCheck=zaCheck; zCheck <= zbCheck; zCheck++) {
						safeCheck = w.getBlockAt(xCheck, yCheck, zCheck);
						if(safeCheck.getTypeId() == 54) {
							chestFound = true;
							chestBlock = w.getBlockAt(safeCheck.getLocation());
							chestPos = chestBlock.getLocation();
							chest = (Chest) chestBlock.getState();
							inventory = chest.getInventory();
							
							// These reuse the scan's start variables, so after a chest is found,
							// later passes of the y and z loops start from these chest-based
							// values.
							xaCheck = chestPos.getBlockX(); // Find our top material for the umbrella
							yaCheck = chestPos.getBlockY() + 2;
							zaCheck = chestPos.getBlockZ();
							safeCheck = w.getBlockAt(xaCheck, yaCheck, zaCheck);
							// A later chest with no fence above it leaves an earlier fenceType in
							// place rather than resetting it to -1.
							if(safeCheck.getTypeId() == 85) {
								fenceType = 85; // Normal fence
							} else if(safeCheck.getTypeId() == 113) {
								fenceType = 113; // Nether fence
							}
						}
					}
				}
			}

			locA = block.getLocation(); // Reset the top block for further uses
			safeCheck = w.getBlockAt(locA);
			
			// A chest with no fence still gets past this point; fenceType is then -1, so every
			// post check below fails and nothing in the world changes.
			if(!chestFound) {
				return;					// Fail if no chests found
			}

			
			// Get the type of step block used in the build and the data value of its upside down variant
			if (block.getType() == Material.DOUBLE_STEP) {
				stepType = block.getData();
				if (stepType == 0) {
					upsidedown2 = 8;
				} else if (stepType == 1) {
					upsidedown2 = 9;
				} else if (stepType == 2) {
					upsidedown2 = 10;
				} else if (stepType == 3) {
					upsidedown2 = 11;
				} else if (stepType == 4) {
					upsidedown2 = 12;
				} else if (stepType == 5) {
					upsidedown2 = 13;
				}
			}
			
			/* Determine the size of the umbrella from the double slabs and fence posts below the top block
			 * and the deployment state, then deploy or retract it.
			 */
			if(block.getTypeId() == 43 || deployStage > 0) {
				// locA now points one block below the top and is lowered further in the 5x5 and
				// 7x7 tests.
				locA.setY(locA.getY()-1);
				block = w.getBlockAt(locA);
				// This is the 3x3 layout, with the top directly on the post; the 5x5 and 7x7 have
				// a double slab or an extra post block here and take the else branch.
				if(block.getTypeId() != 43 && deployStage <= 1) {
					if(block.getTypeId() == fenceType) {
						// Top sits directly on the fence post
						block = w.getBlockAt(origin.getLocation());	// Set to origin of build (xy 0, 0)
						locA = block.getLocation();	// Copy of that for retraction later
						deploy = w.getBlockAt(origin.getLocation());	// Set, just in case
						locB = block.getLocation(); // Effectively the same location, for later
						locB.setX((block.getX() + 1));	// One block East
						deploy = w.getBlockAt(locB); // First block of the ring

						// The 3x3 scan covers only the top's own layer: the top itself plus the 8
						// ring cells.
						xaCheck = locA.getBlockX() - 1;
						yaCheck = locA.getBlockY();
						zaCheck = locA.getBlockZ() - 1;
						xbCheck = locA.getBlockX() + 1;
						ybCheck = locA.getBlockY();
						zbCheck = locA.getBlockZ() + 1;
						for (int xCheck=xaCheck; xCheck <= xbCheck; xCheck++){
							for (int yCheck=yaCheck; yCheck <= ybCheck; yCheck++) {
								for (int zCheck=zaCheck; zCheck <= zbCheck; zCheck++) {
									safeCheck = w.getBlockAt(xCheck, yCheck, zCheck);
									// Only slabs whose data matches stepType are counted; the top
									// double slab is allowed but not counted, so a full ring
									// counts 8.
									if(safeCheck.getTypeId() == 44 && safeCheck.getData() == stepType) {
										blocksToReturn++;
									} else if (safeCheck.getTypeId() == 44 && safeCheck.getData() == stepType) {
										blocksToReturn++;
									} else if (safeCheck.isEmpty() || (safeCheck.getTypeId() == 43 && safeCheck.getData() == stepType) || (safeCheck.getTypeId() == fenceType)) {
										// Allow all blocks that we usually place in the umbrella build to slide
									} else {
										// Bail out again
										return;
									}
								}
							}
						}
						
						// Deploy if the ring is empty, otherwise retract
						if(deploy.isEmpty()) {
							
							// 8 minus the count equals 8 only when no matching slab is in the box.
							// For example, one leftover slab gives 7, and the call returns without
							// placing anything.
							blocksToReturn = 8-blocksToReturn;
							if(blocksToReturn != 8) {
								return;
							}							
							// contains adds up every slab stack in the chest, but only the first
							// slot holding slabs is charged, so stacks of 5 and then 10 pass this
							// test and then fail the amount check.
							if(inventory.contains(Material.STEP, 8)) {
								int invSlot = inventory.first(44);
								ItemStack payment = inventory.getItem(invSlot);
								if(payment.getAmount() < 8) {
									return;
								}
								// A first stack of a different slab kind leaves the chest and the
								// world untouched.
								if(payment.getData().getData() == stepType) {
								int numInStack = payment.getAmount();
								// The stack is cleared and a new stack of the remainder is added,
								// which can land in another slot; a remainder of 0 is not added
								// back.
								inventory.clear(invSlot);
								numInStack = numInStack - blocksToReturn;
								payment = new ItemStack(44, numInStack, (short) 0, (byte) stepType);
								if (payment.getAmount() >= 1){
									inventory.addItem(payment);
									}
								
								// Eight slabs go in this order around the top: (x+1,z), (x+1,z+1),
								// (x,z+1), (x-1,z+1), (x-1,z), (x-1,z-1), (x,z-1), (x+1,z-1). The
								// true flag applies block physics to each one.
								deploy = w.getBlockAt(locB);
								deploy.setTypeIdAndData(44, (byte) stepType, true);
								locB.setZ((locB.getZ() + 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeIdAndData(44, (byte) stepType, true);
								locB.setX((locB.getX() - 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeIdAndData(44, (byte) stepType, true);
								locB.setX((locB.getX() - 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeIdAndData(44, (byte) stepType, true);
								locB.setZ((locB.getZ() - 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeIdAndData(44, (byte) stepType, true);
								locB.setZ((locB.getZ() - 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeIdAndData(44, (byte) stepType, true);
								locB.setX((locB.getX() + 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeIdAndData(44, (byte) stepType, true);
								locB.setX((locB.getX() + 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeIdAndData(44, (byte) stepType, true);
								}
							}
														
						} else if(!deploy.isEmpty()) {
							// Closing needs all 8 ring cells to hold matching slabs; a partly
							// broken ring is left as it is.
							if(blocksToReturn != 8) {
								return;
							}
							
							// A chest too full for the slabs gives back what went in, and the umbrella stays open.
							HashMap<Integer, ItemStack> overflow = inventory.addItem(new ItemStack(44, 8, (short) stepType));
							if(!overflow.isEmpty()) {
								inventory.removeItem(new ItemStack(44, 8 - overflow.get(0).getAmount(), (short) stepType));
								return;
							}
							
							// Pick up nodes now			
							deploy = w.getBlockAt(locB);
							deploy.setTypeId(0);
							locB.setZ((locB.getZ() + 1));
							deploy = w.getBlockAt(locB);
							deploy.setTypeId(0); // Node return
							locB.setX((locB.getX() - 1));
							deploy = w.getBlockAt(locB);
							deploy.setTypeId(0);
							locB.setX((locB.getX() - 1));
							deploy = w.getBlockAt(locB);
							deploy.setTypeId(0);
							locB.setZ((locB.getZ() - 1));
							deploy = w.getBlockAt(locB);
							deploy.setTypeId(0);
							locB.setZ((locB.getZ() - 1));
							deploy = w.getBlockAt(locB);
							deploy.setTypeId(0);
							locB.setX((locB.getX() + 1));
							deploy = w.getBlockAt(locB);
							deploy.setTypeId(0);
							locB.setX((locB.getX() + 1));
							deploy = w.getBlockAt(locB);
							deploy.setTypeId(0);
							
						}
						// Ends the 3x3 case without reaching the larger sizes.
						return;
					}
				} else {
					// locA is now two blocks below the top.
					locA.setY(locA.getY()-1);
					block = w.getBlockAt(locA);
					// This is the 7x7 test: a double slab two below means closed, and stage 3
					// means open, where fence posts have replaced those slabs.
					if(block.getTypeId() == 43 || deployStage > 2) {
						locA.setY(locA.getY()-1);
						block = w.getBlockAt(locA);
						// The post must be three blocks below the top for either the open or the
						// closed 7x7.
						if(block.getTypeId() != fenceType) {	// Bail out!
							return;
						} else {
							// Prepare for block pickup
							block = w.getBlockAt(origin.getLocation());	// Set to origin of build (xy 0, 0)
							locA = block.getLocation();	// Return our fence to origin
							deploy = w.getBlockAt(origin.getLocation());
							locB = block.getLocation(); // Effectively the same location, for later
							locB.setX((block.getX() + 1));	// One block East
							deploy = w.getBlockAt(locB); // First block of the ring
							
							// Check again
							xaCheck = locA.getBlockX() - 3;
							yaCheck = locA.getBlockY() - 1;
							zaCheck = locA.getBlockZ() - 3;
							xbCheck = locA.getBlockX() + 3;
							ybCheck = locA.getBlockY();
							zbCheck = locA.getBlockZ() + 3;
							blocksToReturn = 0;
							
							for (int xCheck=xaCheck; xCheck <= xbCheck; xCheck++){
								for (int yCheck=yaCheck; yCheck <= ybCheck; yCheck++) {
									for (int zCheck=zaCheck; zCheck <= zbCheck; zCheck++) {
										safeCheck = w.getBlockAt(xCheck, yCheck, zCheck);
										// Upper slabs are matched against stepType, and slabs
										// whose data equals upsidedown2 are counted as well.
										if(safeCheck.getTypeId() == 44 && safeCheck.getData() == stepType) {
											blocksToReturn++;
										} else if (safeCheck.getTypeId() == 44 && safeCheck.getData() == upsidedown2) {
											blocksToReturn++;
										} else if (safeCheck.isEmpty() || (safeCheck.getTypeId() == 43 && safeCheck.getData() == stepType) || safeCheck.getTypeId() == 51 || (safeCheck.getTypeId() == fenceType)) {
											// Allow all blocks that we usually place in the umbrella build to slide
										} else {
											// Bail out
											return;
										}
									}
								}
							}
							
							
							// Deploy if the ring is empty, otherwise retract
							if(deploy.isEmpty()) {
								// 36 is the 20 cells of the upper layer plus the 16 of the lower
								// ring, so a full canopy counts 36 and an empty one counts 0.
								blocksToReturn = 36-blocksToReturn;
								if(blocksToReturn != 36) {
									return;
								}							
								// Unlike the other sizes, this only checks that some slab is
								// present; the 32 must all be in the first slab stack.
								if(inventory.contains(Material.STEP)) {
									int invSlot = inventory.first(Material.STEP);
									ItemStack payment = inventory.getItem(invSlot);
									if(payment.getAmount() < 32) {
										return;
									}
									if(payment.getData().getData() == stepType) {
									int numInStack = payment.getAmount();
									inventory.clear(invSlot);
									// 32 slabs are charged for 36 placed; the two double slabs
									// under the top turn into fence at the same time, and closing
									// gives back the same 32 and those two double slabs.
									numInStack = numInStack - 32;
									payment = new ItemStack(44, numInStack, (byte) stepType);
									if (payment.getAmount() >= 1){
										inventory.addItem(payment);
										}
									
									// The post grows down over the two double slabs, so a later
									// call sees an open 7x7 by the fence at y-1 and y-2.
									locA.setY(locA.getY()-1);
									deploy = w.getBlockAt(locA);
									deploy.setTypeId(fenceType);	// Extend the fence post down two blocks
									locA.setY(locA.getY()-1);
									deploy = w.getBlockAt(locA);
									deploy.setTypeId(fenceType);
									
									// Prepare for block deposit
									locA.setY(locA.getY()+2);
									deploy = w.getBlockAt(locB);
									deploy.setTypeIdAndData(44, (byte) stepType, true);
									locB.setZ((locB.getZ() + 1));
									deploy = w.getBlockAt(locB);
									deploy.setTypeIdAndData(44, (byte) stepType, true);
									locB.setX((locB.getX() - 1));
									deploy = w.getBlockAt(locB);
									deploy.setTypeIdAndData(44, (byte) stepType, true);
									locB.setX((locB.getX() - 1));
									deploy = w.getBlockAt(locB);
									deploy.setTypeIdAndData(44, (byte) stepType, true);
									locB.setZ((locB.getZ() - 1));
									deploy = w.getBlockAt(locB);
									deploy.setTypeIdAndData(44, (byte) stepType, true);
									locB.setZ((locB.getZ() - 1));
									deploy = w.getBlockAt(locB);
									deploy.setTypeIdAndData(44, (byte) stepType, true);
									locB.setX((locB.getX() + 1));
									deploy = w.getBlockAt(locB);
									deploy.setTypeIdAndData(44, (byte) stepType, true);
									locB.setX((locB.getX() + 1));
									deploy = w.getBlockAt(locB);
									deploy.setTypeIdAndData(44, (byte) stepType, true);
									// After the inner ring, the walk goes round the ring at
									// distance 2 and skips its four corners: 12 cells, then 20 in
									// all on this layer.
									locB.setX((locB.getX() + 1));
									deploy = w.getBlockAt(locB);
									deploy.setTypeIdAndData(44, (byte) stepType, true);
									locB.setZ((locB.getZ() + 1));
									deploy = w.getBlockAt(locB);
									deploy.setTypeIdAndData(44, (byte) stepType, true);
									locB.setZ((locB.getZ() + 1));
									deploy = w.getBlockAt(locB);
									deploy.setTypeIdAndData(44, (byte) stepType, true);
									locB.setZ((locB.getZ() + 1));
									locB.setX((locB.getX() - 1));
									deploy = w.getBlockAt(locB);
									deploy.setTypeIdAndData(44, (byte) stepType, true);
									locB.setX((locB.getX() - 1));
									deploy = w.getBlockAt(locB);
									deploy.setTypeIdAndData(44, (byte) stepType, true);
									locB.setX((locB.getX() - 1));
									deploy = w.getBlockAt(locB);
									deploy.setTypeIdAndData(44, (byte) stepType, true);
									locB.setZ((locB.getZ() - 1));
									locB.setX((locB.getX() - 1));
									deploy = w.getBlockAt(locB);
									deploy.setTypeIdAndData(44, (byte) stepType, true);
									locB.setZ((locB.getZ() - 1));
									deploy = w.getBlockAt(locB);
									deploy.setTypeIdAndData(44, (byte) stepType, true);
									locB.setZ((locB.getZ() - 1));
									deploy = w.getBlockAt(locB);
									deploy.setTypeIdAndData(44, (byte) stepType, true);
									locB.setZ((locB.getZ() - 1));
									locB.setX((locB.getX() + 1));
									deploy = w.getBlockAt(locB);
									deploy.setTypeIdAndData(44, (byte) stepType, true);
									locB.setX((locB.getX() + 1));
									deploy = w.getBlockAt(locB);
									deploy.setTypeIdAndData(44, (byte) stepType, true);
									locB.setX((locB.getX() + 1));
									deploy = w.getBlockAt(locB);
									deploy.setTypeIdAndData(44, (byte) stepType, true);
									// One step diagonally and one level down starts the lower ring
									// of 16 cells at distance 3 and at the skipped corners of the
									// upper layer.
									locB.setX((locB.getX() + 1));
									locB.setY((locB.getY() - 1));
									deploy = w.getBlockAt(locB);
									// The data written for the lower ring is stepType + 1000, cast
									// to a byte.
									deploy.setTypeIdAndData(44, (byte) (stepType + 1000), true);
									locB.setZ((locB.getZ() + 1));
									locB.setX((locB.getX() + 1));
									deploy = w.getBlockAt(locB);
									deploy.setTypeIdAndData(44, (byte) (stepType + 1000), true);
									locB.setZ((locB.getZ() + 1));
									deploy = w.getBlockAt(locB);
									deploy.setTypeIdAndData(44, (byte) (stepType + 1000), true);
									locB.setZ((locB.getZ() + 1));
									deploy = w.getBlockAt(locB);
									deploy.setTypeIdAndData(44, (byte) (stepType + 1000), true);
									locB.setZ((locB.getZ() + 1));
									locB.setX((locB.getX() - 1));
									deploy = w.getBlockAt(locB);
									deploy.setTypeIdAndData(44, (byte) (stepType + 1000), true);
									locB.setZ((locB.getZ() + 1));
									locB.setX((locB.getX() - 1));
									deploy = w.getBlockAt(locB);
									deploy.setTypeIdAndData(44, (byte) (stepType + 1000), true);
									locB.setX((locB.getX() - 1));
									deploy = w.getBlockAt(locB);
									deploy.setTypeIdAndData(44, (byte) (stepType + 1000), true);
									locB.setX((locB.getX() - 1));
									deploy = w.getBlockAt(locB);
									deploy.setTypeIdAndData(44, (byte) (stepType + 1000), true);
									locB.setZ((locB.getZ() - 1));
									locB.setX((locB.getX() - 1));
									deploy = w.getBlockAt(locB);
									deploy.setTypeIdAndData(44, (byte) (stepType + 1000), true);
									locB.setZ((locB.getZ() - 1));
									locB.setX((locB.getX() - 1));
									deploy = w.getBlockAt(locB);
									deploy.setTypeIdAndData(44, (byte) (stepType + 1000), true);
									locB.setZ((locB.getZ() - 1));
									deploy = w.getBlockAt(locB);
									deploy.setTypeIdAndData(44, (byte) (stepType + 1000), true);
									locB.setZ((locB.getZ() - 1));
									deploy = w.getBlockAt(locB);
									deploy.setTypeIdAndData(44, (byte) (stepType + 1000), true);
									locB.setZ((locB.getZ() - 1));
									locB.setX((locB.getX() + 1));
									deploy = w.getBlockAt(locB);
									deploy.setTypeIdAndData(44, (byte) (stepType + 1000), true);
									locB.setX((locB.getX() + 1));
									locB.setZ((locB.getZ() - 1));
									deploy = w.getBlockAt(locB);
									deploy.setTypeIdAndData(44, (byte) (stepType + 1000), true);
									locB.setX((locB.getX() + 1));
									deploy = w.getBlockAt(locB);
									deploy.setTypeIdAndData(44, (byte) (stepType + 1000), true);
									locB.setX((locB.getX() + 1));
									deploy = w.getBlockAt(locB);
									deploy.setTypeIdAndData(44, (byte) (stepType + 1000), true);
									}
								}
							} else if(!deploy.isEmpty()) {
								// locB is used here to check the two post blocks under the top
								// before it is reset to the first ring cell.
								locB = origin.getLocation();
								locB.setY( (locB.getY() - 1) );
								safeCheck = w.getBlockAt(locB);
								if(safeCheck.getTypeId() != fenceType) {
									return;
								}
								locB.setY( (locB.getY() - 1) );
								safeCheck = w.getBlockAt(locB);
								if(safeCheck.getTypeId() != fenceType) {
									return;
								}
								// This resets locB to the first ring cell, since the post check
								// moved it down.
								locB = origin.getLocation();
								locB.setX((locB.getX() + 1));
								// Closing needs all 36 cells to hold slabs that the scan counted.
								if(blocksToReturn != 36) {
									return;
								}
								
								// Prepare for node pickup
								// A chest too full for the slabs gives back what went in, and the umbrella stays open.
								HashMap<Integer, ItemStack> overflow = inventory.addItem(new ItemStack(44, 32, (short) 0, (byte) stepType));
								if(!overflow.isEmpty()) {
									inventory.removeItem(new ItemStack(44, 32 - overflow.get(0).getAmount(), (short) 0, (byte) stepType));
									return;
								}
								
								// Both post blocks under the top go back to double slabs of
								// stepType, which restores the closed 7x7 layout.
								locA.setY(locA.getY()-1);
								deploy = w.getBlockAt(locA);
								deploy.setTypeIdAndData(43, (byte) stepType, true);	// Put double slabs back under the top in place of the fence posts
								locA.setY(locA.getY()-1);
								deploy = w.getBlockAt(locA);
								deploy.setTypeIdAndData(43, (byte) stepType, true);
								
								// locA is back at the top's height, and the upper 20 cells are
								// cleared in the order they were placed.
								locA.setY(locA.getY()+2);
								deploy = w.getBlockAt(locB);
								deploy.setTypeId(0);
								locB.setZ((locB.getZ() + 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeId(0);
								locB.setX((locB.getX() - 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeId(0);
								locB.setX((locB.getX() - 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeId(0);
								locB.setZ((locB.getZ() - 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeId(0);
								locB.setZ((locB.getZ() - 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeId(0);
								locB.setX((locB.getX() + 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeId(0);
								locB.setX((locB.getX() + 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeId(0);
								locB.setX((locB.getX() + 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeId(0);
								locB.setZ((locB.getZ() + 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeId(0);
								locB.setZ((locB.getZ() + 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeId(0);
								locB.setZ((locB.getZ() + 1));
								locB.setX((locB.getX() - 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeId(0);
								locB.setX((locB.getX() - 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeId(0);
								locB.setX((locB.getX() - 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeId(0);
								locB.setZ((locB.getZ() - 1));
								locB.setX((locB.getX() - 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeId(0);
								locB.setZ((locB.getZ() - 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeId(0);
								locB.setZ((locB.getZ() - 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeId(0);
								locB.setZ((locB.getZ() - 1));
								locB.setX((locB.getX() + 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeId(0);
								locB.setX((locB.getX() + 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeId(0);
								locB.setX((locB.getX() + 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeId(0);
								// The lower ring is cleared along the same 16-cell path used when
								// opening.
								locB.setX((locB.getX() + 1));
								locB.setY((locB.getY() - 1)); // Lower ring
								deploy = w.getBlockAt(locB);
								deploy.setTypeId(0);
								locB.setZ((locB.getZ() + 1));
								locB.setX((locB.getX() + 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeId(0);
								locB.setZ((locB.getZ() + 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeId(0);
								locB.setZ((locB.getZ() + 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeId(0);
								locB.setZ((locB.getZ() + 1));
								locB.setX((locB.getX() - 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeId(0);
								locB.setZ((locB.getZ() + 1));
								locB.setX((locB.getX() - 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeId(0);
								locB.setX((locB.getX() - 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeId(0);
								locB.setX((locB.getX() - 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeId(0);
								locB.setZ((locB.getZ() - 1));
								locB.setX((locB.getX() - 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeId(0);
								locB.setZ((locB.getZ() - 1));
								locB.setX((locB.getX() - 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeId(0);
								locB.setZ((locB.getZ() - 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeId(0);
								locB.setZ((locB.getZ() - 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeId(0);
								locB.setZ((locB.getZ() - 1));
								locB.setX((locB.getX() + 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeId(0);
								locB.setX((locB.getX() + 1));
								locB.setZ((locB.getZ() - 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeId(0);
								locB.setX((locB.getX() + 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeId(0);
								locB.setX((locB.getX() + 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeId(0);

							}
						}
						// Ends the 7x7 case.
						return;
					}
					// In the 5x5 case the post is two blocks below the top. The layout is top,
					// double slab, post when closed, and top, post, post when open.
					if(block.getTypeId() == fenceType) {	// If the top is still present and we are extended only 3 high
					block = w.getBlockAt(origin.getLocation());	// Set to origin of build (xy 0, 0)
					locA = block.getLocation();	// Copy of that for retraction later
					block = w.getBlockAt(origin.getLocation());
					deploy = w.getBlockAt(origin.getLocation());	// Set, just in case
					locB = block.getLocation(); // Effectively the same location, for later
					locB.setX((block.getX() + 1));	// One block East
		            deploy = w.getBlockAt(locB); // First block of the ring
					
					// The 5x5 scan covers only the top's layer, 25 cells, and also allows
					// fire-free type 51 as a block it may pass over.
					xaCheck = locA.getBlockX() - 2;
					yaCheck = locA.getBlockY();
					zaCheck = locA.getBlockZ() - 2;
					xbCheck = locA.getBlockX() + 2;
					ybCheck = locA.getBlockY();
					zbCheck = locA.getBlockZ() + 2;
					blocksToReturn = 0;
					
					for (int xCheck=xaCheck; xCheck <= xbCheck; xCheck++){
						for (int yCheck=yaCheck; yCheck <= ybCheck; yCheck++) {
							for (int zCheck=zaCheck; zCheck <= zbCheck; zCheck++) {
								safeCheck = w.getBlockAt(xCheck, yCheck, zCheck);
								if(safeCheck.getTypeId() == 44 && safeCheck.getData() == stepType) {
									blocksToReturn++;
								} else if (safeCheck.getTypeId() == 44 && safeCheck.getData() == stepType) {
									blocksToReturn++;
								} else if (safeCheck.isEmpty() || (safeCheck.getTypeId() == 43 && safeCheck.getData() == stepType) || safeCheck.getTypeId() == 51 || (safeCheck.getTypeId() == fenceType)) {
									// Allow all blocks that we usually place in the umbrella build to slide
								} else {
									// Bail out
									return;
								}
							}
						}
					}
					
					if(deploy.isEmpty()) {
							// 20 is the 8 inner cells plus the 12 outer cells; the four corners of
							// the 5x5 stay empty.
							blocksToReturn = 20-blocksToReturn;
							if(blocksToReturn != 20) {
								return;
							}							
							// 18 are charged for 20 placed, and the double slab under the top
							// becomes fence; closing gives back 18 and the double slab.
							if(inventory.contains(Material.STEP, 18)) {
								int invSlot = inventory.first(44);
								ItemStack payment = inventory.getItem(invSlot);
								if(payment.getAmount() < 18) {
									return;
								}
								if(payment.getData().getData() == stepType) {
								int numInStack = payment.getAmount();
								inventory.clear(invSlot);
								numInStack = numInStack - 18;
								payment = new ItemStack(44, numInStack, (byte) stepType);
								if (payment.getAmount() >= 1){
									inventory.addItem(payment);
									}
								
								// The post is extended over the double slab, so the next call sees
								// an open 5x5 by the fence at y-1.
								locA.setY(locA.getY()-1);
								deploy = w.getBlockAt(locA);
								deploy.setTypeId(fenceType);		// Extend the fence post down one block
								
								// Prepare for block deposit
								locA.setY(locA.getY()+1);
								// The inner 8 are placed in the 3x3 order, then the walk continues
								// round the distance-2 ring without its corners.
								deploy = w.getBlockAt(locB);
								deploy.setTypeIdAndData(44, (byte) stepType, true);
								locB.setZ((locB.getZ() + 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeIdAndData(44, (byte) stepType, true);
								locB.setX((locB.getX() - 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeIdAndData(44, (byte) stepType, true);
								locB.setX((locB.getX() - 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeIdAndData(44, (byte) stepType, true);
								locB.setZ((locB.getZ() - 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeIdAndData(44, (byte) stepType, true);
								locB.setZ((locB.getZ() - 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeIdAndData(44, (byte) stepType, true);
								locB.setX((locB.getX() + 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeIdAndData(44, (byte) stepType, true);
								locB.setX((locB.getX() + 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeIdAndData(44, (byte) stepType, true);
								locB.setX((locB.getX() + 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeIdAndData(44, (byte) stepType, true);
								locB.setZ((locB.getZ() + 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeIdAndData(44, (byte) stepType, true);
								locB.setZ((locB.getZ() + 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeIdAndData(44, (byte) stepType, true);
								locB.setZ((locB.getZ() + 1));
								locB.setX((locB.getX() - 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeIdAndData(44, (byte) stepType, true);
								locB.setX((locB.getX() - 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeIdAndData(44, (byte) stepType, true);
								locB.setX((locB.getX() - 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeIdAndData(44, (byte) stepType, true);
								locB.setZ((locB.getZ() - 1));
								locB.setX((locB.getX() - 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeIdAndData(44, (byte) stepType, true);
								locB.setZ((locB.getZ() - 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeIdAndData(44, (byte) stepType, true);
								locB.setZ((locB.getZ() - 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeIdAndData(44, (byte) stepType, true);
								locB.setZ((locB.getZ() - 1));
								locB.setX((locB.getX() + 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeIdAndData(44, (byte) stepType, true);
								locB.setX((locB.getX() + 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeIdAndData(44, (byte) stepType, true);
								locB.setX((locB.getX() + 1));
								deploy = w.getBlockAt(locB);
								deploy.setTypeIdAndData(44, (byte) stepType, true);
								}
							}			
					} else if(!deploy.isEmpty()) {
						// Closing requires the fence that opening put directly below the top.
						locB = origin.getLocation();
						locB.setY( (locB.getY() - 1) );
						safeCheck = w.getBlockAt(locB);
						if(safeCheck.getTypeId() != fenceType) {
							return;
						}
						locB = origin.getLocation();
						locB.setX((locB.getX() + 1));
						// Closing needs all 20 cells to hold matching slabs.
						if(blocksToReturn != 20) {
							return;
						}
						
						// Prepare for node pickup
						// A chest too full for the slabs gives back what went in, and the umbrella stays open.
						HashMap<Integer, ItemStack> overflow = inventory.addItem(new ItemStack(44, 18, (byte) stepType));
						if(!overflow.isEmpty()) {
							inventory.removeItem(new ItemStack(44, 18 - overflow.get(0).getAmount(), (byte) stepType));
							return;
						}
						
						// The double slab below the top is restored, which puts the closed 5x5
						// layout back.
						locA.setY(locA.getY()-1);
						deploy = w.getBlockAt(locA);
						deploy.setTypeIdAndData(43, (byte) stepType, true);	// Put a double slab back under the top in place of the fence post
						
						locA.setY(locA.getY()+1);
						// The 20 cells are cleared along the same path used when placing them.
						deploy = w.getBlockAt(locB);
						deploy.setTypeId(0);
						locB.setZ((locB.getZ() + 1));
						deploy = w.getBlockAt(locB);
						deploy.setTypeId(0);
						locB.setX((locB.getX() - 1));
						deploy = w.getBlockAt(locB);
						deploy.setTypeId(0);
						locB.setX((locB.getX() - 1));
						deploy = w.getBlockAt(locB);
						deploy.setTypeId(0);
						locB.setZ((locB.getZ() - 1));
						deploy = w.getBlockAt(locB);
						deploy.setTypeId(0);
						locB.setZ((locB.getZ() - 1));
						deploy = w.getBlockAt(locB);
						deploy.setTypeId(0);
						locB.setX((locB.getX() + 1));
						deploy = w.getBlockAt(locB);
						deploy.setTypeId(0);
						locB.setX((locB.getX() + 1));
						deploy = w.getBlockAt(locB);
						deploy.setTypeId(0);
						locB.setX((locB.getX() + 1));
						deploy = w.getBlockAt(locB);
						deploy.setTypeId(0);
						locB.setZ((locB.getZ() + 1));
						deploy = w.getBlockAt(locB);
						deploy.setTypeId(0);
						locB.setZ((locB.getZ() + 1));
						deploy = w.getBlockAt(locB);
						deploy.setTypeId(0);
						locB.setZ((locB.getZ() + 1));
						locB.setX((locB.getX() - 1));
						deploy = w.getBlockAt(locB);
						deploy.setTypeId(0);
						locB.setX((locB.getX() - 1));
						deploy = w.getBlockAt(locB);
						deploy.setTypeId(0);
						locB.setX((locB.getX() - 1));
						deploy = w.getBlockAt(locB);
						deploy.setTypeId(0);
						locB.setZ((locB.getZ() - 1));
						locB.setX((locB.getX() - 1));
						deploy = w.getBlockAt(locB);
						deploy.setTypeId(0);
						locB.setZ((locB.getZ() - 1));
						deploy = w.getBlockAt(locB);
						deploy.setTypeId(0);
						locB.setZ((locB.getZ() - 1));
						deploy = w.getBlockAt(locB);
						deploy.setTypeId(0);
						locB.setZ((locB.getZ() - 1));
						locB.setX((locB.getX() + 1));
						deploy = w.getBlockAt(locB);
						deploy.setTypeId(0);
						locB.setX((locB.getX() + 1));
						deploy = w.getBlockAt(locB);
						deploy.setTypeId(0);
						locB.setX((locB.getX() + 1));
						deploy = w.getBlockAt(locB);
						deploy.setTypeId(0);
						}
					// Ends the 5x5 case.
					return;
					}
				}
			}
		}

	
	/**
	 * Handles a right-click on any block by a player holding the umbrella.use permission;
	 * umbrellaToggle decides whether the clicked block is an umbrella top. Left clicks and air
	 * clicks are ignored.
	 */
	@EventHandler
    public void umbrellaRightClick(PlayerInteractEvent event) {

        Action action = event.getAction();
        Player user = event.getPlayer();

        if (action == Action.RIGHT_CLICK_BLOCK && user.hasPermission("umbrella.use")) {
            umbrellaToggle(event.getClickedBlock().getLocation());
        }                
    }
	
	
	/**
	 * Handles a redstone change by looking for a chest with a fence two blocks above it beside the
	 * changed block, then searching the chest's column for a double-slab top and toggling it.
	 * Nothing happens if either search finds nothing.
	 */
	@EventHandler
	public void onBlockRedstoneChange(BlockRedstoneEvent rsevent) {

	        Block chest = rsevent.getBlock();
	        Block top = rsevent.getBlock();
	        boolean topBool = false;
	        boolean chestBool = false;
	        World w = rsevent.getBlock().getLocation().getWorld();
	        // The chest search covers the 3 by 3 blocks around the changed block at its own height
	        // only.
	        int xaCheck = rsevent.getBlock().getLocation().getBlockX() - 1;
	        int yaCheck = rsevent.getBlock().getLocation().getBlockY();
	        int zaCheck = rsevent.getBlock().getLocation().getBlockZ() - 1;
	        int xbCheck = rsevent.getBlock().getLocation().getBlockX() + 1;
	        int ybCheck = rsevent.getBlock().getLocation().getBlockY();
	        int zbCheck = rsevent.getBlock().getLocation().getBlockZ() + 1;
	        

	        for (int xCheck=xaCheck; xCheck <= xbCheck; xCheck++){
	        	for (int yCheck=yaCheck; yCheck <= ybCheck; yCheck++) {
	                for (int zCheck=zaCheck; zCheck <= zbCheck; zCheck++) {
	                	Block check = w.getBlockAt(xCheck, yCheck, zCheck);
	                	if(check.getTypeId() == 54) {
	                		// chest is replaced for every chest found, so the column search below
	                		// uses the last chest in scan order, even if only an earlier chest had
	                		// the fence.
	                		chest = w.getBlockAt(check.getLocation());

	        	   			int xcCheck = chest.getLocation().getBlockX();
	        	   			// This check needs a fence or nether fence two blocks above the chest,
	        	   			// as umbrellaToggle reads it.
	        	   			int ycCheck = chest.getLocation().getBlockY() + 2;
	        	   			int zcCheck = chest.getLocation().getBlockZ();
	        	   			Block check2 = w.getBlockAt(xcCheck, ycCheck, zcCheck);
	        	   			// These are the same two fence types that umbrellaToggle accepts for
	        	   			// fenceType.
	        	   			if(check2.getTypeId() == 85 || check2.getTypeId() == 113) {
	        	   				chestBool = true;
	        	   			}
	                	}
	                }
	            }
	        }
	        
	        if(chestBool){
	        	xaCheck = chest.getLocation().getBlockX();
	            // The top search covers a single column at the chest's x and z, from 9 below to 9
	            // above the chest.
	            yaCheck = chest.getLocation().getBlockY() - 9;
	            zaCheck = chest.getLocation().getBlockZ();
	            xbCheck = chest.getLocation().getBlockX();
	            ybCheck = chest.getLocation().getBlockY() + 9;
	            zbCheck = chest.getLocation().getBlockZ();
	            int xcCheck = chest.getLocation().getBlockX();
	            // check2 is the block 5 above the chest, and it is the same block on every pass of
	            // the loop.
	            int ycCheck = chest.getLocation().getBlockY() + 5;
	            int zcCheck = chest.getLocation().getBlockZ();
	            

	            for (int xCheck=xaCheck; xCheck <= xbCheck; xCheck++){
	            	for (int yCheck=yaCheck; yCheck <= ybCheck; yCheck++) {
	                    for (int zCheck=zaCheck; zCheck <= zbCheck; zCheck++) {
	                    	Block check = w.getBlockAt(xCheck, yCheck, zCheck);
	                    	Block check2 = w.getBlockAt(xcCheck, ycCheck, zcCheck);
	                    	// The single & and | evaluate both sides but give the same result as
	                    	// && and ||. After a toggle that left stage 0, any double slab in the
	                    	// column matches; otherwise the block 5 above the chest must also be a
	                    	// double slab. y rises through the loop, so the highest match wins.
	                    	if(check.getTypeId() == 43 & (deployStage == 0 | check2.getTypeId() == 43)) {
	                    		top = w.getBlockAt(check.getLocation());
	                    		topBool = true;
	                    	}
	                    }
	                }
	            }
	        }
	        
	        if(topBool) {
	        	// This runs the same toggle as a right-click on the chosen top, with all of its
	        	// checks.
	        	umbrellaToggle(top.getLocation());
	        }
	}
	

	@Override
    public void onEnable() {
        getLogger().info("[SereneUmbrella] has been enabled.");
        getServer().getPluginManager().registerEvents(this, this);
        
    }
	
	
    /**
     * Only logs; umbrellas that are open stay open in the world when the plugin is disabled.
     */
    @Override
    public void onDisable() {
        getLogger().info("[SereneUmbrella] has been disabled.");
    }

}
