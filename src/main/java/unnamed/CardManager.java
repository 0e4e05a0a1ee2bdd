/*
 * Decides when a guide card is inserted into the news feed and of which type, and keeps per-type
 * cooldowns across restarts in preferences. init must run first. It registers each available type
 * with weight 0.5, loads unexpired cooldowns and lets the first selection insert a card at once.
 * After that, selectCardType waits until 20 fetched items have accumulated, then picks by weight
 * among types not in cooldown. startCooldown, which HotwordCard calls when its card is closed,
 * blocks a type for three days.
 */
package unnamed;

import android.content.Context;

import com.opera.android.card.ChannelGuideCard;
import com.opera.android.onlineconfig.OnlineConfiguration;
import com.opera.android.utilities.PreferenceManager;
import com.opera.android.utilities.WeightedChoice;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import unnamed.GuideCard.CardType;

public class CardManager {
    private long accumulated; // accumulated fetched count after last card insertion
    private PreferenceManager preferences;
    private boolean ready; // whether the next selection may insert a card right away
    /**
     * Whether HOTWORD has been added to weights; while it is false, every selection retries the
     * hot word check.
     */
    private boolean hotwordAvailable;
    /**
     * Candidate types with their selection weights; a type is added only when its content was
     * available.
     */
    private HashMap<GuideCard.CardType, Float> weights = new HashMap<>();
    /**
     * Cooldown end times in epoch milliseconds for the types currently blocked.
     */
    private HashMap<GuideCard.CardType, Long> cooldowns = new HashMap<>();

    public static boolean isEnabled() {
        return OnlineConfiguration.getInstance().getConfig().homeNews.cardSwitch == 1;
    }

    /**
     * Created eagerly; init must be called before startCooldown or selectCardType, both of which
     * use preferences.
     */
    private static CardManager INSTANCE = new CardManager();

    protected CardManager() {
    }

    public static CardManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        if (ChannelGuideCard.ensureConfigLoaded()) {
            weights.put(CardType.CHANNEL_GUIDE, 0.5f);
        }
        hotwordAvailable = HotwordCard.hasHotWords();
        if (hotwordAvailable) {
            weights.put(CardType.HOTWORD, 0.5f);
        }

        ready = true;
        accumulated = 0;
        preferences = new PreferenceManager("card_settings", context);
        for (GuideCard.CardType key : weights.keySet()) {
            // The stored value is the cooldown end time, and -1 means none is stored. Expired
            // entries are deleted here.
            long cooldownTimestamp = preferences.getLong(key.toString(), -1L);
            if (cooldownTimestamp > 0) {
                if (cooldownTimestamp > System.currentTimeMillis()) {
                    // cooldown not finished
                    cooldowns.put(key, cooldownTimestamp);
                } else {
                    // cooldown finished
                    preferences.remove(key.toString());
                    preferences.apply();
                }
            }
        }

    }

    public void startCooldown(CardType type) {
        // 3 * 24 * 3600 * 1000 = 259200000 ms, which fits in int, so the product does not overflow
        // before it is widened to long.
        long cooldownTimestamp = System.currentTimeMillis() + 3 * 24 * 3600 * 1000; // 3 days
        preferences.putLong(type.toString(), cooldownTimestamp);
        preferences.apply();
        cooldowns.put(type, cooldownTimestamp);
    }

    public CardType selectCardType(int insertion) {
        // Zero or negative counts neither insert a card nor add to the accumulated count.
        if (insertion <= 0) {
            return null;
        }

        if (!hotwordAvailable) {
            // The assignment inside the condition records and tests the new availability in one
            // step; a stored cooldown that has already expired is simply not loaded.
            if(hotwordAvailable = HotwordCard.hasHotWords()) {
                weights.put(GuideCard.CardType.HOTWORD, 0.5f);
                long cooldownTimestamp = preferences.getLong(GuideCard.CardType.HOTWORD.toString(), -1L);
                if (cooldownTimestamp > System.currentTimeMillis()) {
                    cooldowns.put(GuideCard.CardType.HOTWORD, cooldownTimestamp);
                }
            }
        }
        if (weights.isEmpty()) {
            return null;
        }

        // cooldown strategy
        // check type card cool down status
        Iterator<Map.Entry<CardType, Long>> iterator = cooldowns.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<CardType, Long> entry = iterator.next();
            // Expired cooldowns are dropped from memory and preferences before the counts are
            // compared.
            if (System.currentTimeMillis() > entry.getValue()) {
                // this card has get out of cooldown stage, remove it from cooldowns
                iterator.remove();
                preferences.remove(entry.getKey().toString());
                preferences.apply();
            }
        }
        // When every weighted type is in cooldown nothing is picked, and this call's count is not
        // accumulated.
        boolean allInCooldown = weights.size() == cooldowns.size();
        if (allInCooldown) {
            return null;
        }


        accumulated += insertion;
        // Example: after the first card, calls with 8, 8 and 5 items reach 8, 16, then 21, so the
        // third call picks a card and resets the count to 0.
        if (ready || accumulated >= 20) {
            ready = false;
            accumulated = 0;

            WeightedChoice<CardType> choice = new WeightedChoice<>();
            for (CardType key : weights.keySet()){
                // Types still in cooldown are left out of the weighted choice.
                if (!cooldowns.containsKey(key)) {
                    choice.add(key, weights.get(key));
                }
            }
            return choice.choose();
        } else {
            return null;
        }
    }

    /**
     * Returns null for any other type, including the null that selectCardType returns when no card
     * is due.
     */
    public GuideCard createCard(CardType type) {
        if (type == CardType.CHANNEL_GUIDE) {
            return new ChannelGuideCard();
        } else if (type == CardType.HOTWORD){
            return new HotwordCard();
        }
        return null;
    }
}
