/*
 * Carries the game's GameValuesProvider into FzService as a Serializable intent extra. Both
 * constructors end with a single provider. The six-argument one wraps an anonymous provider of the
 * given values in GameValues, with debug mode off and no custom push sender ID.
 */
package com.elravo.fzmobile.common;

import com.elravo.fzmobile.service.GameValues;
import com.elravo.fzmobile.service.GameValuesProvider;

import java.io.Serializable;
import java.net.URI;

/**
 * What the game hands to FzService (extra "KEY_SETTINGS"): its values and the host of its server.
 */
public class Settings implements Serializable {
    /**
     * Fixed so that a Settings serialized and read back with this class definition is accepted.
     */
    private static final long serialVersionUID = 4271845930287146711L;

    private final GameValuesProvider gameValuesProvider;

    public Settings(GameValuesProvider gameValuesProvider) {
        this.gameValuesProvider = gameValuesProvider;
    }

    /**
     * @param host the game server's address, e.g. "https://games.example.com"
     */
    public Settings(final String consumerKey, final String consumerSecret, final String host,
                    final String gameVersion, final String playerLevel, final boolean gcmEnabled) {
        // The anonymous provider captures the final parameters and is Serializable through
        // GameValuesProvider.
        this(new GameValues(new GameValuesProvider() {
            public String getConsumerKey() { return consumerKey; }
            public String getConsumerSecret() { return consumerSecret; }
            public String getGameVersion() { return gameVersion; }
            public String getPlayerLevel() { return playerLevel; }
            // The host is parsed on each call, so an invalid string fails only when getHost is
            // first used, not in the constructor.
            public URI getHost() { return URI.create(host); }
            public boolean isDebugMode() { return false; }
            public boolean isGcmEnabled() { return gcmEnabled; }
            public String getCustomGcmSenderID() { return null; }
        }));
    }

    public GameValuesProvider getGameValuesProvider() {
        return gameValuesProvider;
    }

    /**
     * Delegates to the provider, so the host is whatever the provider returns at the time of the
     * call.
     */
    public URI getHost() {
        return gameValuesProvider.getHost();
    }
}
