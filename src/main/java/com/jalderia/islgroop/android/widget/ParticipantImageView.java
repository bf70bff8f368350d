/*
 * Shows a participant's picture in a 4:3 box, falling back to a default drawable, and for the
 * local participant moves the shared local camera view into a sibling frame. The view starts
 * disabled, and its enabled state gates the work. Only while it is both enabled and attached does
 * start register it as the participant's image listener and draw the current bitmap. Disabling or
 * detaching calls stop, which removes the listener and hides the camera feed once the local feed
 * is inactive. New bitmaps arrive through onValueChanged. A feature flag limits the camera feed to
 * the view App holds as floatingClassroomCameraSurface and blanks the view while it has no
 * participant.
 */
package com.jalderia.islgroop.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jalderia.android.common.Flag;
import com.jalderia.islgroop.android.App;
import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.session.SessionManager;
import com.jalderia.islgroop.android.session.SessionParticipant;
import com.jalderia.islgroop.android.util.ValueSignalSingle;

import java.lang.ref.WeakReference;

public class ParticipantImageView extends AppCompatImageView implements ValueSignalSingle.SignalListener<Bitmap> {

	private WeakReference<SessionParticipant> participant;
	/**
	 * Drawable resource shown when there is no bitmap, read from the defaultImage attribute with
	 * default_participant as the fallback.
	 */
	private int defaultBackground;
	/**
	 * Read from the wantVideo attribute, default true, and passed unchanged to getImage and
	 * addImageChangedListener.
	 */
	private boolean mWantVideo;
	private boolean attached;
	/**
	 * When enabled, setCameraFeed and hideCameraFeed act only for the floating classroom surface,
	 * and showDefault draws nothing while no participant is set.
	 */
	private Flag flag_2022_03_01_ISLGROOP_1216_android_groop_classroom_show_podium_video_only = new Flag("2022-03-01 ISLGROOP-1216 android groop classroom show podium video only");

	public ParticipantImageView(Context context) {
		super(context);
		init(context, null, 0);
	}

