package com.ixvonex.ipWhiteListBukkit.clients;

import java.util.UUID;

/**
 * Interface containing methods every client must have.
 */
public interface Client {

    /**
     * Determines whether is a player with given UUID allowed to join.
     *
     * @param uuid UUID of a player
     * @return Whether is a player with given UUID allowed to join
     */
    boolean isAllowed(UUID uuid);

    /**
     * Determines whether client is connected.
     *
     * @return Whether client is connected
     */
    boolean isConnected();
}
