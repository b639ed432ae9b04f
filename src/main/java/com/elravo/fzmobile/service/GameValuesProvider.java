package com.elravo.fzmobile.service;

import java.io.Serializable;
import java.net.URI;

/**
 * The game's values the service logs in with. The game supplies one inside its Settings.
 */
public interface GameValuesProvider extends Serializable {

    String getConsumerKey();

    String getConsumerSecret();

    String getGameVersion();

    String getPlayerLevel();

    URI getHost();

    boolean isDebugMode();

    boolean isGcmEnabled();

    String getCustomGcmSenderID();
}
