// Stand-in for the Floodgate API: the Bedrock-player check GeyserBridge calls.
package org.geysermc.floodgate.api;

import java.util.UUID;

public interface FloodgateApi {

    static FloodgateApi getInstance() {
        return InstanceHolder.getApi();
    }

    boolean isFloodgatePlayer(UUID uuid);
}
