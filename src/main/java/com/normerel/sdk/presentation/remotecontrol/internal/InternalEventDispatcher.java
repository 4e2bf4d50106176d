package com.normerel.sdk.presentation.remotecontrol.internal;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.normerel.sdk.context.SupportHelperInternal;
import com.normerel.sdk.domain.entity.remotecontrol.KeyCommand;
import com.normerel.sdk.domain.entity.remotecontrol.MouseCommand;
import com.normerel.sdk.presentation.remotecontrol.RemoteControlEventDispatcher;
import com.normerel.sdk.util.KeyMapUtil;
import com.normerel.sdk.util.logger.AppLogger;

/**
 * Injects the viewer's input into the app's current activity, for app-only streaming, where the
 * stream shows only the app's own windows. Positions are screen pixels. Must be called on the UI
 * thread; commands are dropped while stopped or when no activity is known.
 */
public class InternalEventDispatcher implements RemoteControlEventDispatcher {

    private static final String CLIPBOARD = "clipboard";
    private static final String PASTE = "paste";
    private static final String BACK = "back";
    private static final int SHORTCUT_META_MASK = KeyEvent.META_CTRL_MASK | KeyEvent.META_ALT_MASK
            | KeyEvent.META_META_MASK;

    private boolean started;
    // Time of the mousedown that began the touch going on, 0 while the button is up.
    private long downTime;
    private int lastX;
    private int lastY;
    private int metaState;

    @Override
    public void start() {
        started = true;
    }

    @Override
    public void stop() {
        started = false;
        downTime = 0;
        metaState = 0;
    }

    /**
     * The button down, move and up become a touch. The DOM's click that follows an up is not
     * injected again; a move with the button up only moves the pointer.
     */
    @Override
    public void onReceive(MouseCommand command) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        String event = command.getEv();
        if (MOUSE_WHEEL.equals(event)) {
            injectScroll(activity, command.getDx(), command.getDy());
            return;
        }
        lastX = command.getX();
        lastY = command.getY();
        if (MOUSE_DOWN.equals(event)) {
            downTime = SystemClock.uptimeMillis();
            injectTouch(activity, MotionEvent.ACTION_DOWN);
        } else if (MOUSE_MOVE.equals(event) && downTime != 0) {
            injectTouch(activity, MotionEvent.ACTION_MOVE);
        } else if (MOUSE_UP.equals(event) && downTime != 0) {
            injectTouch(activity, MotionEvent.ACTION_UP);
            downTime = 0;
        }
    }

    @Override
    public void onReceive(KeyCommand command) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        String event = command.getEv();
        if (KEY_DOWN.equals(event) || KEY_UP.equals(event)) {
            injectKey(activity, command, KEY_DOWN.equals(event));
        } else if (CLIPBOARD.equals(event)) {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(CLIPBOARD, command.getKey()));
        } else if (PASTE.equals(event)) {
            View focus = activity.getWindow().getDecorView().findFocus();
            if (focus instanceof TextView) {
                ((TextView) focus).onTextContextMenuItem(android.R.id.paste);
            }
        } else if (BACK.equals(event)) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else {
            AppLogger.log("Command not available in app-only streaming: {0}", event);
        }
    }

    private Activity getActivity() {
        Context context = SupportHelperInternal.getInstance().getContext();
        return started && context instanceof Activity ? (Activity) context : null;
    }

    /**
     * A printable key goes in as the character the viewer typed, so case, shifted symbols and
     * other layouts come out as typed; with Ctrl, Alt or Meta held it goes in as a key code, as a
     * shortcut. The meta keys themselves keep the meta state.
     */
    private void injectKey(Activity activity, KeyCommand command, boolean down) {
        int browserKeyCode = command.getKeyCode();
        int keyCode = KeyMapUtil.mapToKeyCode(browserKeyCode);
        if (KeyMapUtil.isMeta(browserKeyCode)) {
            int mask = KeyMapUtil.getMetaMask(keyCode);
            metaState = down ? metaState | mask : metaState & ~mask;
        }
        String key = command.getKey();
        long now = SystemClock.uptimeMillis();
        if (KeyMapUtil.isSymbol(browserKeyCode) && key != null && key.length() == 1
                && (metaState & SHORTCUT_META_MASK) == 0) {
            if (down) {
                activity.dispatchKeyEvent(new KeyEvent(now, key, KeyCharacterMap.VIRTUAL_KEYBOARD, 0));
            }
        } else if (keyCode > 0) {
            int action = down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP;
            KeyEvent keyEvent = new KeyEvent(now, now, action, keyCode, 0, metaState);
            // As the system would, a Ctrl combination goes first to the shortcuts (select all,
            // copy, paste...), which the window's own input queue would otherwise reach.
            if (!(down && keyEvent.isCtrlPressed() && activity.dispatchKeyShortcutEvent(keyEvent))) {
                activity.dispatchKeyEvent(keyEvent);
            }
        }
    }

    /**
     * The activity's window may not start at the screen's corner, so positions are moved into it.
     */
    private MotionEvent.PointerCoords windowCoords(Activity activity) {
        int[] origin = new int[2];
        activity.getWindow().getDecorView().getLocationOnScreen(origin);
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = lastX - origin[0];
        coords.y = lastY - origin[1];
        return coords;
    }

    private void injectTouch(Activity activity, int action) {
        MotionEvent.PointerCoords coords = windowCoords(activity);
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, coords.x, coords.y,
                metaState);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * One wheel step per command, at the last pointer position. The DOM's deltaY grows downwards,
     * Android's vertical scroll axis upwards.
     */
    private void injectScroll(Activity activity, float dx, float dy) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords coords = windowCoords(activity);
        coords.setAxisValue(MotionEvent.AXIS_VSCROLL, -Math.signum(dy));
        coords.setAxisValue(MotionEvent.AXIS_HSCROLL, Math.signum(dx));
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 1,
                new MotionEvent.PointerProperties[]{properties}, new MotionEvent.PointerCoords[]{coords},
                metaState, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0);
        activity.dispatchGenericMotionEvent(event);
        event.recycle();
    }
}
