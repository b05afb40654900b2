/*
 * NativeActivity host that receives input from native code through onDispatchMotionEvent, copies
 * each event into a pooled QueuedInputEvent and posts it to the handler built in createHandler, so
 * createHandler must run before any event arrives. handleMessage then routes each event. Gamepad
 * and joystick events are dropped. While the delegate's target is a ready InputSurface, touchpad
 * positions become sink axis values and keyboard keys become sink presses, values, taps or holds.
 * Otherwise events are rebuilt as MotionEvent or KeyEvent objects and dispatched, and volume keys
 * change the music volume. Lifecycle and key callbacks are forwarded to one OnLiveAppDelegate,
 * which gets this activity as its host.
 */
package com.brimetia.client;

import android.app.NativeActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.brimetia.common.ClientEnvironment;
import com.brimetia.common.EngineHost;
import com.brimetia.common.InputSink;
import com.brimetia.common.InputSurface;

/**
 * NativeActivity host that takes over the window surface and input queue, and routes queued input
 * to the delegate's current target or to the standard dispatch.
 */
public class OnLiveXPeriaActivity extends NativeActivity implements EngineHost 
{
	native int	RegisterActivity();

	public static native boolean initialize();

	@Override
	public final Handler createHandler()
	{
		// Registration with native code happens before the input queue is taken and before handler
		// exists, and onDispatchMotionEvent needs handler to be non-null.
		RegisterActivity();
		getWindow().takeSurface(null);
		getWindow().takeInputQueue(this);
		handler = new EventHandler(this);
		return handler;
	}
	// Event kind 1 is a key event, kind 2 a motion event.
	public final void handleMessage(final Message msg)
	{
		// msg.obj is the QueuedInputEvent that onDispatchMotionEvent queued.
		QueuedInputEvent qe = (QueuedInputEvent)msg.obj;
		if (qe.source == InputDevice.SOURCE_GAMEPAD ||
				qe.source == InputDevice.SOURCE_JOYSTICK)
		{
			// Returning here skips the recycleEvent at the end, which would otherwise link the
			// same object into the pool twice.
			recycleEvent(qe);
			return;
		}
		else if ((qe.kind == 2) && 
					(qe.source == InputDevice.SOURCE_TOUCHSCREEN || 
					qe.source == InputDevice.SOURCE_GAMEPAD ||
					qe.source == InputDevice.SOURCE_JOYSTICK))
		{
			// Touchscreen motion is rebuilt and dispatched even when an InputSurface is the
			// target.
			injectMotionEvent(qe);
		}
		else if (delegate.getTarget() instanceof InputSurface)
		{
			// Controller events
			InputSurface inputSurface = delegate.getTarget();
			if (inputSurface.isReady() == true)
			{
				InputSink sink = inputSurface.getSink();
				// For touchpad events, qe.code holds the pointer count and coords holds four
				// floats per pointer, read here as x and y at offsets 0 and 1.
				if (sink != null && qe.source == InputDevice.SOURCE_TOUCHPAD)
				{
					if (qe.action == MotionEvent.ACTION_UP)
					{
						sink.resetAxis(18432);
					}
					else if (qe.action == MotionEvent.ACTION_DOWN ||
							qe.action == MotionEvent.ACTION_MOVE ||
							qe.action == (MotionEvent.ACTION_POINTER_1_UP) ||
							qe.action == (MotionEvent.ACTION_POINTER_2_UP) ||
							qe.action == (MotionEvent.ACTION_POINTER_1_DOWN) ||
							qe.action == (MotionEvent.ACTION_POINTER_2_DOWN))
					{
						// done records which of the two x ranges some pointer hit in this event.
						// Any axis left unset is reset afterwards, so lifting the finger from one
						// range releases that axis while the other keeps its value.
						boolean[] done = {false, false};
						for(int i = 0; i < qe.code; i++)
						{
							// The pointer being lifted by POINTER_1_UP (index 0) or POINTER_2_UP
							// (index 1) is skipped, so it no longer sets an axis.
							if ((qe.action == (MotionEvent.ACTION_POINTER_1_UP) && i == 0) ||
								(qe.action == (MotionEvent.ACTION_POINTER_2_UP) && i == 1))
								continue;
							// An x from 0 to 360 drives axis 2048 directly, and an x from 606 to
							// 966 is shifted down by 606 for axis 16384. For example, x = 786
							// becomes degreesToAxis(180) = 0. An x between the two ranges is
							// ignored.
							float d = qe.coords[i*4 + 0];
							int y = degreesToAxis(qe.coords[i*4 + 1]);
							if(d >= 0 && d <= 360)
							{
								sink.setAxis(2048, degreesToAxis(d), y);
								done[0] = true;
							}
							else if(d >= 606 && d <= 966)
							{
								sink.setAxis(16384, degreesToAxis(d - 606), y);
								done[1] = true;
							}
						}
						if(! done[0])
							sink.resetAxis(2048);
						if(! done[1])
							sink.resetAxis(16384);
					}
				}
				else if (sink != null && qe.source == InputDevice.SOURCE_KEYBOARD)
				{
					// Each mapped key acts on ACTION_DOWN and ACTION_UP only, so other actions
					// change nothing. Keyboard volume keys go to the sink here, not to the audio
					// stream.
					switch (qe.code)
					{
					case KeyEvent.KEYCODE_BACK:
						if(qe.action == KeyEvent.ACTION_DOWN)
							sink.press(64);
						else if(qe.action == KeyEvent.ACTION_UP)
							sink.release(64);
						break;

					case KeyEvent.KEYCODE_DPAD_UP:
						if(qe.action == KeyEvent.ACTION_DOWN)
							sink.press(1);
						else if(qe.action == KeyEvent.ACTION_UP)
							sink.release(1);
						break;

					case KeyEvent.KEYCODE_DPAD_DOWN:
						if(qe.action == KeyEvent.ACTION_DOWN)
							sink.press(2);
						else if(qe.action == KeyEvent.ACTION_UP)
							sink.release(2);
						break;

					case KeyEvent.KEYCODE_DPAD_LEFT:
						if(qe.action == KeyEvent.ACTION_DOWN)
							sink.press(4);
						else if(qe.action == KeyEvent.ACTION_UP)
							sink.release(4);
						break;

					case KeyEvent.KEYCODE_DPAD_RIGHT:
						if(qe.action == KeyEvent.ACTION_DOWN)
							sink.press(8);
						else if(qe.action == KeyEvent.ACTION_UP)
							sink.release(8);
						break;

					case KeyEvent.KEYCODE_DPAD_CENTER:
						if(qe.action == KeyEvent.ACTION_DOWN)
							sink.press(32);
						else if(qe.action == KeyEvent.ACTION_UP)
							sink.release(32);
						break;

					case KeyEvent.KEYCODE_VOLUME_UP:
						if(qe.action == KeyEvent.ACTION_DOWN)
							sink.setValue(512, 1);
						else if(qe.action == KeyEvent.ACTION_UP)
							sink.clearValue(512);
						break;

					case KeyEvent.KEYCODE_VOLUME_DOWN:
						if(qe.action == KeyEvent.ACTION_DOWN)
							sink.setValue(4096, 1);
						else if(qe.action == KeyEvent.ACTION_UP)
							sink.clearValue(4096);
						break;

					case KeyEvent.KEYCODE_MENU:
						if(qe.action == KeyEvent.ACTION_DOWN)
							sink.beginTap();
						else if(qe.action == KeyEvent.ACTION_UP)
							sink.endTap();
						break;

					case KeyEvent.KEYCODE_SEARCH:
						break;

					case KeyEvent.KEYCODE_BUTTON_X:
						if(qe.action == KeyEvent.ACTION_DOWN)
							sink.press(128);
						else if(qe.action == KeyEvent.ACTION_UP)
							sink.release(128);
						break;

					case KeyEvent.KEYCODE_BUTTON_Y:
						if(qe.action == KeyEvent.ACTION_DOWN)
							sink.press(256);
						else if(qe.action == KeyEvent.ACTION_UP)
							sink.release(256);
						break;

					case KeyEvent.KEYCODE_BUTTON_L1:
						if(qe.action == KeyEvent.ACTION_DOWN)
							sink.setValue(1024, 0xFFFF);
						else if(qe.action == KeyEvent.ACTION_UP)
							sink.clearValue(1024);
						break;

					case KeyEvent.KEYCODE_BUTTON_R1:
						if(qe.action == KeyEvent.ACTION_DOWN)
							sink.setValue(8192, 0xFFFF);
						else if(qe.action == KeyEvent.ACTION_UP)
							sink.clearValue(8192);
						break;

					case KeyEvent.KEYCODE_BUTTON_START:
						if(qe.action == KeyEvent.ACTION_DOWN)
							sink.beginPress();
						else if(qe.action == KeyEvent.ACTION_UP)
							sink.endPress();
						break;

					case KeyEvent.KEYCODE_BUTTON_SELECT:
						if(qe.action == KeyEvent.ACTION_DOWN)
							sink.beginHold();
						else if(qe.action == KeyEvent.ACTION_UP)
							sink.endHold();
						break;

					// Keys not listed above are ignored.
					default:
					break;
					}
				}
				else if ((qe.kind == 1) && (qe.code == KeyEvent.KEYCODE_VOLUME_UP ||
						qe.code == KeyEvent.KEYCODE_VOLUME_DOWN))
				{
					// Volume keys from non-keyboard sources still change the music volume while
					// the surface is ready.
					adjustVolume(qe.code, qe.action);
				}
			}
			else
			{
				// Until the surface is ready, keys and motion take the standard dispatch path,
				// except volume keys, which change the volume.
				if (qe.kind == 1)
				{
					if (qe.code != KeyEvent.KEYCODE_VOLUME_UP &&
							qe.code != KeyEvent.KEYCODE_VOLUME_DOWN)
						injectKeyEvent(qe);
					else
						adjustVolume(qe.code, qe.action);
				}
				else
					injectMotionEvent(qe);
			}
		}
		else if ((qe.kind == 1) && (qe.code == KeyEvent.KEYCODE_VOLUME_UP ||
				qe.code == KeyEvent.KEYCODE_VOLUME_DOWN))
		{
			// With no InputSurface target, volume keys change the volume, back is handed to a
			// BackPressTask posted on the handler, and other keys go through injectKeyEvent.
			// Motion events not caught earlier are only recycled.
			adjustVolume(qe.code, qe.action);
		}
		else if ((qe.kind == 1) && (qe.code == KeyEvent.KEYCODE_BACK))
		{
			handler.post(new BackPressTask(this));
		}
		else if (qe.kind == 1)
		{
			injectKeyEvent(qe);
		}
		// Every path except the dropped gamepad and joystick events reaches this single recycle,
		// after all use of qe is finished.
		recycleEvent(qe);
	}
	@Override
	public final void bindInput(InputSurface inputSurface)
	{
		// The keyboard is reported hidden only on devices that isSonyEricsson matched in onCreate.
		inputSurface.setKeyboardHidden(
			this.isXperiaDevice && 
			this.isKeyboardHidden(getResources().getConfiguration()));
	}
	@Override
	public final void setupWindow()
	{
	}
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent ev)
	{
		// The delegate gets first chance, and the framework dispatch runs only when it returns
		// false.
		boolean result = delegate.handleGenericMotion(ev);
		if (!result)
			result = super.dispatchGenericMotionEvent(ev);
		return result;
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		{
			// The current InputSurface is updated with the same rule as bindInput before the
			// framework handles the change.
			boolean keyboardHidden = this.isXperiaDevice && this.isKeyboardHidden(newConfig);
			if (delegate.getTarget() instanceof InputSurface) 
				delegate.getTarget().setKeyboardHidden(keyboardHidden);
		}
		super.onConfigurationChanged(newConfig);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Environment setup runs before the native initialize call. isXperiaDevice is set before
		// the delegate gets this host, because bindInput reads it.
		ClientEnvironment.initialize(this);
		initialize();
		this.isXperiaDevice = isSonyEricsson();
		delegate.attach(this);
		delegate.setHost(this);
		// No intent data is passed, since OnLivePlayerActivity starts this activity with a plain
		// class intent.
		delegate.launch(null);
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// super.onDestroy runs before the delegate is destroyed.
		delegate.destroy();
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		delegate.pause();
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		delegate.resume();
	}
	@Override
	protected void onStart()
	{
		super.onStart();
	    OnLiveAppDelegate.start();
		
	}
	@Override
	protected void onStop()
	{
		super.onStop();
		delegate.stop(); 
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// This uses the same delegate-first rule as dispatchGenericMotionEvent.
		boolean result = delegate.handleKeyDown(keyCode, event);
		if (!result)
			result = super.onKeyDown(keyCode, event);
		return result;
	}
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event)
	{
		// The delegate is notified but its answer is ignored, and the framework's result is
		// returned.
		delegate.handleKeyLongPress(keyCode, event);
		return super.onKeyLongPress(keyCode, event);
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// This uses the same delegate-first rule as onKeyDown.
		boolean result = delegate.handleKeyUp(keyCode, event);
		if (!result)
			result = super.onKeyUp(keyCode, event);
		return result;
	}
	@Override
	public boolean onTouchEvent(MotionEvent ev) 
	{
		// all touch events are consumed here
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		delegate.handleNewIntent(intent);
	}
	private static boolean isKeyboardHidden(Configuration config) 
	{
		// Builds whose ID contains "3.0.A." read the hard keyboard state, and all others read the
		// navigation state. Either way, the result is true when that state is NO.
		if (Build.ID.contains("3.0.A."))
			return (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO);
		else
			return (config.navigationHidden == Configuration.NAVIGATIONHIDDEN_NO);
	}
	public static boolean isSonyEricsson()
	{
		// The manufacturer string and at least one of the two model substrings must both match.
		return (Build.MANUFACTURER.contains("Sony Ericsson") && 
				(Build.MODEL.contains("R800") || Build.MODEL.contains("Z1i")));
	}
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		OnLiveAppDelegate.saveState();
	}
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		OnLiveAppDelegate.restoreState();
	}

	// Called from native code; queues the event on the handler.
	public boolean onDispatchMotionEvent
		(
			// InputEvent
			int			kind,	
			int			action, 
			int			source, 
			int			deviceId, 
			long		downTime, 
			float		x, 
			float		y, 
			float		xPrecision, 
			float		yPrecision, 
			int			edgeFlags, 
			int			metaState,
			int			flags, 
			// MotionEvent
			int 		pointerCount, 
			int 		historySize, 
			int[] 		pointerIds,
			float[]		coords
		)
	{
		// The argument arrays are copied into a pooled object before posting, so the queued event
		// does not share them with the caller.
		QueuedInputEvent qe = obtainEvent();
		qe.kind = kind;
		qe.action = action;
		qe.source = source;
		qe.deviceId = deviceId;
		qe.downTime = downTime;
		qe.x = x;
		qe.y = y;
		qe.xPrecision = xPrecision;
		qe.yPrecision = yPrecision;
		qe.edgeFlags = edgeFlags;
		qe.metaState = metaState;
		qe.flags = flags;
		// For motion events, code holds pointerCount. For key events, handleMessage and
		// injectKeyEvent read it as the key code, so the native caller passes the key code in this
		// argument.
		qe.code = pointerCount;
		qe.historySize = historySize;
		if (qe.kind == 2)
		{
			if (pointerIds != null)
			{
				// Pooled arrays are reused and replaced only when too short, so they can be longer
				// than this event needs. Readers bound their loops by code, not by array length.
				if (qe.pointerIds == null ||
					qe.pointerIds.length < pointerIds.length)
					qe.pointerIds = new int[pointerIds.length];
				System.arraycopy(pointerIds, 0, qe.pointerIds, 0, pointerCount);
			}
			if (coords != null)
			{
				if (qe.coords == null ||
					qe.coords.length < coords.length)
					qe.coords = new float[coords.length];
				System.arraycopy(coords, 0, qe.coords, 0, coords.length);	
			}
		}
		handler.sendMessage(handler.obtainMessage(0 /*activity message*/, qe));		
		return true;
	}
	/**
	 * Maps an angle of 0-360 degrees to a signed axis value, scaled by 3/2 and clamped to +-0x7FFF.
	 */
	private static int degreesToAxis(float degrees) 
	{
		// The cast truncates before scaling. 180 gives 0.5 and then 0. 270 gives 16384.25, then
		// 16384, then 24576. 360 gives 32768, then 49152, which is clamped. Inputs below about 60
		// or above about 300 degrees already reach the clamp.
		int ret = (int) (degrees/360 * 0xFFFF - 0x7FFF) * 3/2;
		if(ret >= 0x7FFF)
			ret = 0x7FFF;
		if(ret <= -0x7FFF)
			ret = -0x7FFF;
		return ret;
	}
	private void adjustVolume(int keyCode, int action)
	{
        // Only key down acts, so one press and release changes the volume by one step.
        if (action != KeyEvent.ACTION_DOWN) 
        	return;
        AudioManager audio = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        	audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND); 
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        	audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
	}
	private void injectMotionEvent(QueuedInputEvent qe)
	{
		MotionEvent.PointerCoords[] pointerCoords;
		
		// Touch sources carry four floats per pointer in coords: x, y, size and pressure.
		if (qe.source == InputDevice.SOURCE_TOUCHSCREEN ||
			qe.source == InputDevice.SOURCE_TOUCHPAD)
		{
			pointerCoords = new MotionEvent.PointerCoords[qe.code];
			for (int i = 0; i < qe.code; i++)
			{
				pointerCoords[i] = new MotionEvent.PointerCoords();
				pointerCoords[i].x = qe.coords[i * 4];
				pointerCoords[i].y = qe.coords[i * 4 + 1];
				pointerCoords[i].size = qe.coords[i * 4 + 2];
				pointerCoords[i].pressure = qe.coords[i * 4 + 3];
			}
		}
		else
		{
			// Other sources are rebuilt with no pointers. code and historySize are zeroed so that
			// the pointer count given to obtain matches the empty coordinate array.
			pointerCoords = new MotionEvent.PointerCoords[0];
			if (qe.pointerIds == null)
				qe.pointerIds = new int[0];
			qe.code = 0;
			qe.historySize = 0;
		}
 		// The event time is taken now, while downTime comes from the queued event.
 		MotionEvent event = MotionEvent.obtain		(
			qe.downTime,
			SystemClock.uptimeMillis(),
			qe.action, 
			qe.code,
			qe.pointerIds,
			pointerCoords, 
			qe.metaState,
			qe.xPrecision,
			qe.yPrecision,
			qe.deviceId,
			qe.edgeFlags,
			qe.source,
			qe.flags
			);
		
 		if ((qe.source == InputDevice.SOURCE_JOYSTICK) ||
 				(qe.source == InputDevice.SOURCE_GAMEPAD))
 		{
 			// joystick and gamepad motion goes to the current target
			if (delegate.getTarget() != null)
				delegate.getTarget().dispatchMotion(event);
 		}
 		else
 		{
 			// any other motion goes through the window's standard touch dispatch
 			getWindow().superDispatchTouchEvent(event);
 		}
		return;
	}
	private void injectKeyEvent(QueuedInputEvent qe)
	{
		// Routing through onKeyDown and onKeyUp gives the delegate first chance at injected keys
		// too. Any action other than ACTION_UP is treated as a key down.
		KeyEvent event = new KeyEvent(qe.action, qe.code);

		if (qe.action != KeyEvent.ACTION_DOWN)
			event = KeyEvent.changeFlags(event, KeyEvent.FLAG_TRACKING);
		if (qe.action == KeyEvent.ACTION_UP)
			onKeyUp(qe.code, event);
		else
			onKeyDown(qe.code, event);
	}
	/**
	 * This pops the head of the free list, or allocates a new object when the list is empty. It is
	 * synchronized with recycleEvent because both change eventPool.
	 */
	private synchronized QueuedInputEvent obtainEvent()
	{
		if (eventPool != null)
		{
			QueuedInputEvent result = eventPool;
			eventPool = eventPool.next;
			return result;
		}
		return new QueuedInputEvent(this);
	}
	private synchronized void recycleEvent(QueuedInputEvent qe)
	{
		qe.next = eventPool;
		eventPool = qe;
	}
	/**
	 * Set once in onCreate. While it is false, the keyboard is always reported visible.
	 */
	private boolean isXperiaDevice = false;
	/**
	 * Head of the free list of QueuedInputEvent objects, linked through next. A null value means
	 * the list is empty.
	 */
	private QueuedInputEvent eventPool = null;
	/**
	 * Null until createHandler runs. onDispatchMotionEvent and handleMessage post to it.
	 */
	private Handler handler = null;
	/**
	 * Created with the activity. All lifecycle and input forwarding above goes to this one
	 * instance.
	 */
	protected OnLiveAppDelegate delegate = new OnLiveAppDelegate();
}
