/*
 * Shows the suggestion grid in a popup with multiple choice, tracks which suggestions are checked,
 * and adds each of them as a favorite when the done area is tapped. The more entry and the
 * add-by-url button lead away from the grid and close this popup.
 */
package unnamed;

import com.opera.android.PopupFragmentOperation;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import com.opera.android.utilities.Check;
import com.opera.base.ThreadUtils;
import com.tencent.mtt.R;

import java.util.HashSet;
import java.util.Set;

public class AddFavFragment extends PopupFragment {

    /**
     * Created for each view and shared with AddFavByUrlFragment.
     */
    private AddFavAdapter adapter;

    /**
     * Checked suggestions, held by instance and updated from the grid's check state after each
     * click.
     */
    private final Set<AddFavAdapter.SiteSuggestion> selectedSuggestions = new HashSet<AddFavAdapter.SiteSuggestion>(7);
    private TextView doneButton;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_fav_fragment, container, false);

        // setup gridview
        final GridView grid = (GridView) view.findViewById(R.id.fav_list);
        // True applies the cached or bundled config at once; no server request is made here.
        adapter = new AddFavAdapter(getActivity(), true);
        grid.setAdapter(adapter);

        grid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                final AddFavAdapter.SiteSuggestion s = (AddFavAdapter.SiteSuggestion) view.getTag();
                Check.notNull(s);

                // The more entry closes this popup, posts an ItemRemovedEvent for a new root
                // favorite, and logs the tap.
                if (s.isPlaceholder()) {
                    handleBack();

                    EventDispatcher.post(new ItemRemovedEvent(
                            FavoriteManager.getInstance().createRootFavorite()));
                    EventLogger.logEvent(EventLogger.Scope.UI, EventLogger.EventName.SDF_MORE_BUTTON);
                } else {
                    // Posted to run after the current click has been handled, so the container's
                    // checked state has been updated before it is read.
                    container.post(new Runnable() {
                        @Override
                        public void run() {
                            View checkable = view.findViewById(R.id.container);
                            toggleSelection(s, ((Checkable) checkable).isChecked());
                            updateDoneButton();
                        }
                    });
                }
            }
        });

        // setup done button
        View doneContainer = view.findViewById(R.id.done_container);
        doneContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes first, then adds each selected suggestion as a favorite, registers the
                // new id with NotificationManager2, and logs the channel it came from.
                handleBack();

                for (AddFavAdapter.SiteSuggestion s : selectedSuggestions) {
                    int id = FavoriteManager.getInstance().addFavorite(s.name, s.url, (String) null);
                    NotificationManager2.getInstance().addNotificationId(id);

                    EventLogger.logEventWithValue(EventLogger.Scope.UI,
                            EventLogger.EventName.SDF_ADD, s.channel.toString());
                    EventLogger.logEvent(EventLogger.Scope.UI, EventLogger.EventName.FAV_FROM_SDF);
                }
            }
        });
        doneButton = (TextView) view.findViewById(R.id.done);

        // add by url button
        View addByUrl = view.findViewById(R.id.addByUrl);
        addByUrl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the add-by-url screen on top with the same adapter and a callback that
                // closes this popup.
                EventDispatcher
                        .post(new AddContainerRequest(new AddFavByUrlFragment(adapter, new Runnable() {
                            @Override
                            public void run() {
                                AddFavFragment.this.handleBack();
                            }
                        }), AddContainerRequest.EventType.AddTopContainer, 4097));
            }
        });

        return view;
    }

    /**
     * With no selection, the button shows a hide icon and no text; with any selection, it shows
     * the OK label.
     */
    private void updateDoneButton() {
        if (selectedSuggestions.isEmpty()) {
            doneButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tab_menu_hide, 0, 0, 0);
            doneButton.setText(null);
        } else {
            doneButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            doneButton.setText(R.string.ok_button);
        }
    }

    private void toggleSelection(AddFavAdapter.SiteSuggestion s, boolean isChecked) {
        if (isChecked) {
            selectedSuggestions.add(s);
        } else {
            selectedSuggestions.remove(s);
        }
    }

    /**
     * Must run on the main thread; closing is requested by posting an operation named
     * add_fav_fragment.
     */
    @Override
    public void close() {
        ThreadUtils.checkOnMainThread();
        EventDispatcher.post(new PopupFragmentOperation("add_fav_fragment"));
    }
}
