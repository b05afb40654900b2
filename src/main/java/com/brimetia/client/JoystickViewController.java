/*
 * Shows a streamed video view, sends hardware key presses on as virtual key events, and draws an
 * on-screen gamepad whose touches become button and stick state on an OnLiveJoystick. makeActive
 * builds the screen and optional audio. toggleJoystick alternates between showJoystick, which
 * installs one touch listener on the joystick holder, and hideJoystick. The listener matches each
 * finger to one component through two index arrays, then passes down, move and up events to that
 * component's process method. Each process method scales the touch into the panel graphic's
 * 208-unit space and calls the joystick's set or reset methods. Moving a panel sets a flag so that
 * the next touch re-reads the hit rectangles.
 */
package com.brimetia.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brimetia.common.InputSink;
import com.brimetia.common.InputSurface;

/**
 * Panel constants below are in the coordinate space of a panel graphic 208 units wide. Touches are
 * scaled into that space before they are compared. UL and BR give the upper-left and bottom-right
 * corners, and the sub-panel tests treat both edges as inclusive.
 */
public class JoystickViewController implements Controller, InputSurface {
    /**
     * D-pad panel
     */
    public static final int DPAD_PANEL_UP_UL_X = 68;
    public static final int DPAD_PANEL_UP_UL_Y = 0;
    public static final int DPAD_PANEL_UP_BR_X = 139;
    public static final int DPAD_PANEL_UP_BR_Y = 65;
    public static final int DPAD_PANEL_DOWN_UL_X = 70;
    public static final int DPAD_PANEL_DOWN_UL_Y = 143;
    public static final int DPAD_PANEL_DOWN_BR_X = 141;
    public static final int DPAD_PANEL_DOWN_BR_Y = 208;
    public static final int DPAD_PANEL_LEFT_UL_X = 0;
    public static final int DPAD_PANEL_LEFT_UL_Y = 70;
    public static final int DPAD_PANEL_LEFT_BR_X = 66;
    public static final int DPAD_PANEL_LEFT_BR_Y = 138;
    public static final int DPAD_PANEL_RIGHT_UL_X = 142;
    public static final int DPAD_PANEL_RIGHT_UL_Y = 71;
    public static final int DPAD_PANEL_RIGHT_BR_X = 208;
    public static final int DPAD_PANEL_RIGHT_BR_Y = 139;
    /**
     * The per-panel tests return these codes. UNKNOWN (99) covers points in the gaps between
     * regions and any touch while the panel is hidden; the codes 2 to 5 are passed straight to
     * setDpadPanelState.
     */
    public static final int DPAD_PANEL_UNKNOWN = 99;
    public static final int DPAD_PANEL_UP = 2;
    public static final int DPAD_PANEL_DOWN = 3;
    public static final int DPAD_PANEL_LEFT = 4;
    public static final int DPAD_PANEL_RIGHT = 5;
    public static final int DPAD_PANEL_RECORD = 6;
    
    /**
     * ABXY panel
     */
    public static final int ABXY_PANEL_Y_UL_X = 70;
    public static final int ABXY_PANEL_Y_UL_Y = 0;
    public static final int ABXY_PANEL_Y_BR_X = 139;
    public static final int ABXY_PANEL_Y_BR_Y = 65;
    public static final int ABXY_PANEL_X_UL_X = 0;
    public static final int ABXY_PANEL_X_UL_Y = 70;
    public static final int ABXY_PANEL_X_BR_X = 66;
    public static final int ABXY_PANEL_X_BR_Y = 138;
    public static final int ABXY_PANEL_B_UL_X = 142;
    public static final int ABXY_PANEL_B_UL_Y = 71;
    public static final int ABXY_PANEL_B_BR_X = 208;
    public static final int ABXY_PANEL_B_BR_Y = 139;
    public static final int ABXY_PANEL_A_UL_X = 70;
    public static final int ABXY_PANEL_A_UL_Y = 143;
    public static final int ABXY_PANEL_A_BR_X = 141;
    public static final int ABXY_PANEL_A_BR_Y = 208;
    /**
     * The ABXY hit test uses only this centre point, splitting the panel along its two diagonals
     * into four triangles, one for each button.
     */
    public static final int ABXY_PANEL_CENTER_X = 104;
    public static final int ABXY_PANEL_CENTER_Y = 104;
    public static final int ABXY_PANEL_UNKNOWN = 99;
    public static final int ABXY_PANEL_A = 2;
    public static final int ABXY_PANEL_B = 3;
    public static final int ABXY_PANEL_X = 4;
    public static final int ABXY_PANEL_Y = 5;
    
    /**
     * Left stick panel
     */
    public static final int LEFT_STICK_PANEL_BUMPER_UL_X = 110;
    public static final int LEFT_STICK_PANEL_BUMPER_UL_Y = 0;
    public static final int LEFT_STICK_PANEL_BUMPER_BR_X = 208;
    public static final int LEFT_STICK_PANEL_BUMPER_BR_Y = 64;
    public static final int LEFT_STICK_PANEL_TRIGGER_UL_X = 0;
    public static final int LEFT_STICK_PANEL_TRIGGER_UL_Y = 0;
    public static final int LEFT_STICK_PANEL_TRIGGER_BR_X = 96;
    public static final int LEFT_STICK_PANEL_TRIGGER_BR_Y = 64;
    /**
     * The circle region spans the full width, below the 64-unit bumper/trigger row, so the panel
     * graphic is 272 units tall. The circle's centre and radius are what stickToThumb and the
     * inner-circle mapping measure against.
     */
    public static final int LEFT_STICK_PANEL_CIRCLE_UL_X = 0;
    public static final int LEFT_STICK_PANEL_CIRCLE_UL_Y = 64;
    public static final int LEFT_STICK_PANEL_CIRCLE_BR_X = 208;
    public static final int LEFT_STICK_PANEL_CIRCLE_BR_Y = 272;
    public static final int LEFT_STICK_PANEL_CIRCLE_CENTER_X = 104;
    public static final int LEFT_STICK_PANEL_CIRCLE_CENTER_Y = 168;
    public static final int LEFT_STICK_PANEL_CIRCLE_RADIUS = 80;
    public static final int LEFT_STICK_PANEL_UNKNOWN = 99;
    public static final int LEFT_STICK_PANEL_BUMPER = 2;
    public static final int LEFT_STICK_PANEL_TRIGGER = 3;
    public static final int LEFT_STICK_PANEL_CIRCLE = 4;
    
    /**
     * Right stick panel
     */
    public static final int RIGHT_STICK_PANEL_BUMPER_UL_X = 0;
    public static final int RIGHT_STICK_PANEL_BUMPER_UL_Y = 0;
    public static final int RIGHT_STICK_PANEL_BUMPER_BR_X = 96;
    public static final int RIGHT_STICK_PANEL_BUMPER_BR_Y = 64;
    public static final int RIGHT_STICK_PANEL_TRIGGER_UL_X = 110;
    public static final int RIGHT_STICK_PANEL_TRIGGER_UL_Y = 0;
    public static final int RIGHT_STICK_PANEL_TRIGGER_BR_X = 208;
    public static final int RIGHT_STICK_PANEL_TRIGGER_BR_Y = 64;
    public static final int RIGHT_STICK_PANEL_CIRCLE_UL_X = 0;
    public static final int RIGHT_STICK_PANEL_CIRCLE_UL_Y = 64;
    public static final int RIGHT_STICK_PANEL_CIRCLE_BR_X = 208;
    public static final int RIGHT_STICK_PANEL_CIRCLE_BR_Y = 272;
    public static final int RIGHT_STICK_PANEL_CIRCLE_CENTER_X = 104;
    public static final int RIGHT_STICK_PANEL_CIRCLE_CENTER_Y = 168;
    public static final int RIGHT_STICK_PANEL_CIRCLE_RADIUS = 80;
    public static final int RIGHT_STICK_PANEL_UNKNOWN = 99;
    public static final int RIGHT_STICK_PANEL_BUMPER = 2;
    public static final int RIGHT_STICK_PANEL_TRIGGER = 3;
    public static final int RIGHT_STICK_PANEL_CIRCLE = 4;
    
    /**
     * hitDetectComponent returns this when a touch misses every component. The listener tests for
     * it before it indexes mComponentToPointerId, whose 10 slots would otherwise be overrun.
     */
    public static final int UNKNOWN_PANEL = 10;
    
    /**
     * Other
     */
    public static final int INNER_CIRCLE_RADIUS = 24;
    public static final int MINIMUM_OPACITY = 75;
    /**
     * Applied with setAlpha whenever panels are shown or moved by a side switcher.
     */
    public static final int MAXIMUM_OPACITY = 100;
    
