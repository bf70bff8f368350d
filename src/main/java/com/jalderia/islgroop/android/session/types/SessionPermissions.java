/*
 * Wraps an integer bit mask of session permissions and answers whether a given Permission is set
 * in it. Each enum value maps to one bit, from AutoFullScreen at bit 0 to
 * ScreenShareOnBreakoutRoomsOpen at bit 9, while InvalidPermission maps to 0, so asking for it
 * always gives false.
 */
package com.jalderia.islgroop.android.session.types;

public class SessionPermissions {

    /**
     * Raw mask as given; bits above bit 9 are never tested.
     */
    private int permission;

    public enum Permission {
        AutoFullScreen,
        AutoScreenShare,
        CameraControl,
        DesktopSharingStop,
        LockComputers,
        MicrophoneControl,
        PersonalChat,
        SkipDesktopSharingPermission,
        SkipMediaPermission,
        ScreenShareOnBreakoutRoomsOpen,
        InvalidPermission
    }

    private final int AutoFullScreen  = 1;
    private final int AutoScreenShare = 1 << 1;
    private final int CameraControl   = 1 << 2;
    private final int DesktopSharingStop = 1 << 3;
    private final int LockComputers = 1 << 4;
    private final int MicrophoneControl  = 1 << 5;
    private final int PersonalChat = 1 << 6;
    private final int SkipDesktopSharingPermission = 1 << 7;
    private final int SkipMediaPermission = 1 << 8;
    private final int ScreenShareOnBreakoutRoomsOpen = 1 << 9;
    private final int InvalidPermission = 0;

    public SessionPermissions( int permission )
    {
        this.permission = permission;
    }

    public boolean hasPermission( Permission perm )
    {
        return hasPermission(  mapPermission( perm ) );
    }

    /**
     * E.g. mask 36 (bits 2 and 5): CameraControl gives 4 & 36 = 4, true; PersonalChat gives 64 &
     * 36 = 0, false.
     */
    private boolean hasPermission( int permission )
    {
        return ( this.permission & permission ) != InvalidPermission;
    }

    private int mapPermission( Permission perm )
    {
        // Switching on a null perm throws NullPointerException.
        switch (perm) {
            case AutoScreenShare : return AutoScreenShare;
            case AutoFullScreen: return AutoFullScreen;
            case CameraControl : return CameraControl;
            case  DesktopSharingStop: return DesktopSharingStop;
            case LockComputers : return LockComputers;
            case MicrophoneControl : return MicrophoneControl;
            case PersonalChat : return PersonalChat;
            case SkipDesktopSharingPermission : return SkipDesktopSharingPermission;
            case SkipMediaPermission : return SkipMediaPermission;
            case ScreenShareOnBreakoutRoomsOpen : return ScreenShareOnBreakoutRoomsOpen;
            default: return InvalidPermission;
        }
    }

}
