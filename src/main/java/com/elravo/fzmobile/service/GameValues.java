/*
 * Copies every value a GameValuesProvider reports once, at construction, so later changes in the
 * provider do not show through. It then serves the copies back through the same interface, and
 * toString prints them one per line.
 */
package com.elravo.fzmobile.service;

import java.net.URI;
import java.text.MessageFormat;

public class GameValues implements GameValuesProvider {
    private static final long serialVersionUID = -5596545870487177681L;

    private String consumerKey;
    private String consumerSecret;
    private String gameVersion;
    private String playerLevel;
    private URI host;
    private boolean debugMode;
    private boolean gcmEnabled;
    private String customGcmSenderID;

    /**
     * The provider must be non-null, and each of its getters is called exactly once, here.
     */
    public GameValues(final GameValuesProvider gameValuesProvider) {
        consumerKey = gameValuesProvider.getConsumerKey();
        consumerSecret = gameValuesProvider.getConsumerSecret();
        gameVersion = gameValuesProvider.getGameVersion();
        playerLevel = gameValuesProvider.getPlayerLevel();
        host = gameValuesProvider.getHost();
        debugMode = gameValuesProvider.isDebugMode();
        gcmEnabled = gameValuesProvider.isGcmEnabled();
        customGcmSenderID = gameValuesProvider.getCustomGcmSenderID();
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
        return debugMode;
    }

    @Override
    public boolean isGcmEnabled() {
        return gcmEnabled;
    };

    @Override
    public String toString() {
        // The pattern has no single quotes, so placeholders 0 to 7 map in order to the eight
        // arguments. Null fields print as null, and booleans as true or false.
        return MessageFormat.format("consumerKey: {0}\n" +
                "consumerSecret: {1}\n" +
                "gameVersion: {2}\n" +
                "playerLevel: {3}\n" +
                "host: {4}\n" +
                "debugMode: {5}\n" +
                "gcmEnabled: {6}\n" +
                "gcmCustomSenderID: {7}\n" ,
                consumerKey, consumerSecret, gameVersion, playerLevel, host, debugMode, gcmEnabled, customGcmSenderID);
    }


    @Override
    public String getCustomGcmSenderID() {
        return customGcmSenderID;
    }
}
