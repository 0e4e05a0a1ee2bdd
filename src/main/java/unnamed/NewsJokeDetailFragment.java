package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.drarino.browser.R;
import com.opera.android.EventDispatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * The detail page of a joke: the jokes of the topic its id names, loaded through JokeSource and
 * listed under a title bar that goes back when tapped. One shows at a time; when it closes it
 * posts JokeClosedEvent, so the joke list scrolls back to the joke.
 */
public class NewsJokeDetailFragment extends BaseFragment {
    private static boolean showing;

    private Activity activity;
    private ArrayAdapter<String> adapter;

    public static boolean isShowing() {
        return showing;
    }

    public static NewsJokeDetailFragment newInstance(String channelId, String jokeId, String subjectId) {
        NewsJokeDetailFragment fragment = new NewsJokeDetailFragment();
        Bundle args = new Bundle();
        args.putString("channel_id", channelId);
        args.putString("joke_id", jokeId);
        args.putString("subject_id", subjectId);
        fragment.setArguments(args);
        return fragment;
    }

    /** The activity whose context loads the topic. */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showing = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.news_joke_detail, container, false);
        root.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });
        Context context = activity != null ? activity : inflater.getContext();
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ((ListView) root.findViewById(R.id.joke_list)).setAdapter(adapter);
        loadTopic(context);
        return root;
    }

    private void loadTopic(Context context) {
        Bundle args = getArguments();
        JokeSource.getInstance(context).fetchByCategory(args.getString("channel_id"), args.getString("joke_id"),
                JokeApi.LoadType.OPEN.ordinal(), 0, new AdSource.ResultCallback() {
            @Override
            public void onResult(String channelId, int resultCode, boolean hasMoreData, List<? extends NewsEntry> list) {
                if (adapter == null || resultCode != 0 || list == null) {
                    return;
                }
                for (NewsEntry entry : list) {
                    JokeItem2 joke = (JokeItem2) entry;
                    adapter.add(TextUtils.isEmpty(joke.getContent()) ? joke.getUrl() : joke.getContent());
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        adapter = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        showing = false;
        EventDispatcher.post(new JokeClosedEvent(getArguments().getString("joke_id")));
        super.onDestroy();
    }
}
