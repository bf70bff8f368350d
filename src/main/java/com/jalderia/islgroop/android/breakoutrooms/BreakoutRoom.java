/*
 * Holds a breakout room's id and number and builds its display label from them.
 */
package com.jalderia.islgroop.android.breakoutrooms;

import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.session.SessionManager;
import com.jalderia.islgroop.android.translations.Translations;

public class BreakoutRoom {
    private String id;
    private int roomNumber;

    public BreakoutRoom(String id, int roomNumber)
    {
        this.id = id;
        this.roomNumber = roomNumber;
    }

    public String getId() {
        return id;
    }

    public int getRoomNumber() {
        return roomNumber;
    }

    /**
     * A non-empty custom label stored in SessionManager for this id wins; otherwise %1% in the
     * translated default is replaced by the room number, so room 3 shows the template with 3 in
     * place.
     */
    public String getLabel() {
        String customLabel = SessionManager.sm.getBreakoutRoomCustomLabel(this.id);
        if (!customLabel.isEmpty())
                return customLabel;

        return Translations.t(R.string.breakout_room_default_label).replace("%1%", "" + roomNumber);
    }
}
