package com.comscore;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Comscore SDK's global configuration (not served here): holds the publisher
 * clients the app registers.
 */
public final class Configuration {
    private final List<ClientConfiguration> clients = new ArrayList<>();

    Configuration() {
    }

    public void addClient(ClientConfiguration client) {
        clients.add(client);
    }
}