	public ParticipantImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public ParticipantImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs, defStyleAttr);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ParticipantImageView, defStyle, 0);

		defaultBackground = a.getResourceId(R.styleable.ParticipantImageView_defaultImage, R.drawable.default_participant);
		mWantVideo = a.getBoolean(R.styleable.ParticipantImageView_wantVideo, true);

		a.recycle();
		
		// participant is still null at this point, so setEnabled must not touch it; that holds
		// because attached is false and the override only forwards to super. Until
		// setEnabled(true) is called, attaching neither subscribes nor loads an image.
		setEnabled(false);
		participant = new WeakReference<SessionParticipant>(null);
		showDefault();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
		if (isEnabled()) {
			start();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		attached = false;
		if (isEnabled()) {
			stop();
		}
	}

	@Override
	public void onStartTemporaryDetach() {
		super.onStartTemporaryDetach();
	}
	
	@Override
	public void onFinishTemporaryDetach() {
		super.onFinishTemporaryDetach();
		attached = true;
		if (isEnabled()) {
			start();
		}
	}

	public void setParticipant(SessionParticipant participant) {
		SessionParticipant oldParticipant = this.participant.get();
		// The participant is marked even when it is the same one already shown, before the early
		// return below; a null participant marks nothing.
		if (participant != null) {
			participant.setUi(this); // mark participant that he belongs to this view
		}
		// The same reachable participant changes nothing; a different one first loses this view as
		// its image listener.
		if (oldParticipant != null) {
			if (participant == oldParticipant) {
				return; // nothing to update
			} else {
				oldParticipant.removeImageChangedListener(this);
			}
		}
		this.participant = new WeakReference<SessionParticipant>(participant);
		showDefault();
		// Subscribing needs both conditions; a disabled or detached view shows only the default
		// until start runs.
		if (attached && isEnabled()) {
			start();
		}
	}

	public WeakReference<SessionParticipant> getParticipant() {
		return participant;
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		if (!attached) {
			super.setEnabled(enabled);
			return;
		}

		if (attached) {
			if (participant.get() != null) {
				if (enabled) {
					start();
				} else {
					stop();
				}
			}
		}
		super.setEnabled(enabled);
	}

	/**
	 * Precondition: the parent must contain a FrameLayout with id local_video_stream. The camera
	 * view is first removed from any FrameLayout parent, since a view can have only one parent,
	 * then added so it fills the frame.
	 */
	public void setCameraFeed() {
		if (flag_2022_03_01_ISLGROOP_1216_android_groop_classroom_show_podium_video_only.enabled() && App.app.floatingClassroomCameraSurface != this) {
			return;
		}
		final FrameLayout localVideo = (FrameLayout) ((View) getParent()).findViewById(R.id.local_video_stream);
		localVideo.setVisibility(View.VISIBLE);
		if (App.app.getLocalCameraView().getParent() instanceof FrameLayout) {
			((FrameLayout) App.app.getLocalCameraView().getParent()).removeView(App.app.getLocalCameraView());
		}

		localVideo.addView(App.app.getLocalCameraView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void hideCameraFeed() {
		if (flag_2022_03_01_ISLGROOP_1216_android_groop_classroom_show_podium_video_only.enabled() && App.app.floatingClassroomCameraSurface != this) {
			return;
		}
		// Unlike setCameraFeed, the sibling frame may be absent here; if it is found it is made
		// invisible, so it keeps its space in the layout.
		if (App.app.getLocalCameraView().getParent() instanceof FrameLayout) {
			((FrameLayout) App.app.getLocalCameraView().getParent()).removeView(App.app.getLocalCameraView());
		}
		final FrameLayout localVideo = (FrameLayout) ((View) getParent()).findViewById(R.id.local_video_stream);
		if (localVideo != null) {
			localVideo.setVisibility(View.INVISIBLE);
		}
	}

	private void start() {
		SessionParticipant participant = this.participant.get();
		if (participant == null) {
			showDefault();
			return;
		}

		// Only an active participant is subscribed; an inactive one still gets its current image
		// drawn once below.
		if (participant.isActive()) {
			participant.addImageChangedListener(this, mWantVideo);
		}

		final Bitmap bitmap = participant.getImage(mWantVideo);
		if (bitmap != null) {
			setImageBitmap(bitmap);
		} else {
			showDefault();
		}

		// The camera view is moved in only for the local participant, and only while the local
		// feed is active.
		if (SessionManager.sm.isLocalFeedActive() && participant.isLocal()) {
			setCameraFeed();
		}
	}

	private void stop() {
		SessionParticipant participant = this.participant.get();
		if (participant == null) {
			showDefault();
			return;
		}

		// The feed is hidden only once the local feed is inactive; the last bitmap is drawn again
		// before the listener is removed, so it stays on screen.
		if (!SessionManager.sm.isLocalFeedActive() && participant.isLocal()) {
			hideCameraFeed();
		}
        final Bitmap bitmap = participant.getImage(mWantVideo);
        if (bitmap != null) {
            setImageBitmap(bitmap);
        } else {
            showDefault();
        }
		participant.removeImageChangedListener(this);
	}

	private void showDefault() {
		// With the flag on, a view without a participant shows nothing instead of the default
		// image.
		if (flag_2022_03_01_ISLGROOP_1216_android_groop_classroom_show_podium_video_only.enabled() && participant.get() == null) {
			setImageDrawable(null);
		} else {
			setImageResource(defaultBackground);
		}
	}

	@Override
	public void onValueChanged(Bitmap bitmap) {
		// A null bitmap falls back to the default image rather than leaving the last frame.
		if (bitmap != null) {
			setImageBitmap(bitmap);
		} else {
			showDefault();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Height follows width at 4:3, and if that overflows an AT_MOST height the box is sized
		// from the height instead. For example, width 800 gives height 600; with AT_MOST 450 it
		// becomes 600 by 450. With an EXACTLY or UNSPECIFIED height, the size stays 800 by 600
		// even above heightSize.
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int width = widthSize;
		int height = widthSize * 3 / 4;

		if (height > heightSize && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
			height = heightSize;
			width = heightSize * 4 / 3;
			setMeasuredDimension(width, height);
		} else {
			setMeasuredDimension(width, height);
		}
	}
}
