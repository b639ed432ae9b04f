package com.elravo.fzmobile.common;

import com.elravo.fzmobile.service.GameValuesProvider;

import java.io.Serializable;
import java.net.URI;

/**
 * What the game hands to FzService (extra "KEY_SETTINGS"): its values and the host of its server.
 */
public class Settings implements Serializable {
    private static final long serialVersionUID = 4271845930287146711L;

    private final GameValuesProvider gameValuesProvider;

    public Settings(GameValuesProvider gameValuesProvider) {
        this.gameValuesProvider = gameValuesProvider;
    }

    /**
     * @param host the game server's address, e.g. "https://games.example.com"
     */
    public Settings(String consumerKey, String consumerSecret, String host, String gameVersion,
                    String playerLevel, boolean gcmEnabled) {
        this(new Values(consumerKey, consumerSecret, URI.create(host), gameVersion, playerLevel, gcmEnabled));
    }

    public GameValuesProvider getGameValuesProvider() {
        return gameValuesProvider;
    }

    public URI getHost() {
        return gameValuesProvider.getHost();
    }

    private static final class Values implements GameValuesProvider {
        private static final long serialVersionUID = -2398761455123009812L;

        private final String consumerKey;
        private final String consumerSecret;
        private final URI host;
        private final String gameVersion;
        private final String playerLevel;
        private final boolean gcmEnabled;

        Values(String consumerKey, String consumerSecret, URI host, String gameVersion,
               String playerLevel, boolean gcmEnabled) {
            this.consumerKey = consumerKey;
            this.consumerSecret = consumerSecret;
            this.host = host;
            this.gameVersion = gameVersion;
            this.playerLevel = playerLevel;
            this.gcmEnabled = gcmEnabled;
        }

        @Override
        public String getConsumerKey() {
            return consumerKey;
        }

        @Override
        public String getConsumerSecret() {
            return consumerSecret;
        }

        @Override
        public String getGameVersion() {
            return gameVersion;
        }

        @Override
        public String getPlayerLevel() {
            return playerLevel;
        }

        @Override
        public URI getHost() {
            return host;
        }

        @Override
        public boolean isDebugMode() {
            return false;
        }

        @Override
        public boolean isGcmEnabled() {
            return gcmEnabled;
        }

        @Override
        public String getCustomGcmSenderID() {
            return null;
        }
    }
}
