/*
 * Registers the ValviNor SDK and routes its rewarded-video requests to AdManager as game-sourced
 * ads; one lazily created instance is shared.
 */
package unnamed;

import android.app.Application;
import android.content.Context;

import com.valvinor.tinysdk.ValviNor;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class ValviNorManager {

    private static ValviNorManager instance;

    private ValviNorManager() {
    }

    public static ValviNorManager getInstance() {
        if (instance == null) {
            synchronized (ValviNorManager.class) {
                if (instance == null) {
                    instance = new ValviNorManager();
                }
            }
        }
        return instance;
    }

    /**
     * The context must be an Application, or the cast throws ClassCastException.
     */
    public void init(Context context) {

        ValviNor.init((Application) context, "VALVINOR_APP_ID");
        // Each rewarded-video request from ValviNor shows a coin ad with GAME as its source;
        // returning null satisfies the Unit result.
        ValviNor.setRewardedVideoListener(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                AdManager.getInstance().showAd(CoinTask.VideoSource.GAME, null, null);

                return null;
            }
        });
    }

}
