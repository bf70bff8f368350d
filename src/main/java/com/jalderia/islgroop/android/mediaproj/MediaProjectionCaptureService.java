/*
 * Streams the device screen into the session's desktop-sharing slide by running a foreground
 * service that turns a granted MediaProjection into RGBA frames. Clients bind through LocalBinder,
 * call start with the projection, and later call stop. start announces the scaled screen size to
 * the slide manager and then picks a capture path. On Android 14 and later, CaptureManager builds
 * one ImageReader-backed VirtualDisplay and reacts to projection callbacks on _handler. On older
 * releases, CaptureRunnable polls frames on its own thread and rebuilds the display whenever
 * rotation changes. Both paths pass each acquired image to desktopSharingBufferUpdated and end
 * sharing when it returns false, and clear() then drops foreground state and stops the service.
 */
package com.jalderia.islgroop.android.mediaproj;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.jalderia.android.common.Flag;
import com.jalderia.android.common.IslLog;
import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.meeting.MeetingActivity;
import com.jalderia.islgroop.android.session.SessionManager;
import com.jalderia.islgroop.android.slides.SlideManager;
import com.jalderia.islgroop.android.translations.Translations;
import com.jalderia.islgroop.android.util.ValueSignal;

import java.nio.ByteBuffer;

public class MediaProjectionCaptureService extends Service {

    private static final String TAG = "MediaProjectionCaptureService";
    private static final boolean SCREEN_CAPTURE_SCALING_ENABLED = true;

    /**
     * Set once by start under the service lock and reset by stop; it keeps a second start from
     * creating another capture and decides whether stop tears capture down or only runs clear.
     */
    private boolean _started = false;

    private IBinder _localBinder;
    private CaptureRunnable _captureRunnable;
    private Thread _runner;
    /**
     * Both capture paths create their VirtualDisplay from this projection, and stopping it ends
     * capture on either path.
     */
    private MediaProjection _mediaProjection;

    /**
     * When enabled, this flag changes the older-release stop path: stop resets _started at once
     * instead of joining the thread, a failed frame ends the polling loop instead of calling stop,
     * clear runs when the capture thread exits, and clear broadcasts SERVICE_STOPPING.
     */
    private Flag flag_2022_06_27_ISLGROOP_1280_fix_screen_sharing_stopping_but_icon_remaining_green = new Flag("2022-06-27 ISLGROOP-1280 fix screen sharing stopping but icon remaining green");

    /**
     * When enabled, start broadcasts SERVICE_STARTING once sharing has been announced to the slide
     * manager.
     */
    private Flag flag_2022_07_14_ISLGROOP_1306_replace_own_streaming_tile_with_text_android =
            new Flag("2022-07-14 ISLGROOP-1306 replace own streaming tile with text android");

    // Handler on which image reader and media projection callbacks are delivered
    private Handler _handler;

    /**
     * One binder per service instance, so every bind hands out the same LocalBinder and the same
     * service reference.
     */
    public MediaProjectionCaptureService() {
        _localBinder= new LocalBinder();
    }

    /**
     * Builds the ongoing sharing notification and promotes the service to foreground with it;
     * calling it again posts the same notification id, 110, again.
     */
    private void createNotificationChannel()
    {
        String channelName = Translations.t("Screen streaming", "Media projection");

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext())
                        .setSmallIcon(R.mipmap.app_icon)
                        .setContentTitle(Translations.t("Screen streaming", "Screen sharing is in progress"))
                        .setContentText(Translations.t("Screen streaming", "ISL Groop is sharing your screen"))
                        .setOngoing(true);

        // Tapping the notification brings the user back to the meeting screen.
        Intent TargetIntent = new Intent(this, MeetingActivity.class);

