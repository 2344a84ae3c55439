/*
 * Shows a draggable overlay icon in its own window, owned by ActiveService. Tapping it locks the
 * screen when device admin is active; otherwise it opens or restarts the app's main screens.
 * Construction inflates the layout, reads size, opacity and saved position from shared
 * preferences, adds the view to the window manager, then applies visibility. Dragging moves the
 * window and saves each new position to the same preferences, which setupIcon reads on the next
 * creation. With position "fixed", the icon snaps to the left or right edge after a drag or a
 * configuration change, and isAlreadyFixedOnLeft remembers the side.
 */
package com.tallavik.smartlock;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.List;

import util.IconFactory;
import util.Prefs;

import com.squareup.picasso.Picasso;

public class FloatingIconView extends RelativeLayout {
    private ImageView iconView;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Finger position minus window origin at ACTION_DOWN, so the same point of the icon stays
     * under the finger while dragging.
     */
    private int touchOffsetX;
    private int touchOffsetY;
    /**
     * Holds "ACTION_DOWN" after a press and "ACTION_MOVE" once the window has moved; ACTION_UP
     * treats the gesture as a tap only if it still holds "ACTION_DOWN".
     */
    private String touchAction = "";
    /**
     * Counts move events in the current gesture. The window starts following the finger only after
     * more than 8 of them, so small jitter during a tap neither moves it nor turns the tap into a
     * drag.
     */
    private int moveCounter = 0;
    private int layoutRes;
    protected WindowManager.LayoutParams layoutParams;
    private DevicePolicyManager devicePolicyManager;
    private ComponentName adminComponent;
    /**
     * Same preferences file name as StartServiceReceiver, so both read and write one set of
     * settings.
     */
    private String prefsName = "com.tallavik.smartlock";

    /**
     * The context must be an ActiveService, because getService casts getContext back to it; the
     * overlay is fully set up before the constructor returns.
     */
    public FloatingIconView(ActiveService ctxt, int layoutRes) {
        super(ctxt);
        this.layoutRes = layoutRes;
        initOverlay();
    }

    public ActiveService getService() {
        return (ActiveService) getContext();
    }

    public int getLayoutGravity() {
        return Gravity.TOP | Gravity.LEFT;
    }

    @SuppressLint("ServiceCast")
    private void setupIcon() {
        // Size and x/y are stored as strings and parsed with Integer.parseInt, so a non-numeric
        // saved value throws NumberFormatException here.
        this.prefs = getContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        this.prefsEditor = prefs.edit();
        String xValue = prefs.getString("x", "");
        String yValue = prefs.getString("y", "");
        String sizeValue = prefs.getString("size", "");
        iconView = findViewById(R.id.image1);
        String visibilityType = prefs.getString("position", "");
        int iconAlpha = prefs.getInt("iconAlpha", 255);
        int intXSize = 72;
        int intYSize = 72;

        // An empty size falls back to 72 pixels square. Otherwise one value serves as both width
        // and height, e.g. "96" gives a 96x96 icon and window.
        if (TextUtils.isEmpty(sizeValue)) {
           intXSize = 72;
           intYSize = 72;
        } else {
            intXSize = Integer.parseInt(sizeValue);
            intYSize = Integer.parseInt(sizeValue);
        }

        // Picasso loads asynchronously, showing pic_9 until the IconFactory image arrives, resized
        // to the window size.
        Picasso.with(getContext().getApplicationContext()).load(IconFactory.getIcon(getContext()))
                .resize(intXSize, intYSize).placeholder(R.drawable.pic_9).into(iconView);

           // setImageAlpha exists from API 16; older versions use setAlpha with the same 0-255
           // value, where the default 255 is fully opaque.
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
             iconView.setImageAlpha(iconAlpha);
            else
             iconView.setAlpha(iconAlpha);

        // The window is exactly icon-sized. Not-focusable and not-touch-modal let key input and
        // touches outside it reach the apps underneath.
        layoutParams = new WindowManager.LayoutParams(intXSize, intYSize,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);

        layoutParams.gravity = getLayoutGravity();


        // The saved position applies only when both coordinates exist; otherwise the window starts
        // at the corner given by the TOP|LEFT gravity.
        if (!xValue.equalsIgnoreCase("") && !yValue.equalsIgnoreCase("")) {
            layoutParams.x = Integer.parseInt(xValue);
            layoutParams.y = Integer.parseInt(yValue);
        }


        // In fixed mode the start x is forced to an edge: a saved x below half the screen width
        // gives 0, anything else gives the full width. On a 1080-pixel-wide screen, x=400 becomes
        // 0 and x=700 becomes 1080. The chosen side is stored for onConfigurationChanged.
        if (visibilityType.equalsIgnoreCase("fixed")) {
            WindowManager windowManager = (WindowManager) getContext()
                    .getSystemService(Context.WINDOW_SERVICE);
            Display display = null;
            if (windowManager != null) {
                display = windowManager.getDefaultDisplay();
            }
            Point size = new Point();
            if (display != null)
                display.getSize(size);
            int width = size.x;
            int halfOfScreen = width / 2;
            if (!xValue.equalsIgnoreCase("")) {
                if (Integer.parseInt(xValue) < halfOfScreen) {
                    layoutParams.x = 0;
                    prefsEditor.putBoolean("isAlreadyFixedOnLeft", true)
                            .commit();
                } else {
                    layoutParams.x = width;
                    prefsEditor.putBoolean("isAlreadyFixedOnLeft", false)
                            .commit();
                }
            }
        }
        onSetupComplete();
    }

