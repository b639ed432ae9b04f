/*
 * Hosts the FzView and connects the game to the SDK and to MelneNorStat. onCreate puts the view on
 * screen, starts FzService with a Settings built from the host passed in the launch intent, and
 * initializes MelneNorStat. The lifecycle methods forward resume, pause and activity results to
 * the view and to MelneNorStat. The player actions go through the view's controller and are also
 * reported to MelneNorStat.
 */
package com.example.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elravo.fzmobile.common.Settings;
import com.elravo.fzmobile.fzview.FzView;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.service.GameValuesProvider;
import com.elravo.gistat2.MelneNorStat;

import java.net.URI;

/** The game: puts FzView on screen, starts FzService with its Settings, reports to the analytics. */
public class GameActivity extends Activity {
    /** The game's server; a real game names its own. */
    public static final String EXTRA_HOST = "host";
    /**
     * ExampleRunTest builds its AnalyticsServer from these two constants, so the requests the game
     * signs match what the server expects.
     */
    public static final String ANALYTICS_KEY = "example-game";
    public static final String ANALYTICS_SECRET = "example-secret";

    /**
     * Package-private so ExampleRunTest can reach its controller and its web views.
     */
    FzView fzView;

    /** What the game tells FzService about itself. */
    record GameValues(String host) implements GameValuesProvider {
        public String getConsumerKey() { return "example-key"; }
        public String getConsumerSecret() { return "example-consumer-secret"; }
        public String getGameVersion() { return "1.0"; }
        public String getPlayerLevel() { return "1"; }
        /**
         * URI.create throws NullPointerException when the host extra is missing, and
         * IllegalArgumentException for an invalid string.
         */
        public URI getHost() { return URI.create(host); }
        public boolean isDebugMode() { return false; }
        public boolean isGcmEnabled() { return false; }
        public String getCustomGcmSenderID() { return null; }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fzView = new FzView(this);
        setContentView(fzView);
        fzView.setShareable(true);
        fzView.getController().setSupportId("player-42");
        // Only the host comes from the launching intent; every other value is fixed in GameValues.
        Settings settings = new Settings(new GameValues(getIntent().getStringExtra(EXTRA_HOST)));
        startService(new Intent(this, FzService.class).putExtra("KEY_SETTINGS", settings));
        MelneNorStat.init(this, ANALYTICS_KEY, ANALYTICS_SECRET);
    }

    @Override
    protected void onResume() {
        super.onResume();
        fzView.onResume();
        MelneNorStat.onResume(MelneNorStat.GS_START_NEW);
    }

    @Override
    protected void onPause() {
        // The analytics suspend is reported first, and super.onPause comes last, reversing
        // onResume's order.
        MelneNorStat.onSuspend(MelneNorStat.GS_END_SUSPENDED);
        fzView.onPause();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        fzView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        fzView.setShareable(false);
        super.onDestroy();
    }

    /** The player opens the overlay. */
    void openOverlay() {
        fzView.getController().showFunzay();
    }

    /** The player reaches a level. */
    void levelUp(int level) {
        fzView.getController().setPlayerLevel(level);
        MelneNorStat.onLevelUp(level);
    }

    /** The player buys something. */
    void bought(String product, String orderId, double price) {
        // The quantity is passed as 1.0 and the type as inapp; the analytics gets the price as a
        // float in USD.
        fzView.getController().savePayment(product, orderId, 1.0, "inapp", price);
        MelneNorStat.onRealPayment(orderId, (float) price, "USD", product);
    }
}
