/*
 * GLSurfaceView that sets up a 16-bit RGB 5/6/5 EGL surface with a depth buffer, drives a
 * GameRenderer, and passes touches and pause/resume into native code through JniFunction. Pausing
 * asks the native side to sleep and blocks until it reports sleep. Resuming restarts continuous
 * rendering and lifts the sleep. The static contextLost flag is shared between the pause loop and
 * the context factory; once it is set, pausing also clears fu042001.initDone and keeps running
 * NativeProcess until sleep is reached.
 */
package app.machine;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import jp.galletro.ps.android.control.JniFunction;

import net.galrinia.gp.fu042001.fu042001;

import app.startup.DebugLog;

/**
 * シミュレータ画面View.タッチイベントを取得
 */
public class SimulatorView extends GLSurfaceView {
	GameRenderer renderer;
	Context context;

	private int pointerIndex = 0;
	private boolean paused = false;
	public static boolean contextLost = false;
	public SimulatorView(Context context) {
		super(context);
		boolean translucent = false;
		// depthbit and stencilbit are minimums: ConfigChooser accepts any config with a depth of
		// at least 1 and any stencil size for that part of its test.
		int depthbit = 1, stencilbit = 0;
		// The EGL factory and chooser must be set before setRenderer, because GLSurfaceView throws
		// IllegalStateException if they are set afterwards.
		configureEgl(translucent, depthbit, stencilbit);
		this.context = context;
		renderer = new GameRenderer(this.context);
		setRenderer(renderer);
	}

	private void configureEgl(boolean translucent, int depthbit, int stencilbit) {
		int red, green, blue, alpha;
		if (translucent) {
			getHolder().setFormat(PixelFormat.TRANSLUCENT);
			red = green = blue = alpha = 8;
		} else {
			// Opaque surfaces ask for exactly 5/6/5 bits with no alpha; translucent ones ask for 8
			// bits per channel.
			red = blue = 5;
			green = 6;
			alpha = 0;
		}
		setEGLContextFactory(new ContextFactory());
		setEGLConfigChooser(new ConfigChooser(red, green, blue, alpha, depthbit, stencilbit));
	}

	/**
	 * Renderer等を解放
	 */
	public void release() {
		// Switching to on-demand rendering stops continuous frames. With renderer and context set
		// to null, onTouchEvent returns false from then on.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
		if (renderer != null) {
			renderer.releaseContext();
			renderer = null;
		}
		context = null;
	}

	/**
	 * 状況復帰
	 */
	public void wake() {
		paused = false;
		this.setRenderMode(this.RENDERMODE_CONTINUOUSLY);
		this.requestRender();
		// Unlike onResume, wake calls ExitSleep whatever the paused flag was.
		JniFunction.ExitSleep();
	}
	@Override
	public void onPause() {
		paused = true;
		// Event type 5 with zero coordinates is sent before sleeping; onTouchEvent sends the same
		// signal when it refuses touches.
		JniFunction.TouchEvent(5, 0, 0);
		JniFunction.EnterSleep();
        long startTime = System.currentTimeMillis();
		// ネイティブ側がスリープ状態になるまで待機
		while(JniFunction.GetIsSleep()!= 1){
			// If the native side has not reported sleep within 400 ms, or destroyContext has
			// already set contextLost, each pass of the loop clears fu042001.initDone and runs one
			// NativeProcess step from here.
			if(contextLost==false&& (System.currentTimeMillis() - startTime) > 400){
				contextLost = true;
			}
			if ( contextLost ) {
				fu042001.initDone = false;
				JniFunction.NativeProcess();
			}
		}
		this.setRenderMode(this.RENDERMODE_WHEN_DIRTY);
	}
	
	@Override
	public void onResume() {
		setRenderMode(RENDERMODE_CONTINUOUSLY);
		this.requestRender();
		// ExitSleep is called only if this view's own onPause ran since the last wake or resume,
		// so calling wake and then onResume does not lift sleep twice.
		if (paused) {
			JniFunction.ExitSleep();
			paused = false;
		}
	}