    /**
     * Controls
     */
    public static final int DPAD_PANEL = 1;
    public static final int ABXY_PANEL = 2;
    public static final int LEFT_STICK_PANEL = 3;
    public static final int RIGHT_STICK_PANEL = 4;
    public static final int LEFT_SIDE_SWITCHER = 5;
    public static final int RIGHT_SIDE_SWITCHER = 6;
    public static final int BACK_BUTTON = 7;
    public static final int RECORD_BUTTON = 8;
    public static final int START_BUTTON = 9;
    
    /**
     * Touch handling
     */
    public static final int MAX_TOUCH_POINTS = 10;
    
    /**
     * Logging
     */
    private static final String LOG_TAG = "JoystickViewController";

    /**
     * Receives all on-screen gamepad state. It is non-null only between showJoystick and
     * hideJoystick, and toggleJoystick uses its nullness as the shown/hidden flag. Every process
     * method dereferences it without a check.
     */
    private OnLiveJoystick mJoystick;

    /**
     * The device's own controls (the Xperia Play's gamepad); they reach the engine only while the
     * host reports the gamepad slid out.
     */
    private OnLiveJoystick mSink;
    /**
     * Set through setKeyboardHidden and reported unchanged by isReady.
     */
    private boolean mKeyboardHidden;

    /**
     * The touch point, in graphic units, that counts as the left stick's rest position. Each
     * circle press sets it, either to the touch point or to the circle centre.
     */
    private float mLeftZeroX = 0.0F;
    private float mLeftZeroY = 0.0F;
    /**
     * Like the left zero, this starts at 0 until the first circle touch sets it; with zero 0,
     * stickToThumb ranges are measured from the panel corner.
     */
    private float mRightZeroX;
    private float mRightZeroY;

    /**
     * Set on a press inside a stick's circle and cleared on that stick's release. Move events send
     * stick values only while it is set, so a finger that went down on a bumper or trigger sends
     * no stick motion.
     */
    private boolean mLeftStickCirclePressed;
    private boolean mRightStickCirclePressed;

    /**
     * Added to the magnitude of every stick value sent, so the smallest value reported is 6000 in
     * size. A touch exactly on the zero point sends x = -6000 and y = +6000, because both fall
     * into the else branches.
     */
    final int LEFT_DEAD_ZONE = 6000;
    final int RIGHT_DEAD_ZONE = 6000;

    final int START_CIRCLE_RADIUS = 20;

    /**
     * Maps Android key codes to virtual key codes for onKeyDown and onKeyUp.
     */
    private KeyTranslator mKeyTranslator;

    /**
     * Both factors equal 208 divided by the d-pad panel's on-screen size, and every panel uses
     * them. Every panel is therefore assumed to be drawn at the d-pad's scale. For example, a
     * d-pad drawn 416 px wide gives 0.5, so a touch 300 px into a panel becomes 150 graphic units.
     */
    private float mXScalingFactor;
    private float mYScalingFactor;

    /**
     * Pointer id to component code, with -1 meaning free. mComponentToPointerId holds the reverse
     * mapping. Both are set together on a down and cleared together on an up, so one finger owns a
     * component until it lifts. A second finger on an owned component is ignored.
     */
    private int[] mPointerIdToComponent;
    private int[] mComponentToPointerId;

    /**
     * Set in showJoystick and cleared in hideJoystick. While one is false, its panel's sub-hit
     * test returns unknown and its up handler leaves the panel image unchanged.
     */
    private boolean mDpadPanelShowing;
    private boolean mAbxyPanelShowing;
    private boolean mLeftStickPanelShowing;
    private boolean mRightStickPanelShowing;

    /**
     * Each panel's left and top edge in the holder's coordinates, read when the hit rectangles are
     * refreshed. They are subtracted from a touch before it is scaled.
     */
    private int mDpadPanelX;
    private int mDpadPanelY;
    private int mAbxyPanelX;
    private int mAbxyPanelY;
    private int mLeftStickPanelX;
    private int mLeftStickPanelY;
    private int mRightStickPanelX;
    private int mRightStickPanelY;

    /**
     * Filled in place by getHitRect in the parent's coordinates. hitDetectComponent tests them in
     * a fixed order, so that order decides which component wins where two overlap.
     */
    private Rect mDpadPanelHitRect;
    private Rect mAbxyPanelHitRect;
    private Rect mLeftStickPanelHitRect;
    private Rect mRightStickPanelHitRect;
    private Rect mLeftSideSwitcherHitRect;
    private Rect mRightSideSwitcherHitRect;
    private Rect mBackButtonHitRect;
    private Rect mRecordButtonHitRect;
    private Rect mStartButtonHitRect;

    private OnLiveAudio mAudio;

    /**
     * Toggled on each release of the matching side switcher. They choose which of the two layouts
     * the flip methods apply.
     */
    private boolean mLeftSideFlipped;
    private boolean mRightSideFlipped;

    /**
     * Set by showJoystick and by both flip methods, and cleared on the next touch after the
     * rectangles are re-read. Reading them at touch time lets the layout pass that setLayoutParams
     * requests run first.
     */
    private boolean mHitDetectionNeedsUpdating;

    /**
     * Both pointer maps start with every slot at -1, meaning no finger owns anything. The hit
     * rectangles are allocated once here and refilled later, so touch handling creates no new
     * rectangles.
     */
    public JoystickViewController() {

        mKeyTranslator = new KeyTranslator();

        mPointerIdToComponent = new int[MAX_TOUCH_POINTS]; // 10 touchpoints possible
        for (int ii = 0; ii < mPointerIdToComponent.length; ++ii) {
            mPointerIdToComponent[ii] = -1;
        }

        mComponentToPointerId = new int[MAX_TOUCH_POINTS];
        for (int ii = 0; ii < mComponentToPointerId.length; ++ii) {
            mComponentToPointerId[ii] = -1;
        }

        mDpadPanelHitRect = new Rect();
        mAbxyPanelHitRect = new Rect();
        mLeftStickPanelHitRect = new Rect();
        mRightStickPanelHitRect = new Rect();
        mLeftSideSwitcherHitRect = new Rect();
        mRightSideSwitcherHitRect = new Rect();
        mBackButtonHitRect = new Rect();
        mRecordButtonHitRect = new Rect();
        mStartButtonHitRect = new Rect();

    }

    @Override
    public void makeActive(OnLiveAppDelegate app) {

        // Both preferences default to true when unset. They are read only here, so a change takes
        // effect on the next makeActive.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        boolean useGPUAcceleration = prefs.getBoolean("gpuPreference", true);
        boolean useAudioStreaming = prefs.getBoolean("audioPreference", true);

        // The views below and those used by showJoystick are looked up in this layout, so it must
        // be set before any findViewById call.
        app.setContentView(R.layout.joystick_view);
        // This joystick is the one getSink returns. It is separate from mJoystick, which only the
        // on-screen panels write to.
        mSink = new OnLiveJoystick();

        RelativeLayout videoHolder = (RelativeLayout) app.findViewById(R.id.video_holder);
        // If the layout has no video holder, no video view is added and the rest of activation
        // still runs.
        if (videoHolder != null) {
            if (useGPUAcceleration) {
                videoHolder.addView(new OnLiveViewOpenGL(app));
            } else {
                videoHolder.addView(new OnLiveViewBitmap(app));
            }
        }

        // mAudio stays null when streaming is off, which is why deactivated checks it before
        // calling stop.
        if (useAudioStreaming) {
            mAudio = new OnLiveAudio();
            mAudio.start(48000);
        }
    }

    @Override
    public void deactivated() {
        if (mAudio != null) {
            mAudio.stop();
        }
    }

    @Override
    public boolean isReady() {
        // True only after setKeyboardHidden(true) has been called. Before that, mKeyboardHidden
        // keeps its default of false.
        return mKeyboardHidden;
    }

    @Override
    public InputSink getSink() {
        return mSink;
    }

    @Override
    public void setKeyboardHidden(boolean hidden) {
        mKeyboardHidden = hidden;
    }

    @Override
    public boolean dispatchMotion(MotionEvent event) {
        // Passes raw motion events to the library unchanged. On-screen gamepad touches go instead
        // through the listener on the joystick holder, which showJoystick installs.
        return OnLiveLib.onTouchEvent(event);
    }

    @Override
    public void showSpinner(OnLiveAppDelegate app) {
    }

