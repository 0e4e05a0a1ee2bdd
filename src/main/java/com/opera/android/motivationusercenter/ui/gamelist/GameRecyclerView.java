/*
 * A four-column grid of built-in games that does not scroll by itself; tapping a game opens it
 * through ValviNor. Every constructor calls setUp, which installs the layout manager and an
 * adapter filled from a string-array resource of game names. Each game's numeric id and its icon
 * name share one suffix derived from the game's position in that array. Icons are found by looking
 * up the drawable field with that name through reflection.
 */
package com.opera.android.motivationusercenter.ui.gamelist;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;
import android.view.View;

import com.opera.android.R;
import com.opera.android.utilities.SystemUtil;
import com.valvinor.tinysdk.ValviNor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

import unnamed.AdSdk;
import unnamed.BaseRecyclerView;
import unnamed.GameAdapter;

public class GameRecyclerView extends BaseRecyclerView {

    private GameAdapter gameAdapter;

    public GameRecyclerView(Context context) {
        super(context);
        setUp();
    }

    public GameRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    public GameRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUp();
    }

    private void setUp() {
        // The null check means a repeated call keeps the existing adapter and layout manager
        // instead of replacing them.
        if (gameAdapter == null) {
            GridLayoutManager grid = new GridLayoutManager(getContext(), 4, LinearLayoutManager.VERTICAL, false);
            // With vertical scrolling disabled through the custom manager, the grid does not
            // scroll itself.
            grid.setScrollEnabled(false);
            setLayoutManager(grid);
            gameAdapter = new GameAdapter(buildGameList());
            gameAdapter.setOnGameClickListener(new GameAdapter.OnGameClickListener() {
                @Override
                public void onGameClick(View v, AdSdk.GameItem game) {
                    // The payload holds game_id and menu=false, and it is passed to openStarGame
                    // as its JSON text.
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("game_id", game.id);
                        jsonObject.put("menu", false);
                    } catch (Exception e) {
                    }

                    ValviNor.openStarGame(SystemUtil.getMainActivity(), String.valueOf(jsonObject), new Function1<Boolean, Unit>() {
                        @Override
                        public Unit invoke(Boolean aBoolean) {
                            // The callback ignores the Boolean result and returns null for the
                            // Kotlin Unit return type.
                            return null;
                        }
                    });
                }
            });

            setAdapter(gameAdapter);
        }
    }

    private List<AdSdk.GameItem> buildGameList() {
        List<AdSdk.GameItem> gameItems = new ArrayList<>();
        String[] names = getResources().getStringArray(R.array.user_center_game_name);
        // The counter is 1-based so that it forms the suffix, while names[i - 1] reads the
        // matching 0-based entry.
        for (int i = 1; i <= names.length; i++) {
            // For i=3 the suffix is "10003", giving id 10003 and icon "icon_game_10003". For i=12
            // it is "10012", so entries 1 to 99 map to 10001 through 10099.
            String suffix = (i < 10) ? "1000" + i : "100" + i;
            gameItems.add(AdSdk.GameItem.create(Integer.parseInt(suffix),
                    getDrawableId("icon_game_" + suffix), names[i - 1]));
        }
        return gameItems;
    }

    /**
     * 根据 drawable 名称返回资源id，找不到时返回 0
     */

    public static int getDrawableId(String name) {
        int id = 0;
        try {
            Field field = R.drawable.class.getField(name);
            // R.drawable fields are static, so reflection ignores the instance passed to getInt.
            // Any failure, such as an absent field, leaves id at 0.
            id = field.getInt(new R.drawable());
        } catch (Exception ignored) {
        }
        return id;
    }
}
