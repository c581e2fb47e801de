// Stand-in for the Minecraft server: loads one plug-in and lets a person act in its world from
// commands typed one a line on standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Chest;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

/**
 * Unlike a Minecraft server, it loads a single plug-in and acts on its world through commands read
 * a line at a time from standard input, skipping blank and # lines. Each command needs x, y and z,
 * and its word and word count pick the case. A RuntimeException from any line is printed as an
 * error before reading goes on, and onDisable runs once input ends.
 */
public class StandInServer {
    private static final String USAGE = "set X Y Z ID [DATA] | give X Y Z ID AMOUNT [DATA] | click X Y Z [PERMISSION]"
            + " | power X Y Z | show X Y Z | chest X Y Z";

    private final Server server = new Server();
    private final World world = new World();

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java -jar bukkit-standin.jar PLUGIN.jar");
            System.exit(2);
        }
        StandInServer standIn = new StandInServer();
        JavaPlugin plugin = JavaPluginLoader.load(new File(args[0]), standIn.server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                standIn.run(line.split("\\s+"));
            } catch (RuntimeException e) {
                System.out.println("error: " + line + ": " + e.getMessage());
            }
        }
        plugin.onDisable();
    }

    private void run(String[] words) {
        if (words.length < 4) {
            throw new IllegalArgumentException("expected " + USAGE);
        }
        int x = Integer.parseInt(words[1]), y = Integer.parseInt(words[2]), z = Integer.parseInt(words[3]);
        switch (words[0] + " " + words.length) {
            case "set 5":
            case "set 6":
                byte data = words.length == 6 ? Byte.parseByte(words[5]) : 0;
                world.getBlockAt(x, y, z).setTypeIdAndData(Integer.parseInt(words[4]), data, true);
                break;
            case "give 6":
            case "give 7":
                Byte itemData = words.length == 7 ? Byte.parseByte(words[6]) : 0;
                chestAt(x, y, z).addItem(new ItemStack(Integer.parseInt(words[4]), Integer.parseInt(words[5]), (short) 0, itemData));
                break;
            case "click 4":
            case "click 5":
                Player player = words.length == 5 ? new Player(words[4]) : new Player();
                server.getPluginManager().callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, world.getBlockAt(x, y, z)));
                break;
            case "power 4":
                server.getPluginManager().callEvent(new BlockRedstoneEvent(world.getBlockAt(x, y, z)));
                break;
            case "show 4":
                for (int row = z - 3; row <= z + 3; row++) {
                    List<String> cells = new ArrayList<>();
                    for (int column = x - 3; column <= x + 3; column++) {
                        int[] block = world.stored(column, y, row);
                        cells.add(block[0] == 0 ? "." : block[0] + ":" + block[1]);
                    }
                    System.out.println(String.join(" ", cells));
                }
                break;
            case "chest 4":
                List<String> stacks = new ArrayList<>();
                Inventory inventory = chestAt(x, y, z);
                for (int slot = 0; slot < 27; slot++) {
                    ItemStack stack = inventory.getItem(slot);
                    if (stack != null) {
                        stacks.add(stack.getTypeId() + ":" + stack.getData().getData() + " x" + stack.getAmount());
                    }
                }
                System.out.println(stacks.isEmpty() ? "empty" : String.join(", ", stacks));
                break;
            default:
                throw new IllegalArgumentException("expected " + USAGE);
        }
    }

    private Inventory chestAt(int x, int y, int z) {
        Chest chest = world.getBlockAt(x, y, z).getState();
        if (chest == null) {
            throw new IllegalArgumentException("no chest at " + x + " " + y + " " + z);
        }
        return chest.getInventory();
    }
}
