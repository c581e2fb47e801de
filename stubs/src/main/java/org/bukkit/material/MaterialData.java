// Stand-in for the Bukkit API: the data byte of an item stack.
package org.bukkit.material;

public class MaterialData {
    private final byte data;

    public MaterialData(byte data) { this.data = data; }

    public byte getData() { return data; }
}
