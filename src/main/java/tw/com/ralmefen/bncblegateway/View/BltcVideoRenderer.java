package tw.com.ralmefen.bncblegateway.View;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.WindowManager;

import com.zenribex.sdk.FisheyeRender;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

/**
 * Renders camera frames through a FisheyeRender on a GLSurfaceView. The SurfaceTexture built on
 * the render's texture receives frames, and onDrawFrame latches them before drawing. It can also
 * grab a one-shot screenshot and pass it to the Callback.
 */
public class BltcVideoRenderer implements GLSurfaceView.Renderer,
		SurfaceTexture.OnFrameAvailableListener {

	private int windowWidth;// 視窗寬
	private int windowHeight;// 視窗高
	private int surfaceWidth;// GLSurfaceView size
	private int surfaceHeight;// GLSurfaceView size
	/**
	 * Default SurfaceTexture buffer size, used when the static width and height have not both been
	 * set.
	 */
	private static final int videoWidth = 960;
	private static final int videoHeight = 960;
	private boolean updateSurface = false;
	/**
	 * Static, so every instance adds to one frame tally. onDrawFrame raises it and getCount reads
	 * it and resets it.
	 */
	private static int count = 0;

	private static final int viewModel = 1;
	private FisheyeRender mFisheyeRender;// 畫面矯正
	private SurfaceTexture mSurfaceTexture;// 顯示用
	/**
	 * Raised by onFrameAvailable and read on the GL thread in onDrawFrame, hence volatile.
	 */
	private volatile int updateTexImageCounter = 0;
	/**
	 * Counts frames already latched with updateTexImage. When it differs from
	 * updateTexImageCounter, frames are waiting.
	 */
	private int updateTexImageCompare = 0;
	private GL10 gl;
	private boolean screenshot;

	/**
	 * Static fields shared by all instances. They set the SurfaceTexture buffer size in
	 * onSurfaceCreated.
	 */
	public static int width;
	public static int height;

	public static void setWidthHeight(int width, int height) {
		BltcVideoRenderer.width = width;
		BltcVideoRenderer.height = height;
	}

	public int getAttrHeight() {
		return height;
	}

	public int getAttrWidth() {
		return width;
	}

	public void setScreenshot(boolean screenshot) {
		this.screenshot = screenshot;
	}

	public BltcVideoRenderer(Context context) {
		WindowManager manager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		windowWidth = manager.getDefaultDisplay().getWidth();
		windowHeight = manager.getDefaultDisplay().getHeight();

		mFisheyeRender = new FisheyeRender();
		screenshot = false;
	}

	public BltcVideoRenderer(Context context, AttributeSet attrs) {
		WindowManager manager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);

		// Layout attributes are read only while both sizes are still zero, so an earlier
		// setWidthHeight call takes precedence.
		if (width == 0 && height == 0) {
			TypedArray typedArray = context.obtainStyledAttributes(attrs,
					R.styleable.BltcGLSurfaceView);
			width = typedArray.getInteger(R.styleable.BltcGLSurfaceView_videoWidth, 0);
			height = typedArray.getInteger(R.styleable.BltcGLSurfaceView_videoHeight, 0);
			typedArray.recycle(); // 重複使用;
		}
		windowWidth = manager.getDefaultDisplay().getWidth();
		windowHeight = manager.getDefaultDisplay().getHeight();

		mFisheyeRender = new FisheyeRender();
		screenshot = false;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		ShowMessenge.DbgLogError(getClass().getSimpleName(),
				"onSurfaceCreated width: " + width +", height: " + height);
		// The surface can be created again, for example after the GL context is lost, so the old
		// texture is released first.
		if (mSurfaceTexture != null) {
			mSurfaceTexture.release();
		}
		// If width or height is zero, the buffer falls back to 960x960. Otherwise it uses the
		// static width and height.
		if (width != 0 && height != 0) {
			mFisheyeRender.initFisheyeRender(windowWidth, windowHeight);
			mSurfaceTexture = new SurfaceTexture(
					mFisheyeRender.getTextureId());
			mSurfaceTexture.setDefaultBufferSize(width, height);
			mSurfaceTexture.setOnFrameAvailableListener(this);
		} else {
			mFisheyeRender.initFisheyeRender(windowWidth, windowHeight);
			mSurfaceTexture = new SurfaceTexture(
					mFisheyeRender.getTextureId());
			mSurfaceTexture.setDefaultBufferSize(videoWidth, videoHeight);
			mSurfaceTexture.setOnFrameAvailableListener(this);
		}
		synchronized (this) {
			updateSurface = false;
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		ShowMessenge.DbgLogError(getClass().getSimpleName(), "onSurfaceChanged");
		mFisheyeRender.onSurfaceChanged(width, height);
		// Tells the owner that GL is ready on each surface change, which also covers the first
		// sizing after creation.
		mCallback.initGLSucceed();
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if (mSurfaceTexture != null
				&& updateTexImageCompare != updateTexImageCounter) {
			// Latches one image for each frame reported since the last draw. For example, counter
			// 3 and compare 1 give two updateTexImage calls before drawing.
			while (updateTexImageCompare != updateTexImageCounter) {
				mSurfaceTexture.updateTexImage();
				updateTexImageCompare++;
			}

			if (screenshot) {
				int screenshotSize = this.surfaceWidth * surfaceHeight;
				// Four bytes per RGBA pixel. A 1080x1920 surface needs 2,073,600 pixels, or
				// 8,294,400 bytes.
				ByteBuffer bb = ByteBuffer.allocateDirect(screenshotSize * 4);
				bb.order(ByteOrder.nativeOrder());
				gl.glReadPixels(0, 0, this.surfaceWidth, surfaceHeight,
						GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bb);
				int pixelsBuffer[] = new int[screenshotSize];
				bb.asIntBuffer().get(pixelsBuffer);

				Bitmap bitmap = Bitmap.createBitmap(this.surfaceWidth,
						surfaceHeight, Bitmap.Config.RGB_565);
				// glReadPixels returns rows from the bottom up. Starting at the last row's offset
				// with a negative stride flips the image upright.
				bitmap.setPixels(pixelsBuffer, screenshotSize - this.surfaceWidth,
						-this.surfaceWidth, 0, 0, this.surfaceWidth, surfaceHeight);

				short sBuffer[] = new short[screenshotSize];
				ShortBuffer sb = ShortBuffer.wrap(sBuffer);
				bitmap.copyPixelsToBuffer(sb);

				// Making created bitmap (from OpenGL points) compatible with
				// Android bitmap
				for (int i = 0; i < screenshotSize; ++i) {
					short v = sBuffer[i];
					// Swaps the 5-bit low and high colour fields of each RGB565 pixel and keeps
					// the 6-bit middle field. For example, 0x001F becomes 0xF800.
					sBuffer[i] = (short) (((v & 0x1f) << 11) | (v & 0x7e0) | ((v & 0xf800) >> 11));
				}
				// copyPixelsToBuffer moved the buffer position to the end, so it must be rewound
				// before copying the pixels back.
				sb.rewind();
				bitmap.copyPixelsFromBuffer(sb);

				// The flag is cleared after one capture, so each setScreenshot(true) yields one
				// bitmap.
				screenshot = false;
				if (mCallback != null)
					mCallback.getBitmap(bitmap);
			}
		}
		synchronized (this) {
			// Counts drawn frames. With viewModel equal to 1, each draw adds one.
			count += viewModel;
		}
		mFisheyeRender.onDrawFrame();
	}

	/**
	 * Returns the frames drawn since the previous call and resets the tally. Polling once a second
	 * gives frames per second.
	 */
	public int getCount() {
		synchronized (this) {
			int tmp = count;
			count = 0;
			return tmp;
		}
	}

	/**
	 * Gives the capture area used by screenshots. It should be nonzero before a screenshot is
	 * requested, because createBitmap rejects zero dimensions.
	 */
	public void setSize(int width, int height) {
		ShowMessenge.DbgLogError(getClass().getSimpleName(), "width: "+ width + ", height: "+height);
		this.surfaceWidth = width;
		this.surfaceHeight = height;
	}

	/**
	 * Releases the render and the texture. After this, getSurfaceTexture returns null until the
	 * surface is created again.
	 */
	public void onDestroy() {
		mFisheyeRender.onDestroy();
		if (mSurfaceTexture != null) {
			mSurfaceTexture.release();
			mSurfaceTexture = null;
		}
	}

	public void setPlayMode(int mode) {
		if (mFisheyeRender != null) {
			mFisheyeRender.setPlayMode(mode);
		}
	}

	public void muOnScale(float scale) {
		if (mFisheyeRender != null) {
			mFisheyeRender.muOnScale(scale);
		}
	}

	public void muOnDoubleTap() {

	}

	public void muOnScaleBegin() {
		mFisheyeRender.muOnScaleBegin();
	}

	public void muOnScaleEnd() {
		mFisheyeRender.muOnScaleEnd();
	}

	public void muOnScroll(float dx, float dy) {
		if (mFisheyeRender != null) {
			mFisheyeRender.muOnScroll(dx, dy);
		}
	}

	public void muOnFling(float velocityX, float velocityY) {
		if (mFisheyeRender != null) {
			mFisheyeRender.muOnFling(velocityX, velocityY);
		}
	}

	public void onSingleTapConfirmed() {
	}

	public void muOnDown(float px, float py) {
		if (mFisheyeRender != null) {
			mFisheyeRender.muOnDown(px, py);
		}
	}

	public void muOnPinch(float dx0, float dy0, float dx1, float dy1) {
		if (mFisheyeRender != null) {
			mFisheyeRender.muOnPinch(dx0, dy0, dx1, dy1);
		}
	}

	public void updateRotate(float pitch, float heading) {
		mFisheyeRender.updateRotate(pitch, heading);
	}

	public void muOnSingleTapUp() {
		mFisheyeRender.muOnSingleTapUp();
	}

	/**
	 * Returns null before onSurfaceCreated has run and after onDestroy or destory.
	 */
	public SurfaceTexture getSurfaceTexture() {
		return mSurfaceTexture;
	}

	public void setCameraView(int viewID) {
		mFisheyeRender.setCameraView(viewID);
	}

	public final void setRotationDegree(float degree) {
		mFisheyeRender.setRotationDegree(degree);
	}

	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	private Callback mCallback;

	/**
	 * Both methods are called from the renderer's GL callbacks, so implementations run on that
	 * thread.
	 */
	public interface Callback {
		void initGLSucceed();

		void getBitmap(Bitmap bitmap);
	}

	@Override
	public void onFrameAvailable(SurfaceTexture video_texture) {
		synchronized (this) {
			updateTexImageCounter++;
		}
	}

	/**
	 * Same teardown as onDestroy, but it checks for a null render first.
	 */
	public final void destory() {
		if (mFisheyeRender != null) {
			mFisheyeRender.onDestroy();
		}
		if (mSurfaceTexture != null) {
			mSurfaceTexture.release();
			mSurfaceTexture = null;
		}
	}
}