	/**
	 *  タッチイベント処理
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
        // Any positive native error index leaves every touch unhandled.
        int errorIdx = JniFunction.GetAndroidErrorIdx();
        if (errorIdx > 0) {
            return false;
        }
        if (renderer != null && context != null) {
			int action = e.getAction();
			// While the activity reports that the user left, or this view is paused, each touch
			// sends type 5 and is not consumed.
			if (((fu042001) context).userLeftApp || paused == true) {
				JniFunction.TouchEvent(5, 0, 0);
				return false;
			} else {
				// While the back key is held, touches are not consumed, and only the release of
				// the first pointer sends type 5.
				if (((fu042001) context).backKeyPressed == true) {
					if (MotionEvent.ACTION_UP == action
							|| (MotionEvent.ACTION_POINTER_UP == action && e.getActionIndex() == 0)) {
						JniFunction.TouchEvent(5, 0, 0);
					}
					return false;
				}
				// ネイティブ側へ渡すイベント種別(-1:通知しない)
				int eventType = -1;
				// getAction is compared unmasked, so multi-pointer actions that carry a pointer
				// index match no case and stay -1; they are still reported as handled.
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					eventType = 0;
					// pointerIndex is only ever set to 0, so coordinates always come from the
					// first pointer.
					pointerIndex = 0;
					break;
				case MotionEvent.ACTION_UP:
					eventType = 1;
					break;
				case MotionEvent.ACTION_MOVE:
					eventType = 2;
					break;
				case MotionEvent.ACTION_CANCEL:
					eventType = 3;
					break;
				}
				float touchX = e.getX(pointerIndex);
				float touchY = e.getY(pointerIndex);
				if (eventType != -1) {
					// Coordinates are truncated; for example, 120.7 becomes 120.
					JniFunction.TouchEvent(eventType, (int) touchX,
							(int) touchY);
				}
				return true;
			}
		}
		return false;
	}

	private static class ContextFactory implements GLSurfaceView.EGLContextFactory {
		/**
		 * Paired with 2 in attrib_list to request a version 2 client context.
		 */
		private static int contextClientVersion = 0x3098;

		@Override
		public EGLContext createContext(EGL10 egl, EGLDisplay display,
				EGLConfig eglConfig) {
			int[] attrib_list = { contextClientVersion, 2, EGL10.EGL_NONE };
			return egl.eglCreateContext(display, eglConfig,
					EGL10.EGL_NO_CONTEXT, attrib_list);
		}

		@Override
		public void destroyContext(EGL10 egl, EGLDisplay display,
				EGLContext context) {
			// Marking the context lost makes the next onPause loop run NativeProcess at once
			// instead of after the 400 ms timeout.
			contextLost = true;
			DebugLog.log("", "EGL 2 destroy");
			egl.eglDestroyContext(display, context);
		}
	}

	private static class ConfigChooser implements GLSurfaceView.EGLConfigChooser {

		/**
		 * These minimum sizes apply only to the initial query; the second chooseConfig does the
		 * exact colour match.
		 */
		private static int[] configSpec = {
				EGL10.EGL_RED_SIZE, 4, 
				EGL10.EGL_GREEN_SIZE, 4,
				EGL10.EGL_BLUE_SIZE, 4, 
				EGL10.EGL_RENDERABLE_TYPE, 4,
				EGL10.EGL_NONE 
		};

		protected int redSize;
		protected int greenSize;
		protected int blueSize;
		protected int alphaSize;
		protected int depthSize;
		protected int stencilSize;
		private int[] value = new int[1];

		public ConfigChooser(int r, int g, int b, int a, int depth, int stencil) {
			redSize = r;
			greenSize = g;
			blueSize = b;
			alphaSize = a;
			depthSize = depth;
			stencilSize = stencil;
		}

		@Override
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
			int[] num_config = new int[1];
			// The first call passes no array, to learn how many configs match; the second call
			// fills an array of that size.
			egl.eglChooseConfig(display, configSpec, null, 0, num_config);
			int numConfigs = num_config[0];

			if (numConfigs <= 0) {
				throw new IllegalArgumentException("No configs match configSpec");
			}

			EGLConfig[] configs = new EGLConfig[numConfigs];
			egl.eglChooseConfig(display, configSpec, configs, numConfigs,
					num_config);
			return chooseConfig(egl, display, configs);
		}

		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display,
				EGLConfig[] configs) {
			// Returns the first config, in EGL's order, whose depth and stencil meet the minimums
			// and whose RGBA sizes match exactly. For example, an 8/8/8/8 config with depth 24
			// passes the depth test but is rejected for colour. Returns null when no config fits.
			for (EGLConfig config : configs) {
				int d = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
				int s = findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
				if ((d >= depthSize) && (s >= stencilSize)) {
					int r = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
					int g = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
					int b = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
					int a = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
					if ((r == redSize) && (g == greenSize) && (b == blueSize) && (a == alphaSize)) {
						return config;
					}
				}
			}
			return null;
		}

		private int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config,
									 int attribute, int defaultValue) {
			// Reuses the shared one-element array value. A failed query yields defaultValue 0,
			// which fails the depth minimum of 1.
			if (egl.eglGetConfigAttrib(display, config, attribute, value)) {
				return value[0];
			}
			return defaultValue;
		}
	}
}