    /**
     * Empty hook called at the end of setupIcon, once layoutParams is built and before the view is
     * added to the window.
     */
    protected void onSetupComplete() {
    }

    private void inflateLayout() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        if(inflater != null){
            inflater.inflate(layoutRes, this);
        }
        // onInflated runs even when no inflater was available and nothing was inflated.
        onInflated();
    }

    protected void onInflated() {
    }

    public boolean shouldShow() {
        return true;
    }

    /**
     * setupIcon must run first because it builds the layoutParams that addView uses. The view is
     * added as GONE and becomes visible only through updateVisibility.
     */
    protected void addToWindow() {
        setupIcon();
        if (getContext().getSystemService(Context.WINDOW_SERVICE) != null){
            ((WindowManager) getContext().getSystemService(
                    Context.WINDOW_SERVICE)).addView(this, layoutParams);
        }
        super.setVisibility(GONE);
    }

    /**
     * Inflating first gives setupIcon the image1 view to load into. updateVisibility runs last, so
     * shouldShow decides over the GONE state that addToWindow leaves.
     */
    protected void initOverlay() {
        inflateLayout();
        addToWindow();
        updateVisibility();
    }

    protected void removeFromWindow() {
        if (getContext().getSystemService(Context.WINDOW_SERVICE) != null) {
            ((WindowManager) getContext().getSystemService(
                    Context.WINDOW_SERVICE)).removeView(this);
        }
        removeAllViews();
    }

    /**
     * The base shouldShow always returns true, so here the overlay always ends visible unless a
     * subclass overrides it.
     */
    public void updateVisibility() {

        if (!shouldShow()) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
            onVisibilityShown();
        }
    }

    protected void onVisibilityShown() {
    }

    protected int getLeftOnScreen() {
        int[] location = new int[2];

        // Screen coordinates rather than window-relative ones; index 0 is x and index 1 is y.
        getLocationOnScreen(location);

        return location[0];
    }

    protected int getTopOnScreen() {
        int[] location = new int[2];

        getLocationOnScreen(location);

        return location[1];
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean retVal = false;
        if (event != null) {
            // Raw screen coordinates are used because the window itself moves under the finger,
            // which would shift view-relative coordinates.
            int eventX = (int) event.getRawX();
            int eventY = (int) event.getRawY();
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // A press with no drag counts as a click: the icon plays its animation and the
                // click action runs 650 ms later, or at once when there is no iconView.
                if (this.touchAction.equalsIgnoreCase("ACTION_DOWN")) {
                    if (iconView != null) {
                        iconView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.animation));
                        iconView.postDelayed(new Runnable() {
                        @Override
                        public void run(){
                            onIconClicked();
                        }
                    }, 650);
                    } else {
                        onIconClicked();
                    }
                } else {
                    this.touchAction = "";
                }
                this.moveCounter = 0;
                // After every release in fixed mode, the icon snaps using the x saved during the
                // last drag step.
                String snap = this.prefs.getString("position", "");
                String xValue = this.prefs.getString("x", "");
                if (snap.equalsIgnoreCase("fixed")) {
                    snapToEdge(xValue);
                }
                retVal = true;
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
                // Example: window at x=100 and finger at 130 gives an offset of 30, so a later
                // finger position of 500 puts the window at 470.
                touchOffsetX = eventX - params.x;
                touchOffsetY = eventY - params.y;
                touchAction = "ACTION_DOWN";
                retVal = true;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // The counter starts at 0 each gesture, so the first nine move events are ignored
                // and the tenth starts the drag.
                if (this.moveCounter > 8) {
                    WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
                    params.x = eventX - touchOffsetX;
                    params.y = eventY - touchOffsetY;
                    ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(this, params);
                    invalidate();
                    this.touchAction = "ACTION_MOVE";
                    // Each drag step commits the new x and y at once, so the stored position
                    // matches the window even if the service stops mid-gesture.
                    SharedPreferences.Editor edit = getContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
                    edit.putString("x", "" + params.x);
                    edit.putString("y", "" + params.y);
                    edit.commit();
                }
                this.moveCounter++;
                retVal = true;
            } else {
                // Other actions, such as cancel, get the default handling.
                retVal = super.onTouchEvent(event);
            }
        }
        return retVal;
    }

    /**
     * With admin active, the screen is locked immediately and again 500 ms later. Without admin,
     * if Main, Settings or ShakeSettings is the top activity, a RESTART_ACTIVITY broadcast is
     * sent; otherwise Main is started in a new task, which is required when starting from a
     * non-activity context.
     */
    private void onIconClicked() {
        try {
            devicePolicyManager = (DevicePolicyManager) getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
            adminComponent = new ComponentName(getContext(), AdminReceiver.class);
            if (devicePolicyManager.isAdminActive(adminComponent)) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        devicePolicyManager.lockNow();
                    }
                }, 500);
                devicePolicyManager.lockNow();

            } else {
                String topActivity = getTopActivityClass(getContext());
                if (topActivity
                        .equalsIgnoreCase("com.tallavik.smartlock.Main")
                        || topActivity
                        .equalsIgnoreCase("com.tallavik.smartlock.Settings")
                        || topActivity
                        .equalsIgnoreCase("com.tallavik.smartlock.ShakeSettings")) {
                    Intent broadcastIntent = new Intent("RESTART_ACTIVITY");
                    getContext().sendBroadcast(broadcastIntent);

                } else {
                    Intent launchIntent = new Intent(getContext(), Main.class);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(launchIntent);

                }
            }

        } catch (Exception ex) {
               // Any failure, including a null service, is printed and passed to Prefs.showError.
               ex.printStackTrace();
               Prefs.showError(getContext(),ex.getMessage());
        }
    }

    /**
     * Applies the same half-screen rule as setupIcon to the live window. With an empty xValue the
     * position stays as is, but the layout is still reapplied.
     */
    private void snapToEdge(String xValue) {
        WindowManager.LayoutParams currentPosition = (WindowManager.LayoutParams) getLayoutParams();
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();
        int width;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
        } else {
            // noinspection deprecation
            width = display.getWidth(); // deprecated
        }
        int halfOfScreen = width / 2;
        if (!xValue.equalsIgnoreCase("")) {
            if (Integer.parseInt(xValue) < halfOfScreen) {
                currentPosition.x = 0;
                prefsEditor.putBoolean("isAlreadyFixedOnLeft", true).commit();
            } else {
                currentPosition.x = width;
                prefsEditor.putBoolean("isAlreadyFixedOnLeft", false).commit();
            }
        }
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(this, currentPosition);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String snap = this.prefs.getString("position", "");
        if (snap.equalsIgnoreCase("fixed")) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) getLayoutParams();
            WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            int width;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point size = new Point();
                display.getSize(size);
                width = size.x;
            } else {

                // noinspection deprecation
                width = display.getWidth(); // deprecated
            }

            if (this.prefs.getBoolean("isAlreadyFixedOnLeft", false)) {
                lp.x = 0;
            } else {
                lp.x = width;
            }

            ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(this, lp);
        }
    }

    /**
     * Returns the class name of the top activity in the most recent task, or an empty string when
     * none is reported, which sends onIconClicked down the launch-Main path.
     */
    public String getTopActivityClass(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager.getRunningTasks(1);
        // Since Android 5 the list holds only some tasks and may be empty: Main is then opened.
        if (runningTaskInfo.isEmpty()) {
            return "";
        }
        ComponentName componentInfo = runningTaskInfo.get(0).topActivity;
        return componentInfo.getClassName();
    }
}
