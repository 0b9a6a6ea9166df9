package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for play-services-wearable (not served by any registry). No watch is ever paired with
 * this stand-in, so the connected nodes are none.
 */
public class NodeApi {
    public interface GetConnectedNodesResult {
        List<Node> getNodes();
    }

    public interface Pending {
        GetConnectedNodesResult await();
    }

    public Pending getConnectedNodes(GoogleApiClient client) {
        return new Pending() {
            public GetConnectedNodesResult await() {
                return new GetConnectedNodesResult() {
                    public List<Node> getNodes() {
                        return Collections.emptyList();
                    }
                };
            }
        };
    }
}
