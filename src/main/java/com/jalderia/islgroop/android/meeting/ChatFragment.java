/*
 * Shows the meeting chat: a message list, a recipient spinner and an input field with a send
 * button. ChatListAdapter copies messages from the session's ChatManager, filtered by breakout
 * room when the flags allow it. It listens for message changes only while the meeting state is
 * connected. ParticipantsSpinnerAdapter lists the remote participants after an "All" entry at
 * position 0, with the local breakout room at position 1 when one applies. Sending reads the
 * selected position, checks classroom private-chat permissions, then sends either to the local
 * room or through sendMessage. Listeners added during creation and start are removed again in
 * onStop and onDestroy, and becoming visible or scrolling marks messages as seen in the
 * ChatManager.
 */
package com.jalderia.islgroop.android.meeting;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalderia.android.common.Flag;
import com.jalderia.islgroop.android.App;
import com.jalderia.islgroop.android.Helpers;
import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.app.ISLTrackedListFragment;
import com.jalderia.islgroop.android.breakoutrooms.BreakoutRoom;
import com.jalderia.islgroop.android.breakoutrooms.BreakoutRoomManager;
import com.jalderia.islgroop.android.session.ChatManager;
import com.jalderia.islgroop.android.session.ChatMessage;
import com.jalderia.islgroop.android.session.SessionManager;
import com.jalderia.islgroop.android.session.SessionParticipant;
import com.jalderia.islgroop.android.session.types.SessionPermissions;
import com.jalderia.islgroop.android.translations.Translations;
import com.jalderia.islgroop.android.util.ValueSignal;
import com.jalderia.islgroop.android.util.ValueSignalSingle;
import com.jalderia.islgroop.android.widget.ParticipantImageView;
import com.jalderia.islgroop.android.widget.ParticipantNicknameView;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * List fragment whose list adapter is a ChatListAdapter; it also re-renders both adapters when the
 * UI language changes.
 */
public class ChatFragment extends ISLTrackedListFragment implements Translations.LanguageChangedListener {
    /**
     * Breakout-room flag: gates room-targeted sending, room labels in the spinner and in message
     * rows, room-based message filtering and the breakout signal listeners.
     */
    private static Flag flag_2022_05_23_ISLGROOP_1261_breakout_room_ui_android = new Flag("2022-05-23 ISLGROOP-1261 breakout room ui android");
    /**
     * Public-chat flag: moves the room entry to spinner position 1 after "All", makes position 0 a
     * non-room send, uses always-scroll transcript mode, filters messages by room id and marks
     * messages seen on refresh.
     */
    private static Flag flag_2022_05_30_ISLGROOP_1268_fix_chat_missing_feature_to_write_to_public_chat_android = new Flag("2022-05-30 ISLGROOP-1268 fix chat missing feature to write to public chat android");
    /**
     * Permissions flag: enables the classroom guest check in isPrivateChatAllowedWith.
     */
    private Flag flag_2022_03_03_ISLGROOP_1214_classroom_implement_support_for_server_side_student_permissions = new Flag("2022-03-03 ISLGROOP-1214 classroom implement support for server side student permissions");
    /**
     * Selector flag: only removes the spinner's background drawable.
     */
    private Flag flag_2022_07_20_ISLGROOP_1313_update_chat_selector_button_android = new Flag("2022-07-20 ISLGROOP-1313 update chat selector button android");
    /**
     * Badge flag: marks all messages seen as soon as the fragment becomes user-visible, and makes
     * refresh read isViewVisible instead of getUserVisibleHint.
     */
    private Flag flag_2022_07_22_ISLGROOP_1316_fix_chat_notification_badge_not_clearing_android = new Flag("2022-07-22 ISLGROOP-1316 fix chat notification badge not clearing android");

    private EditText input;
    private ParticipantsSpinnerAdapter recipientChooserAdapter;
    private Spinner recipientChooser;
    private View sendButton;

    /**
     * Set only when there is no saved state and the public-chat flag is off; the first visible
     * showing then scrolls to the newest message and clears it.
     */
    private boolean notViewedYet;
    /**
     * Mirrors the last value passed to setUserVisibleHint; read from ChatListAdapter.refresh when
     * the badge flag is on.
     */
    private boolean isViewVisible;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
        Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View v = inflater.inflate(R.layout.chat, container, false);

        input = (EditText) v.findViewById(R.id.input);
        // A view with no id is skipped by the framework's view-state save and restore, so this
        // EditText's text is not brought back after recreation.
        input.setId(View.NO_ID);

        recipientChooser = (Spinner) v.findViewById(R.id.recipient_chooser);

        // The adapter's constructor subscribes itself to participant changes and, when inside a
        // breakout room, to breakout signals, then fills itself from the current participants, so
        // SessionManager.sm must already exist here.
        recipientChooserAdapter = new ParticipantsSpinnerAdapter(container.getContext(), recipientChooser);
        recipientChooser.setAdapter(recipientChooserAdapter);