    @Override
    public void showRqmWarning(OnLiveAppDelegate app) {

        Log.i(LOG_TAG, "showing rqm warning");

        // The warning image is shown and hidden by visibility only. A layout without rqm_warn
        // makes both calls do nothing beyond logging.
        ImageView rqmWarn = (ImageView) app.findViewById(R.id.rqm_warn);
        if (rqmWarn != null) {
            rqmWarn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideRqmWarning(OnLiveAppDelegate app) {

        Log.i(LOG_TAG, "hiding rqm warning");

        ImageView rqmWarn = (ImageView) app.findViewById(R.id.rqm_warn);
        if (rqmWarn != null) {
            // INVISIBLE keeps the warning's space in the layout, so hiding it does not move other
            // views.
            rqmWarn.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean showPreferences(OnLiveAppDelegate app) {
    	return false;
    }

    @Override
    public boolean toggleKeyboard(OnLiveAppDelegate app) {

        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED with a toggle opens the soft keyboard if it is closed and closes it if it is
        // open.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        return true;
    }

    @Override
    public boolean toggleJoystick(OnLiveAppDelegate app) {
        // The presence of mJoystick decides the direction, so a hide followed by a show builds a
        // fresh joystick and a new touch listener.
        if (mJoystick == null) {
            showJoystick(app);
        } else {
            hideJoystick(app);
        }
        return true;
    }

    @Override
    public boolean toggleOverlay(OnLiveAppDelegate app) {
        // Windows virtual keys: left Alt + O
        OnLiveLib.keyboardEvent(164, true);
        // Alt is pressed first and released last, so it is held for the whole press and release of
        // the letter key.
        OnLiveLib.keyboardEvent(79, true);
        OnLiveLib.keyboardEvent(79, false);
        OnLiveLib.keyboardEvent(164, false);
        return true;
    }

    public boolean recordBragClip(OnLiveAppDelegate app) {
        // Windows virtual keys: left Alt + B
        OnLiveLib.keyboardEvent(164, true);
        // The record button calls this when it is released, and so does a cancelled record touch.
        OnLiveLib.keyboardEvent(66, true);
        OnLiveLib.keyboardEvent(66, false);
        OnLiveLib.keyboardEvent(164, false);
        return true;
    }

    @Override
    public boolean onKeyDown(OnLiveAppDelegate app, int keyCode, KeyEvent event) {

        boolean handled = false;

        // startTracking is needed so that onKeyUp sees isTracking() for the matching release; Back
        // sends Escape only then. The press itself sends nothing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            event.startTracking();
            handled = true;
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {
            event.startTracking();
            handled = true;
        }
        else {
            // getVK returns -1 when there is no mapping. The key is returned unhandled in that
            // case. Otherwise the low bits selected by KeyMask give the key to press, and the
            // ShiftCode bit asks for shift.
            int extVk = mKeyTranslator.getVK(keyCode, true);
            if (extVk != -1) {
                // bit 0x100 requests a left shift (virtual key 160)
                if ((extVk & KeyTranslator.ShiftCode) != 0) {
                    // Shift goes down before the key, and onKeyUp releases it after the key, so
                    // the key is seen with shift held.
                    OnLiveLib.keyboardEvent(160, true);
                }

                OnLiveLib.keyboardEvent(extVk & KeyTranslator.KeyMask, true);
                handled = true;
            }
        }
        return handled;
    }

    @Override
    public boolean onKeyUp(OnLiveAppDelegate app, int keyCode, KeyEvent event) {
        boolean handled = false;
        // A Back release sends a full Escape press and release only when its down was tracked and
        // the event was not cancelled. Any other Back release falls through to the key translator.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {
            // virtual key 27 is Escape
            OnLiveLib.keyboardEvent(27, true);
            OnLiveLib.keyboardEvent(27, false);
            handled = true;
        } else {
            int extVk = mKeyTranslator.getVK(keyCode, false);
            if (extVk != -1) {
                // The release order mirrors onKeyDown: the key goes up first, then shift, if the
                // same flag is set on the release mapping.
                OnLiveLib.keyboardEvent(extVk & KeyTranslator.KeyMask, false);

                if ((extVk & KeyTranslator.ShiftCode) != 0) {
                    OnLiveLib.keyboardEvent(160, false);
                }
                handled = true;
            }
        }
        return handled;
    }

    @Override
    public boolean onKeyLongPress(OnLiveAppDelegate app, int keyCode, KeyEvent event) {
        // Only a long press on Menu does anything, and it toggles the soft keyboard. Other keys
        // return false.
        return (keyCode == KeyEvent.KEYCODE_MENU) ? toggleKeyboard(app) : false;
    }

    /*
     * Joystick methods
     */

    private void showJoystick(OnLiveAppDelegate app) {
        // The scaling factors are computed from the d-pad's current size, so this must run after
        // the layout has measured it; a width of zero would make the factor infinite. Example: a
        // 312 px d-pad gives 208 / 312 ≈ 0.667.
        final ImageView dpadPanel = (ImageView) app.findViewById(R.id.dpad_panel);
        mXScalingFactor = 208.0F / dpadPanel.getWidth(); // 208 is width of the
                                                         // original graphic
        mYScalingFactor = 208.0F / dpadPanel.getHeight();
        // Marking each panel as showing lets the sub-hit tests return real regions again and lets
        // the up handlers restore the normal images.
        mDpadPanelShowing = true;
        dpadPanel.setAlpha(MAXIMUM_OPACITY);

        final ImageView abxyPanel = (ImageView) app.findViewById(R.id.abxy_panel);
        mAbxyPanelShowing = true;
        abxyPanel.setAlpha(MAXIMUM_OPACITY);

        final ImageView leftStickPanel = (ImageView) app.findViewById(R.id.left_stick_panel);
        mLeftStickPanelShowing = true;
        leftStickPanel.setAlpha(MAXIMUM_OPACITY);

        final ImageView rightStickPanel = (ImageView) app.findViewById(R.id.right_stick_panel);
        mRightStickPanelShowing = true;
        rightStickPanel.setAlpha(MAXIMUM_OPACITY);

        final ImageView leftSideSwitcher = (ImageView) app.findViewById(R.id.left_side_switcher);
        leftSideSwitcher.setAlpha(MAXIMUM_OPACITY);

        final ImageView rightSideSwitcher = (ImageView) app.findViewById(R.id.right_side_switcher);
        rightSideSwitcher.setAlpha(MAXIMUM_OPACITY);

        // The back, record and start buttons get no alpha change; they are looked up only so the
        // listener can hit-test them and swap their images.
        final ImageView backButton = (ImageView) app.findViewById(R.id.back_button);

        final ImageView recordButton = (ImageView) app.findViewById(R.id.record_button);

        final ImageView startButton = (ImageView) app.findViewById(R.id.start_button);

        // The rectangles cannot be read reliably here. Setting this flag makes the first touch
        // read them after the layout has run.
        mHitDetectionNeedsUpdating = true;

        RelativeLayout joystickHolder = (RelativeLayout) app.findViewById(R.id.joystick_holder);
        if (joystickHolder != null) {
            // The listener captures the panel views and app found above. Every touch on the
            // gamepad goes through it for as long as it stays installed.
            joystickHolder.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent ev) {
                    // This stays true unless a new finger lands outside every component. Returning
                    // false on the first down lets that gesture go to views below, by Android's
                    // touch rules.
                    boolean handled = true;

                    int action = ev.getAction();

                    // Hit rectangles and panel origins are refreshed together. The origins must
                    // come from the same layout as the rectangles, or scaled touch positions would
                    // be measured from stale corners.
                    if (mHitDetectionNeedsUpdating) {
                        mHitDetectionNeedsUpdating = false;

                        dpadPanel.getHitRect(mDpadPanelHitRect);
                        abxyPanel.getHitRect(mAbxyPanelHitRect);
                        leftStickPanel.getHitRect(mLeftStickPanelHitRect);
                        rightStickPanel.getHitRect(mRightStickPanelHitRect);
                        leftSideSwitcher.getHitRect(mLeftSideSwitcherHitRect);
                        rightSideSwitcher.getHitRect(mRightSideSwitcherHitRect);
                        backButton.getHitRect(mBackButtonHitRect);
                        recordButton.getHitRect(mRecordButtonHitRect);
                        startButton.getHitRect(mStartButtonHitRect);

                        // getLeft and getTop are relative to each panel's parent. They agree with
                        // the touch coordinates only while the panels sit in the holder's own
                        // coordinate frame.
                        mDpadPanelX = dpadPanel.getLeft();
                        mDpadPanelY = dpadPanel.getTop();
                        mAbxyPanelX = abxyPanel.getLeft();
                        mAbxyPanelY = abxyPanel.getTop();
                        mLeftStickPanelX = leftStickPanel.getLeft();
                        mLeftStickPanelY = leftStickPanel.getTop();
                        mRightStickPanelX = rightStickPanel.getLeft();
                        mRightStickPanelY = rightStickPanel.getTop();
                    }

                    // Masking removes the pointer index bits, so the secondary-pointer down and up
                    // cases match whatever finger index caused them.
                    switch (action & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN: {
                            float x = ev.getX(0);
                            float y = ev.getY(0);

                            // On a first-finger down, index 0 is the only pointer.
                            final int component = hitDetectComponent(x, y);
                            if (component == UNKNOWN_PANEL) {
                                Log.e(LOG_TAG, "Alex: hit on unknown panel, passing through");
                                handled = false;
                            } else {
                                // The component is already owned by another finger, so this touch
                                // is dropped without a dispatch; handled stays true.
                                if (mComponentToPointerId[component] != -1) {
                                    break;
                                }

                                final int pointer = ev.getPointerId(0);
                                // Pointer ids of 10 or more have no slot in the maps, so those
                                // fingers are ignored completely.
                                if (pointer >= MAX_TOUCH_POINTS) {
                                    break;
                                }

                                // Both maps are filled before the dispatch, so the moves and the
                                // release of this pointer find this component.
                                mPointerIdToComponent[pointer] = component;
                                mComponentToPointerId[component] = pointer;

                                // Every component receives a down. Buttons and switchers only
                                // change images or set state here; the switchers flip and the
                                // record button acts on release.
                                switch (component) {
                                    case DPAD_PANEL: {
                                        processDpadPanelTouchEvent(app, dpadPanel, x, y, MotionEvent.ACTION_DOWN);
                                        break;
                                    }
                                    case ABXY_PANEL: {
                                        processAbxyPanelTouchEvent(app, abxyPanel, x, y, MotionEvent.ACTION_DOWN);
                                        break;
                                    }
                                    case LEFT_STICK_PANEL: {
                                        processLeftStickPanelTouchEvent(app, leftStickPanel, x, y, MotionEvent.ACTION_DOWN);
                                        break;
                                    }
                                    case RIGHT_STICK_PANEL: {
                                        processRightStickPanelTouchEvent(app, rightStickPanel, x, y, MotionEvent.ACTION_DOWN);
                                        break;
                                    }
                                    case LEFT_SIDE_SWITCHER: {
                                        processLeftSideSwitcherTouchEvent(app, leftSideSwitcher, dpadPanel, leftStickPanel, x, y, MotionEvent.ACTION_DOWN);
                                        break;
                                    }
                                    case RIGHT_SIDE_SWITCHER: {
                                        processRightSideSwitcherTouchEvent(app, rightSideSwitcher, abxyPanel, rightStickPanel, x, y, MotionEvent.ACTION_DOWN);
                                        break;
                                    }
                                    case BACK_BUTTON: {
                                        processBackButtonTouchEvent(app, backButton, x, y, MotionEvent.ACTION_DOWN);
                                        break;
                                    }
                                    case RECORD_BUTTON: {
                                        processRecordButtonTouchEvent(app, recordButton, x, y, MotionEvent.ACTION_DOWN);
                                        break;
                                    }
                                    case START_BUTTON: {
                                        processStartButtonTouchEvent(app, startButton, x, y, MotionEvent.ACTION_DOWN);
                                        break;
                                    }
                                }
                            }

                            break;
                        }

                        case MotionEvent.ACTION_OUTSIDE:
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP: {
                            // A cancelled gesture ends every finger at once, so each pointer is
                            // released; an up or outside event has just the one.
                            for (int i = 0; i < ev.getPointerCount(); i++) {
                                float x = ev.getX(i);
                                float y = ev.getY(i);

                                int pointer = ev.getPointerId(i);
                                if (pointer >= MAX_TOUCH_POINTS) {
                                    Log.e(LOG_TAG, "Alex: pointer id larger than max touch points");
                                    continue;
                                }

                                // -1 here means the finger landed on no component or was refused
                                // because its component was already owned, so it has no release to
                                // deliver.
                                final int component = mPointerIdToComponent[pointer];
                                if (component == -1) {
                                    Log.e(LOG_TAG, "Alex: ignoring up on unknown component");
                                    continue;
                                }

                                // The mapping is cleared before the dispatch, so the component is
                                // free again even if its handler throws.
                                mPointerIdToComponent[pointer] = -1;
                                mComponentToPointerId[component] = -1;

                                // On release the side switchers flip their panels and the record
                                // button sends its key combination. Every other component resets
                                // its state.
                                switch (component) {
                                    case DPAD_PANEL: {
                                        processDpadPanelTouchEvent(app, dpadPanel, x, y, MotionEvent.ACTION_UP);
                                        break;
                                    }
                                    case ABXY_PANEL: {
                                        processAbxyPanelTouchEvent(app, abxyPanel, x, y, MotionEvent.ACTION_UP);
                                        break;
                                    }
                                    case LEFT_STICK_PANEL: {
                                        processLeftStickPanelTouchEvent(app, leftStickPanel, x, y, MotionEvent.ACTION_UP);
                                        break;
                                    }
                                    case RIGHT_STICK_PANEL: {
                                        processRightStickPanelTouchEvent(app, rightStickPanel, x, y, MotionEvent.ACTION_UP);
                                        break;
                                    }
                                    case LEFT_SIDE_SWITCHER: {
                                        processLeftSideSwitcherTouchEvent(app, leftSideSwitcher, dpadPanel, leftStickPanel, x, y, MotionEvent.ACTION_UP);
                                        break;
                                    }
                                    case RIGHT_SIDE_SWITCHER: {
                                        processRightSideSwitcherTouchEvent(app, rightSideSwitcher, abxyPanel, rightStickPanel, x, y, MotionEvent.ACTION_UP);
                                        break;
                                    }
                                    case BACK_BUTTON: {
                                        processBackButtonTouchEvent(app, backButton, x, y, MotionEvent.ACTION_UP);
                                        break;
                                    }
                                    case RECORD_BUTTON: {
                                        processRecordButtonTouchEvent(app, recordButton, x, y, MotionEvent.ACTION_UP);
                                        break;
                                    }
                                    case START_BUTTON: {
                                        processStartButtonTouchEvent(app, startButton, x, y, MotionEvent.ACTION_UP);
                                        break;
                                    }
                                }
                            }

                            break;
                        }

                        case MotionEvent.ACTION_POINTER_DOWN: {
                            // Shifting the raw action yields the index of the pointer that
                            // changed; its id is looked up from the index below.
                            final int pIndex = (action >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
                            float x = ev.getX(pIndex);
                            float y = ev.getY(pIndex);

                            // A later finger is hit-tested and claimed the same way as the first
                            // one, using its own index.
                            final int component = hitDetectComponent(x, y);
                            if (component == UNKNOWN_PANEL) {
                                handled = false;
                            } else {
                                // If the finger's component is already owned, this finger gets no
                                // mapping, and its moves and release are ignored.
                                if (mComponentToPointerId[component] != -1) {
                                    break;
                                }

                                final int pointer = ev.getPointerId(pIndex);
                                if (pointer >= MAX_TOUCH_POINTS) {
                                    break;
                                }

                                mPointerIdToComponent[pointer] = component;
                                mComponentToPointerId[component] = pointer;

                                switch (component) {
                                    case DPAD_PANEL: {
                                        processDpadPanelTouchEvent(app, dpadPanel, x, y, MotionEvent.ACTION_DOWN);
                                        break;
                                    }
                                    case ABXY_PANEL: {
                                        processAbxyPanelTouchEvent(app, abxyPanel, x, y, MotionEvent.ACTION_DOWN);
                                        break;
                                    }
                                    case LEFT_STICK_PANEL: {
                                        processLeftStickPanelTouchEvent(app, leftStickPanel, x, y, MotionEvent.ACTION_DOWN);
                                        break;
                                    }
                                    case RIGHT_STICK_PANEL: {
                                        processRightStickPanelTouchEvent(app, rightStickPanel, x, y, MotionEvent.ACTION_DOWN);
                                        break;
                                    }
                                    case LEFT_SIDE_SWITCHER: {
                                        processLeftSideSwitcherTouchEvent(app, leftSideSwitcher, dpadPanel, leftStickPanel, x, y, MotionEvent.ACTION_DOWN);
                                        break;
                                    }
                                    case RIGHT_SIDE_SWITCHER: {
                                        processRightSideSwitcherTouchEvent(app, rightSideSwitcher, abxyPanel, rightStickPanel, x, y, MotionEvent.ACTION_DOWN);
                                        break;
                                    }
                                    case BACK_BUTTON: {
                                        processBackButtonTouchEvent(app, backButton, x, y, MotionEvent.ACTION_DOWN);
                                        break;
                                    }
                                    case RECORD_BUTTON: {
                                        processRecordButtonTouchEvent(app, recordButton, x, y, MotionEvent.ACTION_DOWN);
                                        break;
                                    }
                                    case START_BUTTON: {
                                        processStartButtonTouchEvent(app, startButton, x, y, MotionEvent.ACTION_DOWN);
                                        break;
                                    }
                                }
                            }

                            break;
                        }

                        // Only the lifted finger's mapping is released. The other fingers keep
                        // their components.
                        case MotionEvent.ACTION_POINTER_UP: {
                            final int pIndex = (action >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
                            float x = ev.getX(pIndex);
                            float y = ev.getY(pIndex);

                            int pointer = ev.getPointerId(pIndex);
                            if (pointer >= MAX_TOUCH_POINTS) {
                                break;
                            }

                            // A lifted finger that never claimed a component ends the case without
                            // a dispatch.
                            final int component = mPointerIdToComponent[pointer];
                            if (component == -1) {
                                break;
                            }

                            mPointerIdToComponent[pointer] = -1;
                            mComponentToPointerId[component] = -1;

                            switch (component) {
                                case DPAD_PANEL: {
                                    processDpadPanelTouchEvent(app, dpadPanel, x, y, MotionEvent.ACTION_UP);
                                    break;
                                }
                                case ABXY_PANEL: {
                                    processAbxyPanelTouchEvent(app, abxyPanel, x, y, MotionEvent.ACTION_UP);
                                    break;
                                }
                                case LEFT_STICK_PANEL: {
                                    processLeftStickPanelTouchEvent(app, leftStickPanel, x, y, MotionEvent.ACTION_UP);
                                    break;
                                }
                                case RIGHT_STICK_PANEL: {
                                    processRightStickPanelTouchEvent(app, rightStickPanel, x, y, MotionEvent.ACTION_UP);
                                    break;
                                }
                                case LEFT_SIDE_SWITCHER: {
                                    processLeftSideSwitcherTouchEvent(app, leftSideSwitcher, dpadPanel, leftStickPanel, x, y, MotionEvent.ACTION_UP);
                                    break;
                                }
                                case RIGHT_SIDE_SWITCHER: {
                                    processRightSideSwitcherTouchEvent(app, rightSideSwitcher, abxyPanel, rightStickPanel, x, y, MotionEvent.ACTION_UP);
                                    break;
                                }
                                case BACK_BUTTON: {
                                    processBackButtonTouchEvent(app, backButton, x, y, MotionEvent.ACTION_UP);
                                    break;
                                }
                                case RECORD_BUTTON: {
                                    processRecordButtonTouchEvent(app, recordButton, x, y, MotionEvent.ACTION_UP);
                                    break;
                                }
                                case START_BUTTON: {
                                    processStartButtonTouchEvent(app, startButton, x, y, MotionEvent.ACTION_UP);
                                    break;
                                }
                            }

                            break;
                        }

                        // Every move event reports all pointers, so each finger's position is sent
                        // to the component it owns. Only the four panels take moves. The d-pad and
                        // ABXY panels ignore them, so sliding a finger does not change the pressed
                        // direction or button.
                        case MotionEvent.ACTION_MOVE: {

                            final int pCount = ev.getPointerCount();
                            for (int pIndex = 0; pIndex < pCount; ++pIndex) {

                                float x = ev.getX(pIndex);
                                float y = ev.getY(pIndex);

                                final int pointer = ev.getPointerId(pIndex);
                                if (pointer >= MAX_TOUCH_POINTS) {
                                    continue;
                                }

                                final int component = mPointerIdToComponent[pointer];

                                if (component != -1) {
                                    switch (component) {
                                        case DPAD_PANEL: {
                                            processDpadPanelTouchEvent(app, dpadPanel, x, y, MotionEvent.ACTION_MOVE);
                                            break;
                                        }
                                        case ABXY_PANEL: {
                                            processAbxyPanelTouchEvent(app, abxyPanel, x, y, MotionEvent.ACTION_MOVE);
                                            break;
                                        }
                                        case LEFT_STICK_PANEL: {
                                            processLeftStickPanelTouchEvent(app, leftStickPanel, x, y, MotionEvent.ACTION_MOVE);
                                            break;
                                        }
                                        case RIGHT_STICK_PANEL: {
                                            processRightStickPanelTouchEvent(app, rightStickPanel, x, y, MotionEvent.ACTION_MOVE);
                                            break;
                                        }
                                    }
                                }
                            }

                            break;
                        }

                        default: {
                            // Event types not handled above are logged and still return true, so
                            // the holder keeps the gesture.
                            Log.e(LOG_TAG, "Alex: ignoring event with type " + (action & MotionEvent.ACTION_MASK));
                            break;
                        }
                    }

                    return handled;
                }
            });

            // The holder becomes visible only after the listener is attached, and only if the
            // layout provides the holder.
            joystickHolder.setVisibility(View.VISIBLE);
        }

        Log.e(LOG_TAG, "Alex: starting joystick thread");

        // The joystick is created after the listener is installed. Both run on the same thread, so
        // no touch can reach a process method before this assignment.
        mJoystick = new OnLiveJoystick();
    }

    /**
     * The first rectangle containing the point wins, in the order tested. Coordinates are
     * truncated to int, and Rect.contains excludes the right and bottom edges.
     */
    private int hitDetectComponent(float x, float y) {
        if (mDpadPanelHitRect.contains((int) x, (int) y))
            return DPAD_PANEL;
        if (mAbxyPanelHitRect.contains((int) x, (int) y))
            return ABXY_PANEL;
        if (mLeftStickPanelHitRect.contains((int) x, (int) y))
            return LEFT_STICK_PANEL;
        if (mRightStickPanelHitRect.contains((int) x, (int) y))
            return RIGHT_STICK_PANEL;
        if (mLeftSideSwitcherHitRect.contains((int) x, (int) y))
            return LEFT_SIDE_SWITCHER;
        if (mRightSideSwitcherHitRect.contains((int) x, (int) y))
            return RIGHT_SIDE_SWITCHER;
        if (mBackButtonHitRect.contains((int) x, (int) y))
            return BACK_BUTTON;
        if (mRecordButtonHitRect.contains((int) x, (int) y))
            return RECORD_BUTTON;
        if (mStartButtonHitRect.contains((int) x, (int) y))
            return START_BUTTON;
        else
            return UNKNOWN_PANEL;
    }

    /**
     * Dpad panel methods
     */

    private void processDpadPanelTouchEvent(OnLiveAppDelegate app, ImageView dpadPanel, float x, float y, int action) {
        // Example: panel left edge 40 and scale 0.5 give (176 - 40) × 0.5 = 68 for a touch at x =
        // 176, the left edge of the Up region.
        x = (x - mDpadPanelX) * mXScalingFactor; // 208 is width of original
                                                 // graphic
        y = (y - mDpadPanelY) * mYScalingFactor;
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_DOWN:
                // A down in a gap between the arms, such as the centre (104, 104), matches no
                // direction. It then sends no state and leaves the image as it is, but the finger
                // still owns the d-pad until it lifts.
                switch (hitDetectDpadPanelComponent(x, y)) {
                    case DPAD_PANEL_UP: {
                        mJoystick.setDpadPanelState(DPAD_PANEL_UP);
                        dpadPanel.setImageResource(R.drawable.hud_dpad_up_press);
                        break;
                    }
                    case DPAD_PANEL_DOWN: {
                        mJoystick.setDpadPanelState(DPAD_PANEL_DOWN);
                        dpadPanel.setImageResource(R.drawable.hud_dpad_down_press);
                        break;
                    }
                    case DPAD_PANEL_LEFT: {
                        mJoystick.setDpadPanelState(DPAD_PANEL_LEFT);
                        dpadPanel.setImageResource(R.drawable.hud_dpad_left_press);
                        break;
                    }
                    case DPAD_PANEL_RIGHT: {
                        mJoystick.setDpadPanelState(DPAD_PANEL_RIGHT);
                        dpadPanel.setImageResource(R.drawable.hud_dpad_right_press);
                        break;
                    }
                }

                break;
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // The state is reset on every release. The normal image is restored only while the
                // panel is showing, so a hidden panel keeps its image.
                mJoystick.resetDpadPanelState();
                if (mDpadPanelShowing) {
                    dpadPanel.setImageResource(R.drawable.hud_dpad_normal);
                }
                break;
        }
    }

    /**
     * A hidden panel reports unknown.
     */
    private int hitDetectDpadPanelComponent(float x, float y) {
        // The four rectangles do not overlap, so their test order never matters. A point in any
        // region still reports unknown while the d-pad is hidden.
        if (x >= DPAD_PANEL_UP_UL_X && x <= DPAD_PANEL_UP_BR_X && y >= DPAD_PANEL_UP_UL_Y
                && y <= DPAD_PANEL_UP_BR_Y) {
            return mDpadPanelShowing ? DPAD_PANEL_UP : DPAD_PANEL_UNKNOWN;
        } else if (x >= DPAD_PANEL_DOWN_UL_X && x <= DPAD_PANEL_DOWN_BR_X && y >= DPAD_PANEL_DOWN_UL_Y
                && y <= DPAD_PANEL_DOWN_BR_Y) {
            return mDpadPanelShowing ? DPAD_PANEL_DOWN : DPAD_PANEL_UNKNOWN;
        } else if (x >= DPAD_PANEL_LEFT_UL_X && x <= DPAD_PANEL_LEFT_BR_X && y >= DPAD_PANEL_LEFT_UL_Y
                && y <= DPAD_PANEL_LEFT_BR_Y) {
            return mDpadPanelShowing ? DPAD_PANEL_LEFT : DPAD_PANEL_UNKNOWN;
        } else if (x >= DPAD_PANEL_RIGHT_UL_X && x <= DPAD_PANEL_RIGHT_BR_X && y >= DPAD_PANEL_RIGHT_UL_Y
                && y <= DPAD_PANEL_RIGHT_BR_Y) {
            return mDpadPanelShowing ? DPAD_PANEL_RIGHT : DPAD_PANEL_UNKNOWN;
        } else {
            return DPAD_PANEL_UNKNOWN;
        }
    }

    /**
     * ABXY panel methods
     */

    private void processAbxyPanelTouchEvent(OnLiveAppDelegate app, ImageView abxyPanel, float x, float y, int action) {
        x = (x - mAbxyPanelX) * mXScalingFactor; // 208 is width of original
                                                 // graphic
        y = (y - mAbxyPanelY) * mYScalingFactor;
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_DOWN:
                switch (hitDetectAbxyPanelComponent(x, y)) {
                    case ABXY_PANEL_A: {
                        mJoystick.setAbxyPanelState(ABXY_PANEL_A);
                        abxyPanel.setImageResource(R.drawable.hud_abxypad_a_press);
                        break;
                    }
                    case ABXY_PANEL_B: {
                        mJoystick.setAbxyPanelState(ABXY_PANEL_B);
                        abxyPanel.setImageResource(R.drawable.hud_abxypad_b_press);
                        break;
                    }
                    case ABXY_PANEL_X: {
                        mJoystick.setAbxyPanelState(ABXY_PANEL_X);
                        abxyPanel.setImageResource(R.drawable.hud_abxypad_x_press);
                        break;
                    }
                    case ABXY_PANEL_Y: {
                        mJoystick.setAbxyPanelState(ABXY_PANEL_Y);
                        abxyPanel.setImageResource(R.drawable.hud_abxypad_y_press);
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mJoystick.resetAbxyPanelState();
                if (mAbxyPanelShowing) {
                    abxyPanel.setImageResource(R.drawable.hud_abxypad_normal);
                }
                break;
        }
    }

    private int hitDetectAbxyPanelComponent(float x, float y) {
        // Shifting to the centre makes the diagonals the lines x = y and x = -y. Example: the
        // graphic point (150, 104) becomes (46, 0), which gives B; (104, 20) becomes (0, -84),
        // which gives Y. Every point maps to one of the four buttons, ties on a diagonal included.
        x -= ABXY_PANEL_CENTER_X;
        y -= ABXY_PANEL_CENTER_Y;

        if (x >= y) {
            // upper right half
            if (x >= -y)
                // B
                return ABXY_PANEL_B;
            else
                // Y
                return ABXY_PANEL_Y;
        } else {
            // lower left half
            if (x >= -y)
                // A
                return ABXY_PANEL_A;
            else
                // X
                return ABXY_PANEL_X;
        }
    }

    /**
     * Left stick methods
     */

    private void processLeftStickPanelTouchEvent(OnLiveAppDelegate app, ImageView leftStickPanel, float x, float y, int action) {
        // The same translation and scaling as the d-pad, measured from this panel's own origin.
        x = (x - mLeftStickPanelX) * mXScalingFactor; // 208 is width of original
                                                      // graphic
        y = (y - mLeftStickPanelY) * mYScalingFactor;
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE: {
                if (mLeftStickCirclePressed) {
                    // stickToThumb returns -1 to 1 relative to the zero point. Squaring keeps
                    // small movements small and drops the sign. The comparisons below restore the
                    // sign. Example: with the zero point at the centre (104, 168), x = 144 gives
                    // 0.5, then 0.25 × 26767 = 6691, plus 6000 = 12691. The largest value is 26767
                    // + 6000 = 32767.
                    float xnormal = (stickToThumb(x, mLeftZeroX, LEFT_STICK_PANEL_CIRCLE_CENTER_X, LEFT_STICK_PANEL_CIRCLE_RADIUS));
                    float ynormal = (stickToThumb(y, mLeftZeroY, LEFT_STICK_PANEL_CIRCLE_CENTER_Y, LEFT_STICK_PANEL_CIRCLE_RADIUS));

                    int xVirtKey = (int) (xnormal * xnormal * 26767);
                    int yVirtKey = (int) (ynormal * ynormal * 26767);
                    if (x > mLeftZeroX) {
                        xVirtKey += LEFT_DEAD_ZONE;
                    } else {
                        xVirtKey = -xVirtKey - LEFT_DEAD_ZONE;
                    }
                    // Screen y grows downward, so a touch below the zero point gives a negative y
                    // value and one above it a positive value. Example: y = 128 with the zero
                    // point at 168 gives +12691.
                    if (y > mLeftZeroY) {
                        yVirtKey = -yVirtKey - LEFT_DEAD_ZONE;
                    } else {
                        yVirtKey = yVirtKey + LEFT_DEAD_ZONE;
                    }

                    mJoystick.setLeftStickPanelState(LEFT_STICK_PANEL_CIRCLE, xVirtKey, yVirtKey);
                }
                break;
            }
            case MotionEvent.ACTION_DOWN:
                switch (hitDetectLeftStickPanelComponent(x, y)) {
                    case LEFT_STICK_PANEL_BUMPER: {
                        mJoystick.setLeftStickPanelState(LEFT_STICK_PANEL_BUMPER, 0, 0);
                        leftStickPanel.setImageResource(R.drawable.hud_bl_bumper_press);
                        break;
                    }
                    case LEFT_STICK_PANEL_TRIGGER: {
                        mJoystick.setLeftStickPanelState(LEFT_STICK_PANEL_TRIGGER, 0, 0);
                        leftStickPanel.setImageResource(R.drawable.hud_bl_trigger_press);
                        break;
                    }
                    case LEFT_STICK_PANEL_CIRCLE: {
                        // Set before the offset is measured, so moves after this down drive the
                        // stick whatever the branch below decides.
                        mLeftStickCirclePressed = true;
                        // a touch close to the zero point makes it the new zero point
                        float xnormal = (stickToThumb(x, mLeftZeroX, LEFT_STICK_PANEL_CIRCLE_CENTER_X, LEFT_STICK_PANEL_CIRCLE_RADIUS));
                        float ynormal = (stickToThumb(y, mLeftZeroY, LEFT_STICK_PANEL_CIRCLE_CENTER_Y, LEFT_STICK_PANEL_CIRCLE_RADIUS));

                        if (xnormal > 0.25f || xnormal < -0.25f || ynormal > 0.25f || ynormal < -0.25f) {
                            int xVirtKey = (int) (xnormal * xnormal * 26767);
                            int yVirtKey = (int) (ynormal * ynormal * 26767);
                            if (x > mLeftZeroX) {
                                xVirtKey += LEFT_DEAD_ZONE;
                            } else {
                                xVirtKey = -xVirtKey - LEFT_DEAD_ZONE;
                            }
                            if (y > mLeftZeroY) {
                                yVirtKey = -yVirtKey - LEFT_DEAD_ZONE;
                            } else {
                                yVirtKey = yVirtKey + LEFT_DEAD_ZONE;
                            }

                            mJoystick.setLeftStickPanelState(LEFT_STICK_PANEL_CIRCLE, xVirtKey,
                                    yVirtKey);
                            mLeftZeroX = LEFT_STICK_PANEL_CIRCLE_CENTER_X;
                            mLeftZeroY = LEFT_STICK_PANEL_CIRCLE_CENTER_Y;
                        } else {
                            mLeftZeroX = x;
                            mLeftZeroY = y;
                        }

                        // The pressed image is shown for the circle whichever branch ran.
                        leftStickPanel.setImageResource(R.drawable.hud_bl_stick_press);
                        break;
                    }
                    default: {
                        // This case is reached while the panel is hidden or in the gap between the
                        // trigger (x up to 96) and the bumper (x from 110) in the top row. For
                        // example, (100, 30) lands here.
                        Log.e(LOG_TAG, "Alex: got hit detect on unknown");
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // One release handler covers the bumper, trigger and circle. It clears the circle
                // flag and resets the whole left stick state, whichever part was pressed.
                if (mLeftStickCirclePressed) {
                    mLeftStickCirclePressed = false;
                }
                mJoystick.resetLeftStickPanelState();
                if (mLeftStickPanelShowing) {
                    leftStickPanel.setImageResource(R.drawable.hud_bl_normal);
                }
                break;
        }
    }

    private int hitDetectLeftStickPanelComponent(float x, float y) {
        // The top row is tested before the circle, so a point exactly at y = 64 counts as bumper
        // or trigger, not circle.
        if (x >= LEFT_STICK_PANEL_BUMPER_UL_X && x <= LEFT_STICK_PANEL_BUMPER_BR_X && y >= LEFT_STICK_PANEL_BUMPER_UL_Y && y <= LEFT_STICK_PANEL_BUMPER_BR_Y)
            return mLeftStickPanelShowing ? LEFT_STICK_PANEL_BUMPER : LEFT_STICK_PANEL_UNKNOWN;
        else if (x >= LEFT_STICK_PANEL_TRIGGER_UL_X && x <= LEFT_STICK_PANEL_TRIGGER_BR_X
                && y >= LEFT_STICK_PANEL_TRIGGER_UL_Y && y <= LEFT_STICK_PANEL_TRIGGER_BR_Y)
            return mLeftStickPanelShowing ? LEFT_STICK_PANEL_TRIGGER : LEFT_STICK_PANEL_UNKNOWN;
        else if (x >= LEFT_STICK_PANEL_CIRCLE_UL_X && x <= LEFT_STICK_PANEL_CIRCLE_BR_X
                && y >= LEFT_STICK_PANEL_CIRCLE_UL_Y && y <= LEFT_STICK_PANEL_CIRCLE_BR_Y)
            return mLeftStickPanelShowing ? LEFT_STICK_PANEL_CIRCLE : LEFT_STICK_PANEL_UNKNOWN;
        else
            return LEFT_STICK_PANEL_UNKNOWN;
    }

    /**
     * range is the distance from the zero point to the circle's edge on the side of the centre
     * where v lies, so the full range maps to ±1. Example: zero point 110, centre 104, radius 80:
     * for v ≥ 104 the range is 80 - 6 = 74, reaching 184; for v < 104 it is 6 + 80 = 86, reaching
     * 24. Points past the edge are clamped to ±1.
     */
    private float stickToThumb(float v, float zero, float stickCenter, float stickRadius) {

        float range = (v < stickCenter) ? (zero - stickCenter + stickRadius) : (stickRadius - (zero - stickCenter));

        v = v - zero;

        if (v < -range)
            v = -range;
        else if (v > range)
            v = range;

        v = v / range;

        return v;
    }

    /**
     * Turns a stick value back into the inner circle's top-left corner in graphic units, then
     * divides by the scale and adds the panel origin to get screen margins. Example: xVal 32767
     * gives 104 + 80 - 24 = 160; at scale 0.5 that is a margin of panel left plus 320.
     */
    private void moveLeftInnerCircle(ImageView innerCircle, int xVal, int yVal) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) innerCircle.getLayoutParams();
        int leftMargin = thumbXToLeftInnerCircleX(xVal);
        int topMargin = thumbYToLeftInnerCircleY(yVal);

        lp.leftMargin = mLeftStickPanelX + (int) (leftMargin / mXScalingFactor);
        lp.topMargin = mLeftStickPanelY + (int) (topMargin / mYScalingFactor);
    }

    private int thumbXToLeftInnerCircleX(int xVal) {
        // Dividing by 32767, the largest value the move handlers send, maps a full push to the
        // circle's edge.
        float xvirtkey = (float) xVal / 32767; // from -1.0 to 1.0

        return ((int) (LEFT_STICK_PANEL_CIRCLE_CENTER_X + (xvirtkey * LEFT_STICK_PANEL_CIRCLE_RADIUS))
                - INNER_CIRCLE_RADIUS);
    }

    private int thumbYToLeftInnerCircleY(int yVal) {
        float yvirtkey = (float) yVal / 32767; // from -1.0 to 1.0

        // The sign is flipped because positive stick y means up, while screen y grows downward.
        return ((int) (LEFT_STICK_PANEL_CIRCLE_CENTER_Y + (-1 * yvirtkey * LEFT_STICK_PANEL_CIRCLE_RADIUS)) - INNER_CIRCLE_RADIUS);
    }

    /**
     * Right stick methods
     */

    private void processRightStickPanelTouchEvent(OnLiveAppDelegate app, ImageView rightStickPanel, float x, float y, int action) {
        // The right stick mirrors the left stick. It has its own origin, zero point, pressed flag
        // and dead zone, and uses the same value curve.
        x = (x - mRightStickPanelX) * mXScalingFactor; // 208 is width of
                                                       // original graphic
        y = (y - mRightStickPanelY) * mYScalingFactor;
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE: {
                if (mRightStickCirclePressed) {
                    float xnormal = (stickToThumb(x, mRightZeroX, RIGHT_STICK_PANEL_CIRCLE_CENTER_X, RIGHT_STICK_PANEL_CIRCLE_RADIUS));
                    float ynormal = (stickToThumb(y, mRightZeroY, RIGHT_STICK_PANEL_CIRCLE_CENTER_Y, RIGHT_STICK_PANEL_CIRCLE_RADIUS));

                    int xVirtKey = (int) (xnormal * xnormal * 26767);
                    int yVirtKey = (int) (ynormal * ynormal * 26767);
                    if (x > mRightZeroX) {
                        xVirtKey += RIGHT_DEAD_ZONE;
                    } else {
                        xVirtKey = -xVirtKey - RIGHT_DEAD_ZONE;
                    }
                    // As on the left stick, a touch below the zero point sends a negative y value.
                    if (y > mRightZeroY) {
                        yVirtKey = -yVirtKey - RIGHT_DEAD_ZONE;
                    } else {
                        yVirtKey = yVirtKey + RIGHT_DEAD_ZONE;
                    }

                    mJoystick.setRightStickPanelState(RIGHT_STICK_PANEL_CIRCLE, xVirtKey, yVirtKey);
                }
                break;
            }
            case MotionEvent.ACTION_DOWN:
                // This switch has no default branch, so a down on an unknown part changes nothing.
                // The finger still owns the panel until it lifts.
                switch (hitDetectRightStickPanelComponent(x, y)) {
                    case RIGHT_STICK_PANEL_BUMPER: {
                        mJoystick.setRightStickPanelState(RIGHT_STICK_PANEL_BUMPER, 0, 0);
                        rightStickPanel.setImageResource(R.drawable.hud_br_bumper_press);
                        break;
                    }
                    case RIGHT_STICK_PANEL_TRIGGER: {
                        mJoystick.setRightStickPanelState(RIGHT_STICK_PANEL_TRIGGER, 0, 0);
                        rightStickPanel.setImageResource(R.drawable.hud_br_trigger_press);
                        break;
                    }
                    case RIGHT_STICK_PANEL_CIRCLE: {
                        mRightStickCirclePressed = true;

                        // a touch close to the zero point makes it the new zero point
                        float xnormal = (stickToThumb(x, mRightZeroX, RIGHT_STICK_PANEL_CIRCLE_CENTER_X, RIGHT_STICK_PANEL_CIRCLE_RADIUS));
                        // The same push-or-recentre rule as the left stick applies: beyond 0.25 on
                        // either axis a value is sent at once and the zero point goes back to the
                        // centre; otherwise the touch becomes the new zero point.
                        float ynormal = (stickToThumb(y, mRightZeroY, RIGHT_STICK_PANEL_CIRCLE_CENTER_Y, RIGHT_STICK_PANEL_CIRCLE_RADIUS));

                        if (xnormal > 0.25f || xnormal < -0.25f || ynormal > 0.25f || ynormal < -0.25f) {
                            int xVirtKey = (int) (xnormal * xnormal * 26767);
                            int yVirtKey = (int) (ynormal * ynormal * 26767);
                            if (x > mRightZeroX) {
                                xVirtKey += RIGHT_DEAD_ZONE;
                            } else {
                                xVirtKey = -xVirtKey - RIGHT_DEAD_ZONE;
                            }
                            if (y > mRightZeroY) {
                                yVirtKey = -yVirtKey - RIGHT_DEAD_ZONE;
                            } else {
                                yVirtKey = yVirtKey + RIGHT_DEAD_ZONE;
                            }

                            mJoystick.setRightStickPanelState(RIGHT_STICK_PANEL_CIRCLE, xVirtKey, yVirtKey);

                            mRightZeroX = RIGHT_STICK_PANEL_CIRCLE_CENTER_X;
                            mRightZeroY = RIGHT_STICK_PANEL_CIRCLE_CENTER_Y;
                        } else {
                            mRightZeroX = x;
                            mRightZeroY = y;
                        }

                        rightStickPanel.setImageResource(R.drawable.hud_br_stick_press);
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (mRightStickCirclePressed) {
                    mRightStickCirclePressed = false;
                }
                // Resets the whole right stick state, covering bumper, trigger and circle, after
                // clearing the circle flag.
                mJoystick.resetRightStickPanelState();
                if (mRightStickPanelShowing) {
                    rightStickPanel.setImageResource(R.drawable.hud_br_normal);
                }
                break;
        }
    }

    private int hitDetectRightStickPanelComponent(float x, float y) {
        // The bumper and trigger areas are swapped relative to the left panel: on this panel the
        // bumper is on the left and the trigger on the right.
        if (x >= RIGHT_STICK_PANEL_BUMPER_UL_X && x <= RIGHT_STICK_PANEL_BUMPER_BR_X && y >= RIGHT_STICK_PANEL_BUMPER_UL_Y && y <= RIGHT_STICK_PANEL_BUMPER_BR_Y)
            return mRightStickPanelShowing ? RIGHT_STICK_PANEL_BUMPER : RIGHT_STICK_PANEL_UNKNOWN;
        else if (x >= RIGHT_STICK_PANEL_TRIGGER_UL_X && x <= RIGHT_STICK_PANEL_TRIGGER_BR_X && y >= RIGHT_STICK_PANEL_TRIGGER_UL_Y && y <= RIGHT_STICK_PANEL_TRIGGER_BR_Y)
            return mRightStickPanelShowing ? RIGHT_STICK_PANEL_TRIGGER : RIGHT_STICK_PANEL_UNKNOWN;
        else if (x >= RIGHT_STICK_PANEL_CIRCLE_UL_X && x <= RIGHT_STICK_PANEL_CIRCLE_BR_X && y >= RIGHT_STICK_PANEL_CIRCLE_UL_Y && y <= RIGHT_STICK_PANEL_CIRCLE_BR_Y)
            return mRightStickPanelShowing ? RIGHT_STICK_PANEL_CIRCLE : RIGHT_STICK_PANEL_UNKNOWN;
        else
            return RIGHT_STICK_PANEL_UNKNOWN;
    }

    /**
     * Unlike the left version, this applies the changed parameters with setLayoutParams, which
     * asks for a new layout.
     */
    private void moveRightInnerCircle(ImageView innerCircle, int xVal, int yVal) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) innerCircle.getLayoutParams();
        int leftMargin = thumbXToRightInnerCircleX(xVal);
        int topMargin = thumbYToRightInnerCircleY(yVal);

        lp.leftMargin = mRightStickPanelX + (int) (leftMargin / mXScalingFactor);
        lp.topMargin = mRightStickPanelY + (int) (topMargin / mYScalingFactor);

        innerCircle.setLayoutParams(lp);
    }

