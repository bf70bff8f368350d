/*
 * Shows one meeting's session code with join and invite buttons. newInstance stores the meeting's
 * code and name in the fragment arguments, and onCreateView reads them back to fill the view and
 * wire both buttons. Join launches MeetingActivity with the code. Invite builds an invitation from
 * the name and code.
 */
package com.jalderia.islgroop.android.meetings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalderia.islgroop.android.Invitation;
import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.app.ISLTrackedFragment;
import com.jalderia.islgroop.android.meeting.MeetingActivity;
import com.jalderia.islgroop.android.webapi.Meeting;

public class MeetingDetailsFragment extends ISLTrackedFragment {

    /**
     * Only the code and the name are copied from the meeting, so they survive recreation without
     * keeping the Meeting object.
     */
    public static MeetingDetailsFragment newInstance(final Meeting meeting) {
        final MeetingDetailsFragment instance = new MeetingDetailsFragment();
        final Bundle arguments = new Bundle();
        arguments.putString("session_code", meeting.sessionCode);
        arguments.putString("session_name", meeting.sessionName);
        instance.setArguments(arguments);

        return instance;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View fragmentView = inflater.inflate(R.layout.meeting_details, container, false);

        // Read once here and captured by both click handlers.
        final String sessionCode = getArguments().getString("session_code");
        ((TextView)fragmentView.findViewById(R.id.session_code)).setText(sessionCode);

        fragmentView.findViewById(R.id.join).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                final Intent intent = new Intent(getActivity(), MeetingActivity.class);
                intent.putExtra("session_code", sessionCode);
                // Started through the activity, not the fragment, so the result for REQUEST_CODE
                // reaches the host activity's onActivityResult.
                getActivity().startActivityForResult(intent, MeetingActivity.REQUEST_CODE);
            }
        });
        fragmentView.findViewById(R.id.invite).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                // The session name is read from the arguments at click time; only the code was
                // captured earlier.
                new Invitation(view.getContext(), getArguments().getString("session_name"), sessionCode).send(getActivity());
            }
        });

        return fragmentView;
    }

}
