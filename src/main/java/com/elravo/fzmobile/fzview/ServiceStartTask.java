/*
 * Starts FzService with settings rebuilt for a given game id. It loads the stored service settings
 * and copies their consumer key, secret, game version, player level and isGcmEnabled flag into a
 * new Settings object carrying the new game id. It then closes the main view, feeds a back key
 * press to the view, and starts the service with the new settings as the KEY_SETTINGS extra. If
 * loading throws, or if it returns null, the problem is logged and nothing else happens.
 */
package com.elravo.fzmobile.fzview;

import android.content.Intent;
import android.view.KeyEvent;

import com.elravo.fzmobile.common.Settings;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.util.PrefsStorage;

import java.io.FileNotFoundException;
import java.util.logging.Level;

class ServiceStartTask implements Runnable {
    private final String gameId;
    final BaseFzViewController owner;

    ServiceStartTask(BaseFzViewController owner, String gameId) {
        this.owner = owner;
        this.gameId = gameId;
    }

    @Override
    public void run() {
        Settings storedSettings;
    	// The FileNotFoundException branch comes first so that a missing file is logged apart from
    	// other load failures. Both branches end the task.
    	try {
            storedSettings = (Settings) PrefsStorage.loadObject(owner.getActivityContext(),  
                    "ServiceSettings");
        } catch (FileNotFoundException e) {
            //cant file the file. Should be there. Log an issue.
            owner.LOGGER.log(Level.SEVERE,  
                    "Could not find service setting when the file should exist",  
                    e);
            return;
        } catch (Exception e) {
            owner.LOGGER.log(Level.SEVERE,  
                    "Unexpected exception while loading service settings",  
                    e);
            return;
        }
        // A null load returns normally rather than throwing, so it needs its own check. In that
        // case the service is not started.
        if (storedSettings == null) {
            owner.LOGGER.log(Level.SEVERE,  
                    "Couldn't find local copy of service settings");   
        }
        else {
            Settings settings = new Settings(storedSettings.getGameValuesProvider().getConsumerKey(), 
            		storedSettings.getGameValuesProvider().getConsumerSecret(), 
            		gameId, 
            		storedSettings.getGameValuesProvider().getGameVersion(),
                    storedSettings.getGameValuesProvider().getPlayerLevel(),
                    storedSettings.getGameValuesProvider().isGcmEnabled());
            owner.closeFunzay();
            owner.getFzView().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            Intent intent = new Intent(owner.getActivityContext(), FzService.class);
            intent.putExtra("KEY_SETTINGS", settings);
            owner.getActivityContext().startService(intent);
        }
    }
}