        // PendingIntent.FLAG_IMMUTABLE exists from API 23, so the immutable variant is requested
        // only on API 23 and later, and only when the flag is on.
        if (flag_2022_06_27_ISLGROOP_1280_fix_screen_sharing_stopping_but_icon_remaining_green.enabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, TargetIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        else
            notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, TargetIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationManager manager = null;

        // Notification channels exist from API 26, so the channel id and manager are set up only
        // there; manager stays null below that, which is why the later notify call carries the
        // same API guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String NOTIFICATION_CHANNEL_ID = "notification_projection_channel_id";

            notificationBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);

            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);

            manager.createNotificationChannel(channel);
        }

        Notification notification = notificationBuilder.build();
        notification.defaults = Notification.DEFAULT_SOUND;

        // From API 29 startForeground takes a service type, and declaring the media projection
        // type ties the foreground state to screen capture. The later notify uses the same id,
        // 110, so it updates this notification instead of adding one.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(110, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(110, notification);
        }

        if (Build.VERSION.SDK_INT>=26)
            manager.notify(110, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        IslLog.i(TAG, "onBind");
        return _localBinder; //returns the instance to allow usage in client's code
    }

    public static final String SERVICE_STOPPING = "SERVICE_STOPPING";
    public static final String SERVICE_STARTING = "SERVICE_STARTING";

    @Override
    public void onCreate() {
        super.onCreate();
        // A Handler built without a looper binds to the thread running onCreate, the main thread,
        // so CaptureManager's image and projection callbacks run there.
        _handler = new Handler();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        IslLog.d(TAG, "onStartCommand, intent=" + intent);

        // Below Android 14 the service goes foreground as soon as it is started; on 14 and later
        // that waits until convertToForegroundService is called.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
        {
            createNotificationChannel();
        }

        // The system does not recreate this service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Promotes the service to foreground on demand; on Android 14 and later this is the only path
     * that does it, because onStartCommand skips it there.
     */
    public void convertToForegroundService() {
        createNotificationChannel();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        IslLog.e(TAG, "onLowMemory!");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        IslLog.i(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        IslLog.d(TAG, "onTaskRemoved");
    }

    public void signalStopForeground()
    {
        // Service.STOP_FOREGROUND_REMOVE needs API 24, so on older releases the call is skipped
        // and foreground ends only when the service itself stops.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            stopForeground(Service.STOP_FOREGROUND_REMOVE);
    }

    /**
     * Only the first call has any effect: the _started check and the storing of the projection
     * happen together under the service lock, so two concurrent calls cannot both go on to create
     * capture.
     */
    public void start(MediaProjection mediaProjection) {
        synchronized (this) {

            if (_started) {
                IslLog.e(TAG, "Already started!");
                return;
            }

            _started = true;
            this._mediaProjection = mediaProjection;

        }

        WindowManager wm = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
        Display display = wm.getDefaultDisplay();

        // Uses the same halving rule as the capture code, so the size given to the slide manager
        // matches the frames the older path produces.
        Point size = getScaledDisplaySize(display);

        // Sharing is announced with the scaled size before any frame exists.
        SessionManager.sm.getSlideManager().startDesktopSharing(size.x, size.y);
        if (flag_2022_07_14_ISLGROOP_1306_replace_own_streaming_tile_with_text_android.enabled()){
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(SERVICE_STARTING);
            sendBroadcast(broadcastIntent);
        }

        // On Android 14 and later, capture is callback-driven on the main-thread handler instead
        // of a polling thread, and _captureRunnable stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
            IslLog.i(TAG, "Starting Media Projection CaptureManager");
            CaptureManager captureManager = new CaptureManager();
            captureManager.startMediaProjection();
        } else {
            // The runnable is kept in a field so stop can signal it; the thread runs until the
            // runnable's loop ends.
            _captureRunnable = new CaptureRunnable();

            _runner = new Thread(_captureRunnable);
            _runner.start();

            IslLog.i(TAG, "Capture thread started!");
        }
    }

    public boolean isStarted() {
        return _started;
    }

    /**
     * Tears capture down if it was started; the whole method holds the service lock, the same lock
     * start and clear use.
     */
    public void stop() {
        IslLog.i(TAG, "Stop requested");

        synchronized (this) {

        if (_started) {

            // Sets the loop's stop flag, wakes its wait, and stops the projection.
            if (_captureRunnable != null) {
                _captureRunnable.stop();
            }

            IslLog.i(TAG, "Stopping capture thread and processor thread...");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
                // MediaProjection.Callback#onStop() is invoked when this MediaProjection is stopped
                // and it is no longer valid for resources to be created from it, such as VirtualDisplay
                // and AudioRecord instances.
                IslLog.i(TAG, "Stopping Media Projection");
                // Stopping the projection triggers CaptureManager's onStop on _handler, which
                // releases the virtual display and image reader. clear then calls
                // stopDesktopSharing again and stops the service.
                if (_mediaProjection != null) _mediaProjection.stop();
                SessionManager.sm.getSlideManager().stopDesktopSharing();
                _started = false;
                // clear resources and stop the service
                clear();
            }
            else {
                if (flag_2022_06_27_ISLGROOP_1280_fix_screen_sharing_stopping_but_icon_remaining_green.enabled()) {
                    // With the flag on, stop does not wait: the capture thread sees _shouldStop,
                    // releases its display, and calls clear itself when run ends.
                    _started = false;
                } else {
                    try {
                        // With the flag off, stop waits up to 1500 ms for the capture thread to
                        // leave its loop before the slide manager is told to stop sharing.
                        _runner.join(1500);
                        IslLog.d(TAG, "Stopping desktop sharing server");
                        SessionManager.sm.getSlideManager().stopDesktopSharing();
                    } catch (InterruptedException e) {
                        IslLog.e(TAG, "Unable to wait for capture thread to finish!", e);

                        e.printStackTrace();
                    }
                }
            }

        }
            else {
                // With the flag on, a stop while not started still runs clear, so foreground
                // state, the service and the SERVICE_STOPPING broadcast are all handled.
                if (flag_2022_06_27_ISLGROOP_1280_fix_screen_sharing_stopping_but_icon_remaining_green.enabled()) {
                    clear();
                } else {
                    IslLog.w(TAG, "Service not started?!");
                }
            }
        }
    }

    /**
     * Ends sharing, leaves foreground and stops the service. A failure from the slide manager is
     * only logged, so stopSelf still runs. It is synchronized on the service, a lock that stop
     * already holds when it calls clear.
     */
    private synchronized void clear() {

        try {

            SlideManager sm = SessionManager.sm.getSlideManager();

            if (sm != null) {
                sm.stopDesktopSharing();
            }

        } catch (Exception ex) {
            IslLog.e(TAG, "Exception occurred while stopping media projection service!", ex);
        }

        signalStopForeground();
        stopSelf();

        if (flag_2022_06_27_ISLGROOP_1280_fix_screen_sharing_stopping_but_icon_remaining_green.enabled()) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(SERVICE_STOPPING);
            sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Halves both sides together until each fits 1200. Example: 2560x1440 fails at factor 1 (2560
     * > 1200), fails at factor 2 (1280 > 1200), and passes at factor 4, giving 640x360.
     */
    private Point getScaledDisplaySize(Display display) {
        Point size = new Point();

        display.getRealSize(size);

        int
                w = size.x,
                h = size.y;

        int
                targetWidth = 1200,
                targetHeight = 1200;

        int scaleFactor = 1;

        while (true) {

            // Integer division truncates, so odd sizes lose a pixel; for example, 1081 / 2 gives
            // 540.
            if ((h / scaleFactor) <= targetHeight && (w / scaleFactor) <= targetWidth)
                break;

            scaleFactor *= 2;
        }

        w /= scaleFactor;
        h /= scaleFactor;

        IslLog.v(TAG, "Desktop screen size scaled down to: " + w + "x" + h);

        return new Point(w, h);
    }

    /**
     * Returned from onBind so a bound client can call start, stop and convertToForegroundService
     * directly on the service.
     */
    public class LocalBinder extends Binder {

        public MediaProjectionCaptureService getService() {
            IslLog.i(TAG, "Returning service reference!");
            return MediaProjectionCaptureService.this;
        }
    }

    /**
     * Android 14 and later path: one ImageReader and VirtualDisplay sized from the maximum window
     * bounds, resized when the projection reports a content size change and released when the
     * projection stops. Its stop calls resolve to the service's stop.
     */
    public class CaptureManager{
        private ImageReader _imgReader;
        private int scale;
        private Rect size;
        private int dpi;
        private WindowManager wm;

        // virtual display that has to be released when the projection stops
        private VirtualDisplay _virtualDisplay;
        private ValueSignal.SignalListener slideRemovedListener;

        /**
         * wm is set on the first call, so a second call returns at once instead of registering
         * callbacks twice.
         */
        private void startMediaProjection(){

            if (wm != null) {
                // method is idempotent
                return;
            }

            wm = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));

            // Copies _imgReader into a local because resize and onStop replace or null the field;
            // a null reader means capture was already released.
            ImageReader.OnImageAvailableListener imageAvailableCb = (imageReader) -> {

                ImageReader reader = _imgReader;
                if (reader == null){
                    return;
                }

                // Try-with-resources closes each image, which returns its buffer to the reader;
                // the reader holds only two images at a time.
                try (Image image = reader.acquireLatestImage()) {

                    if (image == null) {
                        IslLog.i(TAG, "No image");
                        return;
                    }

                    int width = image.getWidth();
                    int height = image.getHeight();

                    Image.Plane[] planes = image.getPlanes();
                    // RGBA_8888 uses a single plane. The row stride can include padding beyond
                    // width times pixelStride, so both strides go to the slide manager.
                    ByteBuffer byteBuffer = planes[0].getBuffer();
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();

                    boolean result = SessionManager.sm.getSlideManager().desktopSharingBufferUpdated(byteBuffer, width, height, pixelStride, rowStride);

                    if (!result) {
                        IslLog.i(TAG, "desktopSharingBufferUpdated return false. Stopping MP");
                        // This is the service's stop, which stops the projection, ends sharing and
                        // stops the service.
                        stop();
                    }

                } catch (Exception e) {
                    IslLog.e(TAG, "Error processing captured image", e);
                }
            };

            // If the local desktop slide is removed elsewhere, sharing ends through the same stop
            // path.
            slideRemovedListener = () -> stop();

            SessionManager.sm.getSlideManager().localDesktopSlideRemoved.addListener(slideRemovedListener);

            MediaProjection.Callback cb = new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    // Runs once the projection has ended, including after stop; it detaches the
                    // slide listener and frees the display and reader so no frame callback fires
                    // afterwards.
                    super.onStop();
                    IslLog.i(TAG, "Releasing virtual display...");
                    // finally remove from the listener queue
                    // since the slide is removed.
                    SessionManager.sm.getSlideManager().localDesktopSlideRemoved.removeListener(slideRemovedListener);
                    // release resources
                    if (_virtualDisplay != null) {
                        _virtualDisplay.setSurface(null);
                        _virtualDisplay.release();
                        _virtualDisplay = null;
                    }
                    if (_imgReader != null) {
                        _imgReader.close();
                        _imgReader = null;
                    }

                }

                // Rebuilds the capture only when the scaled size actually changed. The display is
                // detached first, then the old reader is closed, then a new reader of the new size
                // is created, and finally the display is resized and pointed at the new reader's
                // surface.
                @Override
                public void onCapturedContentResize(int width, int height) {
                    super.onCapturedContentResize(width, height);
                    IslLog.i(TAG, "MediaProjection content resized to "+width +"x"+height);
                    if (!updateDisplayMetrics(width, height)) {
                        // size unchanged
                        return;
                    }
                    // Detach the surface from the VirtualDisplay
                    _virtualDisplay.setSurface(null);

                    // Close the current ImageReader
                    if(_imgReader != null) {
                        // Removing the listener before closing stops the old reader from
                        // delivering into imageAvailableCb once it is closed.
                        _imgReader.setOnImageAvailableListener(null, _handler);
                        _imgReader.close();
                    }

                    // Create a new ImageReader with the new screen size
                    _imgReader = ImageReader.newInstance(size.width(), size.height(), PixelFormat.RGBA_8888, 2);
                    _imgReader.setOnImageAvailableListener(imageAvailableCb, _handler);

                    // Resize the VirtualDisplay
                    _virtualDisplay.resize(size.width(), size.height(), dpi);

                    // Attach the new surface to the VirtualDisplay
                    _virtualDisplay.setSurface(_imgReader.getSurface());
                }

                @Override
                public void onCapturedContentVisibilityChanged(boolean isVisible) {
                    super.onCapturedContentVisibilityChanged(isVisible);
                }
            };

            // The initial size comes from the maximum window bounds; the first
            // updateDisplayMetrics call always reports a change because size starts null.
            Rect rect = wm.getMaximumWindowMetrics().getBounds();
            updateDisplayMetrics(rect.width(), rect.height());
            // Initialize the ImageReader with the captured width and height
            _imgReader = ImageReader.newInstance(size.width(), size.height(), PixelFormat.RGBA_8888, 2);
            // The reader is ready before the projection callback is registered and the display is
            // created. Android 14 requires a registered callback before createVirtualDisplay.
            _imgReader.setOnImageAvailableListener(imageAvailableCb, _handler);

            // register callback
            _mediaProjection.registerCallback(cb, _handler);

            // create the virtual display that renders into the image reader
            _virtualDisplay = _mediaProjection.createVirtualDisplay("AcmeCapture", size.width(), size.height(), dpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, _imgReader.getSurface(), null, _handler);
        }

        /**
         * Halves the longer side until it is at most 1200 and refreshes dpi from the default
         * display; it returns true only when the scaled size differs from the stored one. Example:
         * 2400x1080 gives 2400 > 1200, so scale becomes 2 and 1200 is not over 1200, giving
         * 1200x540. An input of 1200x800 keeps scale 1.
         */
        private boolean updateDisplayMetrics(int width, int height) {

            IslLog.v(TAG, "new width, height: " + width + "x" + height);

            Rect next = new Rect(0, 0, width, height);

            int scale = 1;
            int longerSide = Math.max(width, height);
            while (longerSide / scale > 1200) {
                scale *= 2;
            }
            if (scale > 1) {
                int scaledWidth = width / scale;
                int scaledHeight = height / scale;
                next = new Rect(0, 0, scaledWidth, scaledHeight);
            }

            this.scale = scale;

            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            this.dpi = metrics.densityDpi;

            if (!next.equals(size)) {
                this.size = next;
                return true;
            }

            return false;
        }
    }

    /**
     * Pre-Android 14 path: polls the image reader about every 16 ms on its own thread and
     * recreates the reader and display on each rotation change.
     */
    public class CaptureRunnable implements Runnable {
        private ImageReader _imgReader;

        private int _currentRotation = 0;
        private boolean _shouldStop = false;

        // virtual display that has to be released when capturing stops or rotation changes
        private VirtualDisplay _virtualDisplay = null;
        private final Object _monitor = new Object();

        /**
         * Sets the flag before notifying, so the woken loop sees it at once; stopping the
         * projection also ends the frames.
         */
        public void stop() {
            _shouldStop = true;

            synchronized (_monitor) {
                _monitor.notifyAll();
            }

            if (_mediaProjection != null) {
                _mediaProjection.stop();
            }
        }

        /**
         * Each outer pass sizes a new reader and display from the current display size. The inner
         * loop runs until stop or a rotation change, then releases both before the next pass.
         */
        @Override
        public void run() {

            IslLog.i(TAG, "Capture service running!");

            try {

                WindowManager wm = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
                Display display = wm.getDefaultDisplay();
                Point size;

                while (!_shouldStop) {
                    // Recomputed on every pass, so width and height swap after a rotation.
                    size = getScaledDisplaySize(display);

                    int w = size.x;
                    int h = size.y;

                    // Remembers the rotation this pass was built for. Example: _currentRotation
                    // starts at 0, so if the display is already rotated, the first inner iteration
                    // records the new value, the loop exits after one frame, and the next pass
                    // rebuilds with the rotated size.
                    int passRotation = _currentRotation;

                    synchronized (this) {
                        // This lock is the runnable's own, not the service's, and guards only the
                        // creation and release of the reader and display.
                        _imgReader = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2);
                        // create the virtual display that renders into the image reader
                        _virtualDisplay = _mediaProjection.createVirtualDisplay("AcmeCapture", w, h, 72,
                                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, _imgReader.getSurface(), null, null);
                    }

                    while (!_shouldStop && passRotation == _currentRotation) {

                        try {
                            _currentRotation = display.getRotation();

                            // A failed frame ends the loop only when the flag is on; with it off,
                            // sendImageToNative has already called the service's stop.
                            if (!sendImageToNative() && flag_2022_06_27_ISLGROOP_1280_fix_screen_sharing_stopping_but_icon_remaining_green.enabled())
                                _shouldStop = true;
                            else
                                synchronized (_monitor) {
                                    // The 16 ms wait gives roughly 60 polls per second, and stop's
                                    // notifyAll cuts it short.
                                    _monitor.wait(16);
                                }
                        } catch (InterruptedException interruptedException) {
                            // keep polling
                        }
                    }

                    IslLog.i(TAG, "Rotation changed or stop requested");

                    // release resources
                    synchronized (this) {
                        // Detaching the surface before release and closing the reader afterwards
                        // frees both before the next pass or exit.
                        _virtualDisplay.setSurface(null);
                        _virtualDisplay.release();
                        _virtualDisplay = null;

                        _imgReader.close();
                    }
                }

                IslLog.d(TAG, "Stopping rotation checker");

            } catch (Exception ex) {
                IslLog.e(TAG, "Error occurred while screen capturing. Stopping service. Error: " + ex.getMessage());

                // With the flag on, clear is skipped here because it runs after the catch on every
                // exit.
                if (!flag_2022_06_27_ISLGROOP_1280_fix_screen_sharing_stopping_but_icon_remaining_green.enabled())
                    clear();
            }

            if (flag_2022_06_27_ISLGROOP_1280_fix_screen_sharing_stopping_but_icon_remaining_green.enabled())
                clear();
        }

        /**
         * Send image data to native code for processing (encoding)
         * @return true if the image was sent to native code or no image was available
         */
        private boolean sendImageToNative() 
        {

            // Returns true when no new image is waiting, the slide manager's result when a frame
            // was sent, and false after any exception, which with the flag on also ends the
            // polling loop.
            try (Image image = _imgReader.acquireLatestImage()) {

                if (image == null) {
                    return true;
                }

                int width = image.getWidth();
                int height = image.getHeight();

                Image.Plane[] planes = image.getPlanes();
                ByteBuffer byteBuffer = planes[0].getBuffer();
                int pixelStride = planes[0].getPixelStride();
                int rowStride = planes[0].getRowStride();

                boolean result = SessionManager.sm.getSlideManager().desktopSharingBufferUpdated(byteBuffer, width, height, pixelStride, rowStride);

                if (!result) {
                    IslLog.i(TAG, "Sending captured desktop screen failed. Stopping service");

                    // With the flag off, a rejected frame stops the service directly from the
                    // capture thread.
                    if (!flag_2022_06_27_ISLGROOP_1280_fix_screen_sharing_stopping_but_icon_remaining_green.enabled())
                        MediaProjectionCaptureService.this.stop();
                }

                return result;
            } catch (UnsupportedOperationException ex) {
                IslLog.e(TAG, "Unsupported! Could it be that this device is trying to stream in RGB_565?", ex);
            } catch (Exception ex) {
                IslLog.e(TAG, "Error processing captured image", ex);
            }

            return false;
        }
    }
}
