/*
 * Full-screen history list that lets the user expand groups, open an entry in the browser, or
 * clear all history after confirming. onCreateView builds the list and registers a SourceListener
 * with the VM. That listener passes additions, changes and removals to the adapter and shows the
 * clear button only while entries exist. The listener is removed in close or onDestroyView,
 * whichever runs first.
 */
package com.opera.android.history;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import com.opera.android.FullscreenFragment;
import com.opera.android.bream.Bream;
import com.opera.android.bream.VMInvokes;
import com.opera.android.browser.Browser;
import com.opera.android.browser.BrowserGotoOperation;
import com.opera.android.custom_views.OperaDialog;
import com.drarino.browser.R;

public class HistoryFragment extends FullscreenFragment implements View.OnClickListener {
   private HistoryFragment.SourceListener sourceListener;

   /**
    * Pops this fragment first, then unregisters the listener. Resetting the field to null makes a
    * later call, or onDestroyView, skip the removal.
    */
   final void close() {
      this.getFragmentManager().popBackStackImmediate();
      if(this.sourceListener != null) {
         Bream.instance.vm.removeHistoryListener(this.sourceListener);
         this.sourceListener = null;
      }

   }

   public static HistoryFragment newInstance() {
      return new HistoryFragment();
   }

   final void showClearDialog(Context context) {
      // One listener serves both buttons. which is -1, the platform's positive-button value, only
      // for OK, so only OK clears history, and the dialog is dismissed either way.
      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialogInterface, int which) {
            if(which == -1) {
               HistoryManager.getInstance().clearHistory();
            }

            dialogInterface.dismiss();
         }
      };
      OperaDialog dialog = new OperaDialog(context);
      dialog.setMessage(R.string.dialog_clear_browsing_history_message);
      dialog.setPositiveButton(R.string.ok_button, listener);
      dialog.setNegativeButton(R.string.cancel_button, listener);
      dialog.show();
   }

   @Override
   public void onClick(View view) {
      // Only the back button is handled here. Other views are ignored.
      if(view.getId() == R.id.back) {
         this.close();
      }

   }

   @Override
   public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
      View root = inflater.inflate(R.layout.fullscreen_fragment_container, container, false);
      root.findViewById(R.id.back).setOnClickListener(this);
      ViewGroup contentParent = (ViewGroup)root.findViewById(R.id.container);
      TextView title = (TextView)root.findViewById(R.id.title);
      title.setText(this.getResources().getString(R.string.history_heading));
      View historyView = inflater.inflate(R.layout.history_view, container, false);
      contentParent.addView(historyView);
      ListView historyList = (ListView)historyView.findViewById(R.id.history_list);
      View clearButton = historyView.findViewById(R.id.history_clear_button);
      clearButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            showClearDialog(container.getContext());
         }
      });
      historyList.setEmptyView(historyView.findViewById(R.id.history_empty_view));
      HistoryAdapter adapter = new HistoryAdapter(container.getContext());
      historyList.setAdapter(adapter);
      // The click handler gets the same adapter the list shows, so clicks act on the displayed
      // entries.
      historyList.setOnItemClickListener(new HistoryFragment.ListItemClickHandler(adapter));
      // The listener holds the adapter and views of this view. It stays registered with the VM
      // until close or onDestroyView removes it.
      this.sourceListener = new HistoryFragment.SourceListener(adapter, historyView, clearButton);
      Bream.instance.vm.addHistoryListener(this.sourceListener);
      return root;
   }

   @Override
   public void onDestroyView() {
      if(this.sourceListener != null) {
         Bream.instance.vm.removeHistoryListener(this.sourceListener);
         this.sourceListener = null;
      }

      super.onDestroyView();
   }

   /**
    * Acts on the clicked entry by its type. A group toggles open or closed in place. An item
    * closes the fragment, then posts a navigation to its URL with History as the origin. Section
    * headers are asserted never to be clickable.
    */
   class ListItemClickHandler implements AdapterView.OnItemClickListener {
      private final HistoryAdapter adapter;

      public ListItemClickHandler(HistoryAdapter adapter) {
         this.adapter = adapter;
      }

      @Override
      public void onItemClick(AdapterView parent, View view, int position, long id) {
         HistoryAdapter.HistoryEntry entry = (HistoryAdapter.HistoryEntry)this.adapter.getItem(position);
         switch(entry.getType()) {
         case GROUP:
            this.adapter.toggleGroup(entry);
            break;
         case ITEM:
            HistoryFragment.this.close();
            EventDispatcher.post(new BrowserGotoOperation(((HistoryAdapter.HistoryItem)entry).getUrl(), Browser.UrlOrigin.History));
            break;
         case SECTION:
            assert false;
            break;
         default:
            break;
         }
      }
   }

   /**
    * Passes VM history changes by index to the adapter, using the content view's context, and
    * keeps the clear button in step with the entry count.
    */
   class SourceListener extends VMInvokes.HistoryListener {
      private final HistoryAdapter adapter;
      private final View contentView;
      private final View clearButton;

      public SourceListener(HistoryAdapter adapter, View contentView, View clearButton) {
         this.adapter = adapter;
         this.contentView = contentView;
         this.clearButton = clearButton;
         // The clear button shows only while there are entries.
         this.clearButton.setVisibility(this.adapter.getCount() > 0 ? View.VISIBLE : View.GONE);
      }

      @Override
      public void onItemAdded(int index) {
         // Checked before the add, since a count of zero means the button has been hidden until
         // now.
         if(this.adapter.getCount() == 0) {
            this.clearButton.setVisibility(View.VISIBLE);
         }

         this.adapter.addItem(index, this.contentView.getContext());
      }

      @Override
      public void onItemChanged(int index, boolean flag) {
         this.adapter.updateItem(index, this.contentView.getContext());
      }

      @Override
      public void onItemRemoved(int index, String url, boolean flag) {
         this.adapter.removeItem(index, this.contentView.getContext());
         // Checked after the removal, so removing the last entry hides the button.
         if(this.adapter.getCount() == 0) {
            this.clearButton.setVisibility(View.GONE);
         }

      }
   }
}
