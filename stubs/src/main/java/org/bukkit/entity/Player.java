// Stand-in for the Bukkit API: a player holding the permissions it is given.
package org.bukkit.entity;

import java.util.Arrays;
import java.util.List;

public class Player {
    private final List<String> permissions;

    public Player(String... permissions) { this.permissions = Arrays.asList(permissions); }

    public boolean hasPermission(String permission) { return permissions.contains(permission); }
}