        if (flag_2022_07_20_ISLGROOP_1313_update_chat_selector_button_android.enabled()) {
            recipientChooser.setBackground(null);
        }

        // When the chosen participant is not allowed for private chat, isPrivateChatAllowedWith
        // shows a toast and the selection snaps back to "All".
        recipientChooser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                if (!isPrivateChatAllowedWith(recipientChooserAdapter.getParticipant(pos))) {
                    recipientChooser.setSelection(0); // Set "All" option
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Shared by the send button and the keyboard action; it does nothing when there is no
        // ChatManager, when the trimmed text is empty (for example "   " becomes ""), or when the
        // recipient is not allowed.
        final View.OnClickListener sendClickListener = view -> {
            ChatManager cm = SessionManager.sm.getChatManager();
            if (cm == null) {
                return;
            }

            String text = input.getText().toString().trim();
            if (TextUtils.isEmpty(text)) {
                return;
            }

            if (SessionManager.sm == null) {
                return;
            }

            // getParticipant returns null for "All" and for the room entry, so a null recipient
            // means the message is not private.
            SessionParticipant p = recipientChooserAdapter.getParticipant(recipientChooser.getSelectedItemPosition());
            if (!isPrivateChatAllowedWith(p)) {
                return;
            }

            // With the public-chat flag, position 0 ("All") sets isPublicMsg to false and goes
            // through sendMessage with a null recipient, while position 1 inside a room keeps it
            // true and sends to the room. Without the flag, isPublicMsg stays true, so any null
            // recipient inside a room goes to the room.
            boolean isPublicMsg = true;
            if (flag_2022_05_30_ISLGROOP_1268_fix_chat_missing_feature_to_write_to_public_chat_android.enabled()) {
                if (flag_2022_05_30_ISLGROOP_1268_fix_chat_missing_feature_to_write_to_public_chat_android.enabled() && recipientChooser.getSelectedItemPosition() != 1) {
                    isPublicMsg = false;
                }
            }

            // BEGIN: check breakout room and send correct message
            if (flag_2022_05_23_ISLGROOP_1261_breakout_room_ui_android.enabled() && p == null && isPublicMsg && BreakoutRoomManager.getInstance().isParticipantInBreakoutRoom()) {
                // private messages doesn't have to be limited to breakout room
                // public messages need to be limited to breakout room
                BreakoutRoomManager brm = BreakoutRoomManager.getInstance();
                // Room sends use the local room id, so only members of that room receive the text.
                cm.sendChatMessageBreakoutRoom(brm.getLocalRoomId(), text);
            } else {
                // A null p sends to everyone; a non-null p sends a private message to that
                // participant.
                cm.sendMessage(text, p);
            }
            // END: check breakout room and send correct message
            input.setText(null);
        };

        sendButton = v.findViewById(R.id.send);
        sendButton.setOnClickListener(sendClickListener);

        // Every editor action, including the Enter key, triggers a send; returning true consumes
        // the event.
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The send listener never reads its view argument, so passing null is enough here.
                sendClickListener.onClick(null);
                return true;
            }
        });

        // Pre-selects the room entry; index 1 matches the adapter, which set isBreakoutRoom to 1
        // under the same breakout condition.
        if (flag_2022_05_30_ISLGROOP_1268_fix_chat_missing_feature_to_write_to_public_chat_android.enabled()) {
            if (BreakoutRoomManager.getInstance().isParticipantInBreakoutRoom()) {
                recipientChooser.setSelection(1); // index 0 == All, index 1 == breakout room
            }
        }

        // The watcher keeps the send button's enabled state in step with the input; the call below
        // sets it for the starting empty text.
        input.addTextChangedListener(textWatcher);
        updateSendButtonState();

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is set before the meeting listener is used, because that listener casts
        // getListAdapter() and subscribes it to message changes.
        setListAdapter(new ChatListAdapter(getActivity()));

        final Meeting meeting = Meeting.get();
        if (meeting == null) {
            return;
        }

        // Registering and then invoking with the current state means a meeting that is already
        // connected subscribes the adapter and loads its messages at once.
        meeting.stateChanged.addListener(meetingStateChangedListener);
        meetingStateChangedListener.onValueChanged(meeting.getState());

        if (flag_2022_05_30_ISLGROOP_1268_fix_chat_missing_feature_to_write_to_public_chat_android.enabled()) {
            // Always-scroll keeps the newest message in view; under this flag the saved scroll
            // restore and the scroll listener that marks messages seen are not installed.
            getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        } else if (savedInstanceState != null) {
            final int scrollPos = savedInstanceState.getInt("scroll_position", 0);
            final int scrollY = savedInstanceState.getInt("scroll_y", 0);
            // Posted so the restore runs after the list has data and layout; the getView check
            // skips it if the view has been destroyed in the meantime.
            App.app.mainHandler.post(() -> {
                if (getView() != null) {
                    ListView list = getListView();
                    list.setSelectionFromTop(scrollPos, scrollY);
                    // The seen-marking scroll listener is attached only after the saved position
                    // has been restored.
                    list.setOnScrollListener(onListScrollListener);
                }
            });
        } else { // never opened tab before
            // First showing with no saved state: scroll marking starts now, and the first visible
            // showing will jump to the bottom.
            getListView().setOnScrollListener(onListScrollListener);
            notViewedYet = true;
        }

        // Paired with the removal in onDestroy.
        Translations.addLanguageChangeListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (getView() == null) {
            return;
        }
        ListView list = getListView();
        // Saves the first visible position and its top pixel offset; for example, a top row at -12
        // px is restored with setSelectionFromTop(pos, -12), which puts it back at the same
        // offset.
        View topChild = list.getChildAt(0);
        int y = 0;
        if (topChild != null) {
            y = topChild.getTop();
        }
        outState.putInt("scroll_position", list.getFirstVisiblePosition());
        outState.putInt("scroll_y", y);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The permission may have changed while the fragment was stopped, so the chooser is
        // refreshed after subscribing.
        Meeting.get().localParticipantIsAllowedToChatPrivatelyChanged.addListener(localParticipantIsAllowedToChatPrivatelyChangedListener);
        updateRecipientChooser();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Undoes the subscription made in onStart.
        if (Meeting.get() != null) {
            Meeting.get().localParticipantIsAllowedToChatPrivatelyChanged.removeListener(localParticipantIsAllowedToChatPrivatelyChangedListener);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the input's listeners as its view is torn down.
        input.setOnEditorActionListener(null);
        input.removeTextChangedListener(textWatcher);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Mirrors the subscription done by meetingStateChangedListener when the meeting connected.
        final ChatManager cm = SessionManager.sm != null ? SessionManager.sm.getChatManager() : null;
        if (cm != null) {
            cm.messagesListChanged.removeListener((ChatListAdapter) getListAdapter());
        }

        // BEGIN: clean up breakout room signal listeners
        if (flag_2022_05_23_ISLGROOP_1261_breakout_room_ui_android.enabled()) {
            BreakoutRoomManager brm = BreakoutRoomManager.getInstance();
            // Removes the breakout listeners that both adapters registered in their constructors
            // under the same flags.
            brm.breakoutRoomsActiveChanged.removeListener(((ChatListAdapter) getListAdapter()).breakoutRoomsActiveChanged);
            brm.breakoutRoomsActiveChanged.removeListener(recipientChooserAdapter.breakoutRoomsActiveChanged);

            if (flag_2022_05_30_ISLGROOP_1268_fix_chat_missing_feature_to_write_to_public_chat_android.enabled()) {
                brm.breakoutRoomsChanged.removeListener(((ChatListAdapter) getListAdapter()).breakoutRoomsChanged);
                brm.breakoutRoomsChanged.removeListener(recipientChooserAdapter.breakoutRoomsChanged);
            }
        }
        // END: clean up breakout room signal listeners

        if (Meeting.get() != null) {
            Meeting.get().stateChanged.removeListener(meetingStateChangedListener);
        }
        if (SessionManager.sm != null) {
            SessionManager.sm.participantsListChanged.removeListener(recipientChooserAdapter);
        }
        // Passing null detaches the nickname listeners from every current participant and sets the
        // participant array to null.
        recipientChooserAdapter.onParticipantsChanged(null);

        if (SessionManager.sm != null) {
            SessionManager.sm.participantsListChanged.removeListener((ChatListAdapter) getListAdapter());
        }

        Translations.removeLanguageChangeListener(this);
    }

    /**
     * Returns false only when the permissions flag is on, the recipient is a non-host participant,
     * the session is a classroom, the local user is a guest and lacks PersonalChat permission. A
     * null recipient ("All" or the room) always passes, and a refusal also shows a toast.
     */
    private boolean isPrivateChatAllowedWith(SessionParticipant p) {
        final SessionManager sm = SessionManager.sm;

        if (flag_2022_03_03_ISLGROOP_1214_classroom_implement_support_for_server_side_student_permissions.enabled()
            && p != null
            && !p.isHost()
            && sm.isClassroom()
            && sm.localUserIsGuest()
            && !sm.hasPermission(SessionPermissions.Permission.PersonalChat)) {

            Toast.makeText(getActivity(), Translations.t("Meeting permissions", "Private chat is not allowed"), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Enables the chooser only while private chat is allowed; the refresh re-renders the entries,
     * whose text colour depends on the same permission.
     */
    private void updateRecipientChooser() {
        boolean allowedToChatPrivately = Meeting.get().isLocalUserAllowedToChatPrivately();
        recipientChooser.setEnabled(allowedToChatPrivately);
        if (!allowedToChatPrivately) {
            // Forcing "All" keeps a user who lost the permission from still sending to a
            // previously chosen participant.
            recipientChooser.setSelection(0); // Otherwise, in other cases, viewer may remain unintentionally in private chat mode
        }
        recipientChooserAdapter.refresh();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isViewVisible = isVisibleToUser;

        if (flag_2022_07_22_ISLGROOP_1316_fix_chat_notification_badge_not_clearing_android.enabled()) {
            if (isViewVisible) {
                // chat fragment visible: set all messages as seen
                final ChatManager cm = SessionManager.sm.getChatManager();
                if (cm != null) {
                    cm.setAllMessageToSeen();
                }
            }
        }

        // Scrolling and the older seen-marking need a created list view.
        if (getView() != null && isVisibleToUser) {
            ListView list = getListView();
            if (flag_2022_05_30_ISLGROOP_1268_fix_chat_missing_feature_to_write_to_public_chat_android.enabled()) {
                // scroll to the newest message
                list.setSelection(list.getCount() - 1);

                // set all messages as read
                if (!flag_2022_07_22_ISLGROOP_1316_fix_chat_notification_badge_not_clearing_android.enabled()) {
                    // Without the badge flag, messages are marked seen only here, when the view
                    // exists and the public-chat flag is on.
                    final ChatManager cm = SessionManager.sm.getChatManager();
                    if (cm != null) {
                        cm.setAllMessageToSeen();
                    }
                }

            } else {
                // First showing jumps to the newest message; later showings only nudge the list by
                // one pixel.
                if (notViewedYet) {
                    notViewedYet = false;
                    list.setSelection(list.getCount() - 1);
                } else {
                    list.scrollBy(0, 1);
                }
            }
        }
    }

    private void updateSendButtonState() {
        // Whitespace-only text enables the button, but the send listener trims it and sends
        // nothing.
        sendButton.setEnabled(!TextUtils.isEmpty(input.getText().toString()));
    }

    /**
     * Fired when the meeting's private-chat permission changes; registered in onStart and removed
     * in onStop.
     */
    private ValueSignal.SignalListener localParticipantIsAllowedToChatPrivatelyChangedListener = new ValueSignal.SignalListener() {
        @Override
        public void onValueChanged() {
            updateRecipientChooser();
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            updateSendButtonState();
        }
    };

	/**
	 * On STATE_CONNECTED it subscribes the list adapter to message changes and reloads at once;
	 * any other state unsubscribes it, so the list stops updating while disconnected.
	 */
	private ValueSignalSingle.SignalListener<Integer> meetingStateChangedListener = new ValueSignalSingle.SignalListener<Integer>() {

        @Override
        public void onValueChanged(Integer newValue) {
            final ChatManager cm = SessionManager.sm.getChatManager();
            if (cm != null) {
                if (newValue == Meeting.STATE_CONNECTED) {
                    cm.messagesListChanged.addListener((ChatListAdapter) getListAdapter());
                    ((ChatListAdapter) getListAdapter()).onValueChanged();
                }
                else {
                    cm.messagesListChanged.removeListener((ChatListAdapter) getListAdapter());
                }
            }
        }
    };


    /**
     * Re-renders both adapters so translated labels such as "All" and "Private message" update.
     */
    @Override
    public void onLanuguageChanged() {
        ((ChatListAdapter) getListAdapter()).refresh();
        recipientChooserAdapter.refresh();
    }

    /**
     * Spinner positions are 0 for "All", then 1 for the room when isBreakoutRoom is 1, then the
     * remote participants. For example, in a room with remote participants B and C: 0 All, 1 room,
     * 2 B, 3 C.
     */
    private static class ParticipantsSpinnerAdapter extends BaseAdapter implements ValueSignalSingle.SignalListener<List<SessionParticipant>> {

        /**
         * Remote participants only, without the local user; null when there are none.
         */
        private volatile SessionParticipant[] mParticipants;
        private LayoutInflater mInflater;
        private Spinner mSpinner;

        // BEGIN: for breakout room handling
        private int isBreakoutRoom = 0;
        /**
         * On room activation changes, rebuilds the participants from the session and redraws the
         * spinner.
         */
        private ValueSignalSingle.SignalListener<Boolean> breakoutRoomsActiveChanged = new ValueSignalSingle.SignalListener<Boolean>() {
            @Override
            public void onValueChanged(Boolean active) {
                ParticipantsSpinnerAdapter.this.onValueChanged(SessionManager.sm.getParticipants());
            }
        };

        private ValueSignal.SignalListener breakoutRoomsChanged = new ValueSignal.SignalListener() {
            @Override
            public void onValueChanged() {
                ParticipantsSpinnerAdapter.this.onValueChanged(SessionManager.sm.getParticipants());
            }
        };
        // END: for breakout room handling

        public ParticipantsSpinnerAdapter(Context context, Spinner spinner) {
            mSpinner = spinner;
            mInflater = LayoutInflater.from(context);
            SessionManager.sm.participantsListChanged.addListener(this);

            // BEGIN: add breakout room active changed signal
            if (flag_2022_05_23_ISLGROOP_1261_breakout_room_ui_android.enabled()) {
                BreakoutRoomManager brm = BreakoutRoomManager.getInstance();
                // Room listeners and the room offset are added only if the local participant is
                // already in a room when the adapter is built.
                if (brm.isParticipantInBreakoutRoom()) { // add new item as first before user
                    isBreakoutRoom = 1;
                    brm.breakoutRoomsActiveChanged.addListener(breakoutRoomsActiveChanged);

                    if (flag_2022_05_30_ISLGROOP_1268_fix_chat_missing_feature_to_write_to_public_chat_android.enabled()) {
                        brm.breakoutRoomsChanged.addListener(breakoutRoomsChanged);
                    }
                }
            }
            // END: add breakout room active changed signal

            updateParticipants();
        }

        @Override
        public int getCount() {
            // With the public-chat flag, the room entry adds one position. Without it, the room
            // label takes the place of "All" at position 0 and is not counted separately.
            if (flag_2022_05_30_ISLGROOP_1268_fix_chat_missing_feature_to_write_to_public_chat_android.enabled()) {
                int count = isBreakoutRoom;
                if (mParticipants != null) {
                    count += mParticipants.length;
                }
                return 1 + count; // "All" pseudo-option
            } else {
                return 1 + (mParticipants != null ? mParticipants.length : 0); // "All" pseudo-option
            }
        }

        @Override
        public Object getItem(int position) {
            // Callers use getParticipant instead, because position 0 and the room entry have no
            // participant.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Maps a spinner position to a participant, or to null for "All" and the room. For
         * example, with the flag on, isBreakoutRoom 1 and position 3, the index is min(3 - 1 - 1,
         * length - 1) = 1. The min clamps a stale position that lies past a shrunk array to the
         * last element.
         */
        private synchronized SessionParticipant getParticipant(int position) {
            if (flag_2022_05_30_ISLGROOP_1268_fix_chat_missing_feature_to_write_to_public_chat_android.enabled()) {
                if (position == 0 || mParticipants == null) { // "All" option
                    return null;
                }
                if (isBreakoutRoom == 1 && position == 1) { // "Breakout room" option
                    return null;
                }
                return mParticipants[Math.min(position - isBreakoutRoom - 1, mParticipants.length - 1)];
            } else {
                return position == 0 || mParticipants == null
                    ? null // "All" option
                    : mParticipants[Math.min(position - 1, mParticipants.length - 1)];
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Both the closed view and the drop-down rows use the shared renderer below, each with
            // its own stock layout.
            return getView(position, convertView, android.R.layout.simple_spinner_item);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getView(position, convertView, android.R.layout.simple_spinner_dropdown_item);
        }

        /**
         * Fills android.R.id.text1 with the label for the position and colours it by private-chat
         * permission; a null label leaves the recycled view's existing text unchanged.
         */
        private View getView(int position, View convertView, int layout) {
            if (convertView == null) {
                convertView = mInflater.inflate(layout, null);
            }

            // BEGIN: add option to select breakout room
            String nickname = null;
            if (flag_2022_05_30_ISLGROOP_1268_fix_chat_missing_feature_to_write_to_public_chat_android.enabled()) {
                if (position == 0) {
                    nickname = Translations.t(R.string.meeting_chat__all);
                } else if (isBreakoutRoom == 1 && position == 1) {
                    // If there is no local room, the label stays null, so the entry keeps whatever
                    // text the recycled view had.
                    BreakoutRoom localRoom = BreakoutRoomManager.getInstance().getLocalRoom();
                    if (localRoom != null) {
                        nickname = localRoom.getLabel();
                    }
                } else {
                    if (mParticipants != null) {
                        nickname = mParticipants[Math.min(position - isBreakoutRoom - 1, mParticipants.length)].getNickname();
                    }
                }
            } else {
                // Without the public-chat flag, position 0 shows the room label instead of "All"
                // while the user is in a room.
                if (position == 0) {
                    if (isBreakoutRoom == 1) {
                        BreakoutRoomManager brm = BreakoutRoomManager.getInstance();
                        BreakoutRoom localRoom = brm.getLocalRoom();
                        nickname = localRoom.getLabel();
                    } else {
                        nickname = Translations.t(R.string.meeting_chat__all);
                    }
                } else {
                    if (mParticipants != null) {
                        nickname = mParticipants[Math.min(position - 1, mParticipants.length)].getNickname();
                    }
                }
            }
            // END: add option to select breakout room

            if (nickname != null) {
                ((TextView) convertView.findViewById(android.R.id.text1)).setText(nickname);
            }

            // Greyed text signals that the chooser is disabled by updateRecipientChooser.
            if (Meeting.get().isLocalUserAllowedToChatPrivately()) {
                ((TextView) convertView.findViewById(android.R.id.text1)).setTextColor(App.app.getResources().getColor(android.R.color.primary_text_light));
            } else {
                ((TextView) convertView.findViewById(android.R.id.text1)).setTextColor(App.app.getResources().getColor(R.color.text_color_softer));
            }

            return convertView;
        }

        /**
         * Attached to each listed participant, so a rename redraws the spinner labels.
         */
        private ValueSignalSingle.SignalListener<String> nicknameChangedListener = new ValueSignalSingle.SignalListener<String>() {

            @Override
            public void onValueChanged(String nickname) {
                notifyDataSetChanged();
            }
        };

        /**
         * Saves the selected participant before the rebuild, moves the nickname listeners from the
         * old participants to the new ones, then restores the selection by position. For example,
         * with participants [local, B, C], C selected, the flag on and isBreakoutRoom 1: B gets
         * i=1 and C gets i=2, so selectionPos = 3.
         */
        private synchronized void onParticipantsChanged(Collection<SessionParticipant> participants) {
            SessionParticipant selectedParticipant = getParticipant(mSpinner.getSelectedItemPosition());

            if (mParticipants != null) {
                for (SessionParticipant p : mParticipants) {
                    p.nicknameChanged.removeListener(nicknameChangedListener);
                }
            }

            // One entry or none (only the local user) leaves the array null and the selection
            // untouched.
            if (participants != null && participants.size() > 1) { // filter out local user
                mParticipants = new SessionParticipant[participants.size() - 1];
                int i = 0;
                int selectionPos = 0; // 0 is "All" option
                for (SessionParticipant p : participants) {
                    // The array has room for size - 1 entries; if no local participant is present,
                    // the bounds check drops the last remote one instead of overflowing.
                    if (p.isLocal() || i >= mParticipants.length) {
                        continue;
                    }
                    mParticipants[i] = p;
                    p.nicknameChanged.addListener(nicknameChangedListener);
                    i++;
                    if (selectedParticipant != null) {
                        if (p.equals(selectedParticipant)) {
                            // i has already been incremented, so it is the 1-based participant
                            // position, shifted past the room entry when the flag is on.
                            selectionPos = flag_2022_05_30_ISLGROOP_1268_fix_chat_missing_feature_to_write_to_public_chat_android.enabled() ? i + isBreakoutRoom : i;
                        }
                    }
                }

                // Keep the current selection if no participant was selected
                if (flag_2022_05_30_ISLGROOP_1268_fix_chat_missing_feature_to_write_to_public_chat_android.enabled() && selectedParticipant == null) {
                    // When "All" or the room was selected (a null participant), the current
                    // position is kept rather than reset to 0, so a selected room entry survives
                    // the rebuild.
                    selectionPos = mSpinner.getSelectedItemPosition();
                }

                mSpinner.setSelection(selectionPos);
            } else {
                mParticipants = null;
            }
        }

        private void refresh() {
            this.notifyDataSetChanged();
        }

        // implements ValueSignalSingle.SignalListener<List<SessionParticipant>>
        @Override
        public void onValueChanged(List<SessionParticipant> participants) {
            onParticipantsChanged(participants);
            notifyDataSetChanged();
        }

        private void updateParticipants() {
            // Initial fill from the session's current participants.
            onParticipantsChanged(SessionManager.sm.getParticipants());
            notifyDataSetChanged();
        }
    }

    /**
     * Marks the messages that stay on screen as seen; it is installed only when the public-chat
     * flag is off.
     */
    private AbsListView.OnScrollListener onListScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {}

        @Override
        public void onScroll(final AbsListView list, final int firstVisibleItem, final int visibleItemCount,
            int totalItemCount) {
            // Scrolling while the fragment is hidden must not mark anything as seen.
            if (!getUserVisibleHint()) {
                return;
            }

            // Deferred so that, after a fling, only a range still on screen is marked. For
            // example, firstVisibleItem 5 with 4 visible calls setSeen(5, 8, true).
            list.post(new Runnable() {
                @Override
                public void run() {
                    if (list.getFirstVisiblePosition() == firstVisibleItem) {
                        final ChatManager cm = SessionManager.sm.getChatManager();
                        if (cm != null) {
                            cm.setSeen(firstVisibleItem, firstVisibleItem + visibleItemCount - 1, true);
                        }
                    }
                }
            });
        }
    };

    /**
     * Holds a filtered copy of the chat messages for the list and redraws on message, participant
     * and breakout changes.
     */
    private class ChatListAdapter extends BaseAdapter implements ValueSignal.SignalListener, ValueSignalSingle.SignalListener<List<SessionParticipant>> {

        /**
         * Null until the first refresh; getCount then returns 0 and getItem returns null.
         */
        private List<ChatMessage> messages = null;
        /**
         * Weak reference to the activity; it is only checked for non-null before formatting the
         * label of the user's own private messages.
         */
        private WeakReference<Context> mContext;

        // BEGIN: add breakout room management
        private final ValueSignalSingle.SignalListener<Boolean> breakoutRoomsActiveChanged = new ValueSignalSingle.SignalListener<Boolean>() {
            @Override
            public void onValueChanged(Boolean active) {
                ChatListAdapter.this.onValueChanged();
            }
        };

        private final ValueSignal.SignalListener breakoutRoomsChanged = new ValueSignal.SignalListener() {
            @Override
            public void onValueChanged() {
                ChatListAdapter.this.onValueChanged();
            }
        };
        // END: add breakout room management

        public ChatListAdapter(Context c) {
            mContext = new WeakReference<Context>(c);
            // Participant changes only redraw the rows so that sender names and images update;
            // they do not reload messages.
            SessionManager.sm.participantsListChanged.addListener(this);

            // BEGIN: add support for breakout rooms
            if (flag_2022_05_23_ISLGROOP_1261_breakout_room_ui_android.enabled()) {
                BreakoutRoomManager brm = BreakoutRoomManager.getInstance();
                // Breakout listeners are added only if the user is already in a room at
                // construction, matching the removals in onDestroy.
                if (brm.isParticipantInBreakoutRoom()) {
                    brm.breakoutRoomsActiveChanged.addListener(breakoutRoomsActiveChanged);

                    if (flag_2022_05_30_ISLGROOP_1268_fix_chat_missing_feature_to_write_to_public_chat_android.enabled()) {
                        brm.breakoutRoomsChanged.addListener(breakoutRoomsChanged);
                    }
                }
            }
            // END: add support for breakout rooms
        }

        @Override
        public int getCount() {
            return messages != null ? messages.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return messages != null ? messages.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Caches the row's child views in the row's tag so recycled rows skip findViewById.
         */
        class Holder {
            TextView message;
            TextView isPrivate;
            ParticipantImageView senderImage;
            ParticipantNicknameView senderNickname;
            View msgBubbleArrowLeft;
            View msgBubbleArrowRight;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView != null) {
                holder = (Holder) convertView.getTag();
            } else {
                holder = new Holder();
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_item, parent, false);
                holder.message = (TextView) convertView.findViewById(R.id.message);
                holder.isPrivate = (TextView) convertView.findViewById(R.id.is_private);
                holder.senderImage = (ParticipantImageView) convertView.findViewById(R.id.participant_image);
                holder.senderNickname = (ParticipantNicknameView) convertView.findViewById(R.id.participant_nickname);
                holder.msgBubbleArrowLeft = convertView.findViewById(R.id.msg_bubble_arrow_left);
                holder.msgBubbleArrowRight = convertView.findViewById(R.id.msg_bubble_arrow_right);
                // Makes links in the HTML message text clickable.
                holder.message.setMovementMethod(LinkMovementMethod.getInstance());
                convertView.setTag(holder);
            }

            // Only the last row gets 8 dp of bottom padding; recycled rows reset it to 0.
            convertView.setPadding(0, 0, 0, position == getCount() - 1 ? Helpers.dpsToPixels(8) : 0);

            ChatMessage m = (ChatMessage) getItem(position);
            // A missing message renders as an empty placeholder view.
            if (m == null) {
                return new View(parent.getContext());
            }

            // Message text is interpreted as HTML.
            holder.message.setText(Html.fromHtml(m.text));

            holder.senderImage.setEnabled(true);
            holder.senderImage.setParticipant(m.from);
            holder.senderNickname.setParticipant(m.from);

            ViewGroup row = ((ViewGroup) convertView);

            // A row counts as "mine" when its first child is not the participant layout; a
            // recycled row may have either order. For example, the order [participant_layout,
            // bubble] showing a local message is moved to [bubble, participant_layout] with the
            // right arrow shown.
            boolean isMine = row.getChildAt(0).getId() != R.id.participant_layout;
            // A message with no sender is treated as someone else's.
            boolean mineNow = m.from != null && m.from.isLocal();

            if (mineNow != isMine) { // Swap
                View v = row.getChildAt(0);
                row.removeViewAt(0);
                row.addView(v);

                if (mineNow) {
                    holder.msgBubbleArrowLeft.setVisibility(View.GONE);
                    holder.msgBubbleArrowRight.setVisibility(View.VISIBLE);
                } else {
                    holder.msgBubbleArrowLeft.setVisibility(View.VISIBLE);
                    holder.msgBubbleArrowRight.setVisibility(View.GONE);
                }
            }

            // A message with a recipient is private; the user's own private messages also name the
            // recipient, and others only show the label.
            if (m.to != null) {
                holder.isPrivate.setVisibility(View.VISIBLE);
                if (mineNow) {
                    if (mContext.get() != null) {
                        holder.isPrivate.setText(String.format("%s (%s: %s)",
                            Translations.t(R.string.meeting_chat__private_message),
                            Translations.t(R.string.meeting_chat__to),
                            m.to.getNickname()));
                    }
                } else {
                    holder.isPrivate.setText(R.string.meeting_chat__private_message);
                }
            } else {
                // If breakout rooms are enabled and message is from breakout room, add breakout room name as "to -participant"
                if (flag_2022_05_23_ISLGROOP_1261_breakout_room_ui_android.enabled()) {
                    // Public messages sent in a breakout room show the room label in the
                    // private-tag slot; if the room is not found, the recycled text is left as it
                    // was.
                    if (m.breakoutRoomId != null && !m.breakoutRoomId.isEmpty()) {
                        // message came from breakout room - need to add somewhere room name even if it's public message 
                        holder.isPrivate.setVisibility(View.VISIBLE);
                        BreakoutRoom room = SessionManager.sm.getBreakoutRoom(m.breakoutRoomId);
                        if (room != null) {
                            holder.isPrivate.setText(room.getLabel());
                        }
                    } else {
                        holder.isPrivate.setVisibility(View.GONE);
                    }
                } else {
                    holder.isPrivate.setVisibility(View.GONE);
                }
            }
            // Forces a fresh layout because the text length may change on a recycled row.
            holder.message.requestLayout();
            return convertView;
        }

        /**
         * Rebuilds the message list on the UI thread and redraws; the seen-marking below runs on
         * the calling thread.
         */
        private void refresh() {
            App.app.runOnUIThread(new Runnable() {

                @Override
                public void run() {
                    ChatManager cm = SessionManager.sm.getChatManager();
                    if (cm == null) {
                        return;
                    }

                    // BEGIN: get and limit messages within breakout room
                    BreakoutRoomManager brm = BreakoutRoomManager.getInstance();
                    if (flag_2022_05_30_ISLGROOP_1268_fix_chat_missing_feature_to_write_to_public_chat_android.enabled()) {
                        // Get the current room id and remove all messages with different breakout room ids before setting the 'messages' array
                        String localRoomId = brm.getLocalRoomId();
                        messages = new LinkedList<>();
                        for (ChatMessage msg : cm.getMessagesListCopy()) {
                            // NOTE. If message breakout room id is empty, the message is public message
                            if (!msg.breakoutRoomId.isEmpty() && !localRoomId.equals(msg.breakoutRoomId)) {
                                continue;
                            }
                            messages.add(msg);
                        }

                    } else if (flag_2022_05_23_ISLGROOP_1261_breakout_room_ui_android.enabled()) {
                        // Older filtering: inside a room it shows private messages and those of
                        // the local room; outside a room it shows only messages with no room id.
                        if (brm.isParticipantInBreakoutRoom()) {
                            String localRoomId = brm.getLocalRoomId(); // breakout rooms active - show private messages and messages of the local room
                            messages = new LinkedList<>();
                            for (ChatMessage msg : cm.getMessages()) {
                                if (msg.to != null || localRoomId.equals(msg.breakoutRoomId)) {
                                    messages.add(msg);
                                }
                            }
                        } else {
                            messages = new LinkedList<>();
                            for (ChatMessage msg : cm.getMessages()) {
                                if (msg.breakoutRoomId.isEmpty()) {
                                    // breakout rooms not active - only show messages outside breakout rooms
                                    messages.add(msg);
                                }
                            }
                        }
                    } else {
                        // With no flags, this is a shallow clone of the manager's list, so later
                        // changes there do not alter the list on screen until the next refresh.
                        messages = (List<ChatMessage>) cm.getMessages().clone();
                    }
                    // END: get and limit messages within breakout room
                    ChatListAdapter.this.notifyDataSetChanged();
                }
            });

            if (flag_2022_05_30_ISLGROOP_1268_fix_chat_missing_feature_to_write_to_public_chat_android.enabled()) {
                // if chat fragment is visible, mark as seen
                if ((flag_2022_07_22_ISLGROOP_1316_fix_chat_notification_badge_not_clearing_android.enabled() && isViewVisible)
                    || (!flag_2022_07_22_ISLGROOP_1316_fix_chat_notification_badge_not_clearing_android.enabled() && getUserVisibleHint())) {
                    final ChatManager cm = SessionManager.sm.getChatManager();
                    if (cm != null) {
                        cm.setAllMessageToSeen();
                    }
                }
            }
        }

        // implements ValueSignal.SignalListener
        @Override
        public void onValueChanged() {
            // Triggered by the ChatManager's message-list signal and by the breakout listeners.
            refresh();
        }

        // implements ValueSignalSingle.SignalListener<List<SessionParticipant>>
        @Override
        public void onValueChanged(List<SessionParticipant> p) {
            // Participant changes only redraw; the filtered message list stays the same.
            notifyDataSetChanged();
        }
    }
}
