// Stand-in for the Bukkit API: the block materials the plug-in names, by id.
package org.bukkit;

public enum Material {
    DOUBLE_STEP(43),
    STEP(44);

    private final int id;

    Material(int id) { this.id = id; }

    public int getId() { return id; }

    /** The material of an id, or null when this stand-in does not name it. */
    public static Material getMaterial(int id) {
        for (Material material : values()) {
            if (material.id == id) {
                return material;
            }
        }
        return null;
    }
}