    private int thumbXToRightInnerCircleX(int xVal) {
        float xvirtkey = (float) xVal / 32767; // from -1.0 to 1.0

        return ((int) (RIGHT_STICK_PANEL_CIRCLE_CENTER_X + (xvirtkey * RIGHT_STICK_PANEL_CIRCLE_RADIUS))
                - INNER_CIRCLE_RADIUS);
    }

    private int thumbYToRightInnerCircleY(int yVal) {
        float yvirtkey = (float) yVal / 32767; // from -1.0 to 1.0

        return ((int) (RIGHT_STICK_PANEL_CIRCLE_CENTER_Y + (-1 * yvirtkey * RIGHT_STICK_PANEL_CIRCLE_RADIUS)) - INNER_CIRCLE_RADIUS);
    }

    /**
     * Left side switcher methods
     */

    private void processLeftSideSwitcherTouchEvent(OnLiveAppDelegate app, ImageView leftSideSwitcher, ImageView dpadPanel,
            ImageView leftStickPanel, float x, float y, int action) {
        // The flip happens on release, including a cancelled touch, so each tap flips once. Moves
        // never reach the switchers because the move dispatch covers only the four panels.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                flipLeftSide(leftSideSwitcher, dpadPanel, leftStickPanel);
                leftSideSwitcher.setImageResource(R.drawable.hud_switcher_normal);
                break;
            case MotionEvent.ACTION_DOWN: {
                leftSideSwitcher.setImageResource(R.drawable.hud_switcher_press);
                break;
            }
        }
    }

    private void flipLeftSide(ImageView leftSideSwitcher, ImageView dpadPanel, ImageView leftStickPanel) {
        // Fresh LayoutParams replace every rule and margin the view had before. Flipped puts the
        // d-pad at bottom-left with the stick at top-left and the switcher above the d-pad. The
        // other state reverses the panels and puts the switcher below the d-pad.
        mLeftSideFlipped = !mLeftSideFlipped;
        if (mLeftSideFlipped) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            dpadPanel.setLayoutParams(params);

            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            leftStickPanel.setLayoutParams(params);

            params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ABOVE, R.id.dpad_panel);
            leftSideSwitcher.setLayoutParams(params);
        } else {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            dpadPanel.setLayoutParams(params);

            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            leftStickPanel.setLayoutParams(params);

            params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, R.id.dpad_panel);
            leftSideSwitcher.setLayoutParams(params);

        }
        // Panel alpha is set back to full after every move, whichever state was applied.
        dpadPanel.setAlpha(MAXIMUM_OPACITY);
        leftStickPanel.setAlpha(MAXIMUM_OPACITY);

        // The panels have moved, so the next touch must re-read their rectangles and origins;
        // until then, hit tests use the old positions.
        mHitDetectionNeedsUpdating = true;
    }

    /**
     * Back button methods
     */

    private void processBackButtonTouchEvent(OnLiveAppDelegate app, ImageView backButton, float x, float y, int action) {
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // Select is set on press and reset on any release, including cancel and outside.
                mJoystick.resetBackButtonState();
                backButton.setImageResource(R.drawable.word_hud_select_normal);
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                mJoystick.setBackButtonState();
                backButton.setImageResource(R.drawable.word_hud_select_press);
                break;
            }
        }
    }

    /**
     * Right side switcher methods
     */

    private void processRightSideSwitcherTouchEvent(OnLiveAppDelegate app, ImageView rightSideSwitcher,
            ImageView abxyPanel, ImageView rightStickPanel, float x, float y, int action) {
        // Mirrors the left switcher, but also handles MOVE explicitly; moves still never reach it.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                flipRightSide(rightSideSwitcher, abxyPanel, rightStickPanel);
                rightSideSwitcher.setImageResource(R.drawable.hud_switcher_normal);
                break;
            case MotionEvent.ACTION_DOWN: {
                rightSideSwitcher.setImageResource(R.drawable.hud_switcher_press);
                break;
            }
        }
    }

    /**
     * The right-side layouts mirror the left ones. Each switcher placement also aligns to the
     * parent's right edge, since ABOVE or BELOW alone would leave it at the left.
     */
    private void flipRightSide(ImageView rightSideSwitcher, ImageView abxyPanel, ImageView rightStickPanel) {
        mRightSideFlipped = !mRightSideFlipped;
        if (mRightSideFlipped) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            abxyPanel.setLayoutParams(params);

            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rightStickPanel.setLayoutParams(params);

            params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ABOVE, R.id.abxy_panel);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rightSideSwitcher.setLayoutParams(params);
        } else {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            abxyPanel.setLayoutParams(params);

            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rightStickPanel.setLayoutParams(params);

            params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, R.id.abxy_panel);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rightSideSwitcher.setLayoutParams(params);

        }
        abxyPanel.setAlpha(MAXIMUM_OPACITY);
        rightStickPanel.setAlpha(MAXIMUM_OPACITY);

        mHitDetectionNeedsUpdating = true;
    }

    /**
     * Record button methods
     */

    private void processRecordButtonTouchEvent(OnLiveAppDelegate app, ImageView recordButton, float x, float y, int action) {
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // The clip key combination is sent on every release, including a cancelled touch,
                // never on the press.
                recordBragClip(app);
                recordButton.setImageResource(R.drawable.word_hud_record_normal);
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                recordButton.setImageResource(R.drawable.word_hud_record_press);
                break;
            }
        }
    }

    /**
     * Start button methods
     */

    private void processStartButtonTouchEvent(OnLiveAppDelegate app, ImageView startButton, float x, float y, int action) {
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // The start state lasts from press until any release.
                mJoystick.resetStartButtonState();
                startButton.setImageResource(R.drawable.word_hud_start_normal);
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                mJoystick.setStartButtonState();
                startButton.setImageResource(R.drawable.word_hud_start_press);
                break;
            }
        }
    }

    /**
     * Hides the holder, marks every panel as not showing, and drops the joystick. The next toggle
     * calls showJoystick again, which creates a new joystick and listener.
     */
    private void hideJoystick(OnLiveAppDelegate app) {
        RelativeLayout joystickHolder = (RelativeLayout) app.findViewById(R.id.joystick_holder);
        joystickHolder.setVisibility(View.INVISIBLE);

        final ImageView dpadPanel = (ImageView) app.findViewById(R.id.dpad_panel);
        mDpadPanelShowing = false;

        final ImageView abxyPanel = (ImageView) app.findViewById(R.id.abxy_panel);
        mAbxyPanelShowing = false;

        final ImageView leftStickPanel = (ImageView) app.findViewById(R.id.left_stick_panel);
        mLeftStickPanelShowing = false;

        final ImageView rightStickPanel = (ImageView) app.findViewById(R.id.right_stick_panel);
        mRightStickPanelShowing = false;

        // Clearing this is what makes toggleJoystick call showJoystick next time.
        mJoystick = null;
    }
}
