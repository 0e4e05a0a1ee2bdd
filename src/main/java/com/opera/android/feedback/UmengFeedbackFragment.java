/*
 * Full-screen feedback screen that shows a feedback-library conversation, lets the user send
 * replies and keeps one contact string. onCreateView builds the views, creates the agent, fetches
 * the default conversation and wires the click, editor-action and edit-toggle callbacks. A sync
 * starts on each resume and after each sent reply, and its callbacks redraw the list. The contact
 * is stored under the key "plain" in the agent's user info. showContact shows it read-only with a
 * prefix, editContact switches the field to raw text with the keyboard up, and saveContact writes
 * the text back and returns to display mode.
 */
package com.opera.android.feedback;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.opera.android.FullscreenFragment;
import com.opera.android.custom_views.ObservableEditText;
import com.opera.android.utilities.IMEController;
import com.drarino.browser.R;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.DevReply;
import com.umeng.fb.model.Reply;
import com.umeng.fb.model.UserInfo;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UmengFeedbackFragment extends FullscreenFragment implements View.OnClickListener {
    private static final String CLASS_NAME = UmengFeedbackFragment.class.getName();
    private FeedbackAgent feedbackAgent;
    ReplyListAdapter replyListAdapter;
    /**
     * Default conversation from the agent. The adapter reads its reply list on every call, so it
     * must be set before the list gets the adapter.
     */
    Conversation conversation;

    private ObservableEditText contactEditor;
    private View contactEditButton;
    private View contactDoneButton;
    private ListView replyList;
    private EditText replyContentEditor;
    /**
     * Original background of the contact editor, captured before display mode can clear it, so
     * edit mode can put it back.
     */
    private Drawable editBackground;

    class ReplyListAdapter extends BaseAdapter {
        Context context;
        LayoutInflater inflater;

        public ReplyListAdapter(Context context) {
            super();
            this.context = context;
            inflater = LayoutInflater.from(this.context);
        }

        /**
         * A null reply list counts as empty. getItem and getView rely on being asked only for
         * positions below this count.
         */
        @Override
        public int getCount() {
            List<Reply> replyList = conversation.getReplyList();
            return replyList == null ? 0 : replyList.size();
        }

        @Override
        public Object getItem(int position) {
            return conversation.getReplyList().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.umeng_fb_list_item, null);
            }

            Reply msg = conversation.getReplyList().get(position);
            // The fixed pattern and US locale keep the timestamp layout and digits the same
            // whatever the device language.
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm",
                    Locale.US).format(msg.getDatetime());
            TextView textView = (TextView) convertView.findViewById(R.id.umeng_fb_reply_date);
            textView.setText(date);
            // Each row holds both a developer and a user bubble. Both visibilities are set on
            // every call because a recycled row may still show the other kind.
            if (msg instanceof DevReply) {
                convertView.findViewById(R.id.umeng_dev_replay).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.umeng_user_replay).setVisibility(View.GONE);
                textView = (TextView) convertView.findViewById(R.id.umeng_fb_dev_reply_content);
            } else {
                convertView.findViewById(R.id.umeng_dev_replay).setVisibility(View.GONE);
                convertView.findViewById(R.id.umeng_user_replay).setVisibility(View.VISIBLE);
                textView = (TextView) convertView.findViewById(R.id.umeng_fb_user_reply_content);
            }
            textView.setText(msg.getContent());
            return convertView;
        }

    }

    /**
     * Starts a sync of the conversation. Both callbacks only redraw the list from the
     * conversation's current reply list.
     */
    private void syncConversation() {
        Conversation.SyncListener listner = new Conversation.SyncListener() {
            @Override
            public void onSendUserReply(List<Reply> replyList) {
                // Refreshes so that replies the sync has just sent are redrawn. Developer replies
                // are refreshed in onReceiveDevReply.
                replyListAdapter.notifyDataSetChanged();
            }

            @Override
            public void onReceiveDevReply(List<Reply> replyList) {
                replyListAdapter.notifyDataSetChanged();
            }
        };
        conversation.sync(listner);
    }

    /**
     * Edit mode shows the done button, restores the edit background and focuses the editor with
     * the keyboard up. Display mode depends on whether a contact is stored. With one, the editor
     * loses its background and touch focus and the edit button appears. With none, the editor
     * keeps its edit look and stays focusable so the user can type at once, and no edit button
     * shows.
     */
    private void setContactEditMode(boolean editMode) {
        if (editMode) {
            contactEditButton.setVisibility(View.GONE);
            contactDoneButton.setVisibility(View.VISIBLE);
            contactEditor.setBackgroundDrawable(editBackground);
            contactEditor.setFocusableInTouchMode(true);
            contactEditor.requestFocus();
            IMEController.showKeyboard(contactEditor);
        } else {
            boolean hasContact = !TextUtils.isEmpty(getContact());
            contactEditButton.setVisibility(hasContact ? View.VISIBLE : View.GONE);
            contactDoneButton.setVisibility(View.GONE);
            contactEditor.setBackgroundDrawable(hasContact ? null : editBackground);
            contactEditor.setFocusableInTouchMode(!hasContact);
            IMEController.hideKeyboard(contactEditor);
            contactEditor.clearFocus();
        }
    }

    private void close() {
        IMEController.hideKeyboard(getView());
        getActivity().getSupportFragmentManager().popBackStackImmediate();
    }

    /**
     * Whitespace-only input is ignored. The editor is cleared first, so a repeated tap finds it
     * empty and does nothing. The reply is added locally and the list refreshed before the sync,
     * so it appears at once.
     */
    private void sendReply() {
        String content = replyContentEditor.getEditableText().toString().trim();
        if (!TextUtils.isEmpty(content)) {
            replyContentEditor.getEditableText().clear();
            conversation.addUserReply(content);
            replyListAdapter.notifyDataSetChanged();
            syncConversation();
            IMEController.hideKeyboard(replyContentEditor);
        }
    }

    /**
     * Returns the value stored under "plain", or an empty string when the agent has no user info.
     */
    private String getContact() {
        UserInfo userInfo = feedbackAgent.getUserInfo();
        return userInfo != null ? (String) userInfo.getContact().get("plain") : "";
    }

    /**
     * Creates the user info and contact map when they are absent, stores the editor's whole text
     * under "plain" and redisplays. The editor must hold raw text, as editContact leaves it, not
     * the prefixed display text.
     */
    final void saveContact() {
        UserInfo userInfo = feedbackAgent.getUserInfo();
        if (userInfo == null) {
            userInfo = new UserInfo();
        }
        Map<String, String> contactMap = userInfo.getContact();
        if (contactMap == null) {
            contactMap = new HashMap<String, String>();
        }
        contactMap.put("plain", contactEditor.getEditableText().toString());
        userInfo.setContact(contactMap);
        feedbackAgent.setUserInfo(userInfo);
        showContact();
    }

    /**
     * The localized prefix is added only to a non-empty contact, so with no contact the editor
     * stays blank.
     */
    final void showContact() {
        String contact = getContact();
        String prefix = "";
        if (!TextUtils.isEmpty(contact)) {
            prefix = getActivity().getResources().getString(R.string.umeng_fb_contact);
        }
        contactEditor.setText(prefix + contact);
        setContactEditMode(false);
    }

    final void editContact() {
        String contact = getContact();
        contactEditor.setText(contact);
        // Puts the cursor after the existing text.
        contactEditor.setSelection(contact.length());
        setContactEditMode(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                close();
                break;
            case R.id.contact_button_edit:
                editContact();
                break;
            case R.id.contact_button_done:
                saveContact();
                break;
            case R.id.umeng_fb_send:
                sendReply();
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The shared full-screen container supplies the title and back button. The conversation
        // layout is inflated into its container view.
        View root = inflater.inflate(R.layout.fullscreen_fragment_container, container, false);

        TextView headingView = (TextView) root.findViewById(R.id.title);
        headingView.setText(getResources().getString(R.string.feedback_title));
        ViewGroup contentParent = (ViewGroup) root.findViewById(R.id.container);
        View view = inflater.inflate(R.layout.umeng_fb_conversation_fragment, container, false);
        contentParent.addView(view);

        feedbackAgent = new FeedbackAgent(getActivity());
        replyListAdapter = new ReplyListAdapter(getActivity());
        // Must be assigned before setAdapter below, since the adapter reads the conversation for
        // its count.
        conversation = feedbackAgent.getDefaultConversation();

        contactEditor = (ObservableEditText) view.findViewById(R.id.contact_editor);
        contactEditButton = view.findViewById(R.id.contact_button_edit);
        contactDoneButton = view.findViewById(R.id.contact_button_done);
        replyList = (ListView) view.findViewById(R.id.umeng_fb_reply_list);
        replyContentEditor = (EditText) view.findViewById(R.id.umeng_fb_reply_content);

        // Captured before showContact, which may remove the background.
        editBackground = contactEditor.getBackground();

        replyList.setAdapter(replyListAdapter);

        root.findViewById(R.id.back).setOnClickListener(this);
        view.findViewById(R.id.umeng_fb_send).setOnClickListener(this);
        contactEditButton.setOnClickListener(this);
        contactDoneButton.setOnClickListener(this);
        contactEditor.setListener(new ContactEditListener());
        contactEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's done action saves the contact. Returning true for every action
                // marks it handled, so no default action handling runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveContact();
                }
                return true;
            }
        });
        // Puts the contact field into its initial display mode.
        showContact();

        return root;
    }

    /**
     * Maps the editor's toggles onto editContact and showContact. A cancel returns to display mode
     * without saving.
     */
    class ContactEditListener implements ObservableEditText.Listener {
        @Override
        public void onEditToggled(boolean edit) {
            if (edit) {
                editContact();
            } else {
                showContact();
            }
        }

        @Override
        public void onEditCancelled() {
            showContact();
        }

        @Override
        public void onEditFinished() {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts a sync on every resume, and its callbacks refresh the list.
        syncConversation();
    }
}
