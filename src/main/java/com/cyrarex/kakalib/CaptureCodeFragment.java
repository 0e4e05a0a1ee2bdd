/*
 * Scanning fragment that owns the camera preview and sends frames to a ScanResultHandler. onResume
 * shows the camera dialog and opens the camera: on a background CameraOpenTask thread when a
 * surface exists, or else by adding a fresh SurfaceView and waiting for its callback. onPause
 * closes the driver again. The inScanning flag gates every frame request, and the ScanCallback
 * methods flip it, request frames, lock the located code rectangle or play a beep. Picking an
 * album image pauses scanning and passes the resolved path to resultHandler.onImagePicked.
 */
package com.cyrarex.kakalib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.cyrarex.kaka.decode.DecodeResult;
import com.cyrarex.kakalib.callback.ScanCallback;
import com.cyrarex.kakalib.camera.CameraManager;
import com.cyrarex.kakalib.util.KakaLibConfig;
import com.cyrarex.kakalib.util.Logger;
import com.cyrarex.kakalib.util.ResourceUtil;
import com.cyrarex.kakalib.util.ToastUtil;
import com.cyrarex.kakalib.util.dialog.CameraDialogHelper;
import com.cyrarex.kakalib.views.CameraLocateView;
import com.cyrarex.kakalib.views.KakaLibBarCodeScanView;
import com.drarino.browser.R;

import java.io.File;
import java.io.IOException;

/**
 * Fragment that opens the camera and scans for barcodes.
 */
public class CaptureCodeFragment extends Fragment implements ScanCallback {

	private FacingCallback facingCallback;
	/**
	 * True between onResume and onPause; initCamera2 and initCameraAndStartPreview open nothing
	 * while it is false.
	 */
	private boolean resumed;
	/**
	 * openCamera replaces this on every resume with one built from the application context;
	 * initCamera2 creates one only if it is still null.
	 */
	CameraManager cameraManager;
	CameraDialogHelper cameraDialogHelper;
	/**
	 * Read by openCamera to choose between opening the camera at once and waiting for
	 * surfaceCallback.
	 */
	boolean hasSurface;
	/**
	 * Master scan switch: requestOneFramePreview refuses to start the preview or request a frame
	 * while it is false.
	 */
	boolean inScanning;
	private SoundPool soundPool;
	/**
	 * Copied from KakaLibConfig in onCreate and passed through to openDriver.
	 */
	protected boolean frontPrecedence;
	/**
	 * Must be set before onCreate, because the CameraDialogHelper built there captures the value
	 * current at that moment.
	 */
	private ScanResultHandler resultHandler;

	// UI
	private View fragmentView;
	// UI
	SurfaceView surfaceView;
	KakaLibBarCodeScanView barCodeScanView;
	private CameraLocateView cameraLocateView;
	ImageButton torchButton;
	private View albumButton;
	private View topTipView;
	private View poweredByView;

	private SurfaceHolder.Callback surfaceCallback = new SurfaceCallback(this);// HOLDER回调
	private View.OnClickListener clickListener = new ViewClickListener(this);

	/**
	 * Scanning is paused first so no frame is requested while the chooser is open; request code 1
	 * is matched in onActivityResult.
	 */
	public void pickFromAlbum() {// 触发相册选择动作
		pauseScanning();
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, 1);
	}

	/**
	 * For a file URI the path comes straight from the URI; for any other scheme it comes from the
	 * MediaStore DATA column of the first row. Returns null when the intent or its URI is missing,
	 * when the file does not exist, or when any lookup throws, for example on an empty cursor.
	 */
	private String resolveImagePath(Intent data) {// 选择相片，获取正确的地址

		String path = null;
		try {
			if (data != null && data.getData() != null) {
				Uri mImageCaptureUri = data.getData();
				if ("file".equals(mImageCaptureUri.getScheme())) {
					path = mImageCaptureUri.getPath();
				} else {
					String[] pro = { MediaStore.Images.Media.DATA };
					Cursor cursor = getActivity().managedQuery(
							mImageCaptureUri, pro, null, null, null);
					int column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					path = cursor.getString(column_index);
				}
				// A path that does not exist on disk becomes null, so the caller shows the
				// no-image toast instead of decoding.
				File file = new File(path);
				if (file != null && file.exists()) {
					Logger.info("ScanFragment",
							"pick image file exists:" + file.exists());
					path = file.getAbsolutePath();
				} else {
					path = null;
				}
				Logger.info("ScanFragment", "pick image:" + path);
			}
		} catch (Exception ex) {
			Logger.error("TAG", "get image error:" + ex.getLocalizedMessage());
		}
		return path;
	}

	/**
	 * 初始化相机
	 */
	final void initCamera2(SurfaceHolder surfaceHolder, boolean frontPrecedence) {
		// Opens the driver only while the fragment is resumed and the camera is not already open.
		// An IOException, RuntimeException or OutOfMemoryError is reported through
		// cameraDialogHelper.onCameraError rather than propagated.
		Log.w("ScanFragment", "------initCamera() called");
		if (surfaceHolder == null) {
			throw new IllegalStateException("No SurfaceHolder provided");
		}
		if (cameraManager == null) {
			cameraManager = new CameraManager(getActivity());
		}
		if (cameraManager.isOpen()) {
			Log.w("ScanFragment",
					"------initCamera() while already open -- late SurfaceView callback?");
			return;
		}
		if (resumed) {
			try {
				cameraManager.openDriver(surfaceHolder, frontPrecedence);
			} catch (IOException ioe) {
				Log.w("ScanFragment", ioe);
				cameraDialogHelper.onCameraError();
				return;
			} catch (RuntimeException e) {
				Log.w("ScanFragment", "Unexpected error initializing camera", e);
				cameraDialogHelper.onCameraError();
				return;
			} catch (OutOfMemoryError e) {
				cameraDialogHelper.onCameraError();
			}
		}
	}

	/**
	 * 设置对焦框首次动画的显示
	 */
	private boolean setBarCodeViewVisibility(int v) {
		// Applies v only while target lock is enabled and otherwise forces INVISIBLE; returns
		// false only when the view has not been bound yet.
		if (barCodeScanView != null) {
			if (targetLockEnabled) {
				barCodeScanView.setVisibility(v);
			} else {
				barCodeScanView.setVisibility(View.INVISIBLE);
			}
			return true;
		}
		return false;
	}

	/**
	 * Gates both whether the scan box can be shown and whether lockTargetArea draws a decoded
	 * rectangle.
	 */
	private boolean targetLockEnabled = true;

	/**
	 * Looks views up by resource name through ResourceUtil; the album, info and torch buttons
	 * share clickListener.
	 */
	private void initViews(View view) {
		albumButton = view.findViewById(ResourceUtil.getId(getActivity(),
				"buttonQRDecodeGetPhotoFromAlbum", R.id.disabled));
		albumButton.setOnClickListener(clickListener); // 相册显示

		topTipView = view.findViewById(ResourceUtil.getId(getActivity(),
				"textViewTopTip", R.id.normal_mode));

		poweredByView = view.findViewById(ResourceUtil.getId(getActivity(),
				"poweredby", R.id.non_night_mode));

		// viewfinderView 加载，扫描框
		barCodeScanView = (KakaLibBarCodeScanView) view.findViewById(ResourceUtil.getId(getActivity(),
				"barCodeScanView", R.id.end));
		setBarCodeViewVisibility(View.VISIBLE);// 设置是否显示动画

		// 加载camera lock
		cameraLocateView = (CameraLocateView) view.findViewById(ResourceUtil.getId(getActivity(),
				"imageViewLock", R.id.portrait));
		// cameraLocateView is given the scan box, so barCodeScanView must be bound before this
		// line.
		cameraLocateView.setBoxView(barCodeScanView);

		torchButton = (ImageButton) view.findViewById(ResourceUtil.getId(getActivity(),
				"imageButtonScanTorch", R.id.landscape));
		updateFlashButton();

		view.findViewById(ResourceUtil.getId(getActivity(), "imageButtonInfo",
				R.id.enabled)).setOnClickListener(clickListener);
	}

	/**
	 * The camera is opened on a new thread so that the UI thread does not block; nothing starts
	 * once onPause has cleared resumed.
	 */
	private void initCameraAndStartPreview(boolean frontPrecedence) {

		Logger.debug("ScanFragment", "initCameraAndStartPreview frontPrecedence="
				+ frontPrecedence);
		if (resumed) {
			new Thread(
					new CameraOpenTask(CaptureCodeFragment.this,
							frontPrecedence)).start();
		}
	}

	/**
	 * Posts CameraStartTask to the UI thread only when a facing callback is set and the fragment
	 * is still attached; otherwise the outcome is only logged.
	 */
	final void onStartNewCameraFinished(boolean succ) {
		Logger.debug("ScanFragment", "startNewCameraFinish=" + succ);
		Logger.debug("ScanFragment",
				"startNewCameraFinish changeCameraFacingCallback="
						+ getFacingCallback());
		Logger.debug("ScanFragment",
				"startNewCameraFinish getActivity() != null ="
						+ (getActivity() != null));
		if (getFacingCallback() != null && getActivity() != null) {
			getActivity().runOnUiThread(new CameraStartTask(this, succ));
		}

	}

	/**
	 * With a surface ready, the camera opens immediately; otherwise a new SurfaceView is added and
	 * surfaceCallback is registered on it, so opening waits for the surface.
	 */
	private void openCamera() {
		Logger.info("ScanFragment", "&&&&&&showOpenCameraDialog end,hasSurface"
				+ hasSurface);
		cameraManager = new CameraManager(getActivity().getApplicationContext());
		if (hasSurface) {
			initCameraAndStartPreview(frontPrecedence);
		} else {
			Logger.info("ScanFragment", "------addCallback");
			addSurfaceView();
			SurfaceHolder surfaceHolder = surfaceView.getHolder();
			surfaceHolder.addCallback(surfaceCallback);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}

	/**
	 * Removes any earlier SurfaceView and inserts the new one at index 0, beneath the other
	 * children; the fragment's root view must be a ViewGroup.
	 */
	private void addSurfaceView() {
		ViewGroup lp = (ViewGroup) fragmentView;
		if (surfaceView != null) {
			lp.removeView(surfaceView);
		}
		surfaceView = new SurfaceView(getActivity());
		surfaceView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		lp.addView(surfaceView, 0);
	}

	/**
	 * Shows the camera dialog again and then releases the camera.
	 */
	private void closeCamera() {
		CameraDialogHelper.showDialog(getFragmentManager());
		stopCameraPreview();
		Logger.info("ScanFragment", "------cameraManager.closeDriver end");
		if (!hasSurface) {
			SurfaceHolder surfaceHolder = surfaceView.getHolder();
			surfaceHolder.removeCallback(surfaceCallback);
			hasSurface = false;
		}
	}

	/**
	 * Stops the current mode and the preview before closing the driver; does nothing if no manager
	 * was ever created.
	 */
	private void stopCameraPreview() {
		if (cameraManager != null) {
			Logger.info("ScanFragment", "--->?call stopCurrentMode");
			cameraManager.stopCurrentMode();
			Logger.info("ScanFragment", "--->?call stopPreview");
			cameraManager.stopPreview();
			Logger.info("ScanFragment", "--->?call closeDriver");
			cameraManager.closeDriver();
		}
	}

	/**
	 * Returns false without touching the camera when there is no manager or scanning is off.
	 * Otherwise it restarts the preview on the current surface, asks for one frame delivered to
	 * resultHandler, and shows the locate view if the scan box is hidden. Any exception is printed
	 * and reported as false.
	 */
	private boolean requestOneFramePreview() {
		boolean isCallbackSuccess = true;
		Logger.debug("ScanFragment", "requestOneFramePreviewCallback...inScanning="
				+ inScanning + ",cameraManager==null" + (cameraManager == null)
				+ "");
		if (cameraManager == null) {
			return isCallbackSuccess = false;
		}

		if (!inScanning) {
			return isCallbackSuccess = false;
		}

		try {
			cameraManager.startPreview(surfaceView.getHolder());
			cameraManager.requestPreviewFrame(resultHandler);
			if (barCodeScanView != null
					&& barCodeScanView.getVisibility() != View.VISIBLE) {
				showCameraLocate();
			}
		} catch (Exception e) {
			e.printStackTrace();
			isCallbackSuccess = false;
		}
		return isCallbackSuccess;
	}

	private void stopScanning() {
		setInScanning(false);// 扫描开关
		hideScanHint();// 隐藏扫描动画
	}

	/**
	 * Runs ScanHideTask on the UI thread; it is skipped when the fragment is detached and
	 * getActivity() returns null.
	 */
	private void hideScanHint() {

		if (getActivity() != null) {
			getActivity().runOnUiThread(new ScanHideTask(this));
		}
	}

	/**
	 * Allows up to 10 streams on the system audio stream; this is the only load into the pool, and
	 * playBeep plays it by sound ID 1.
	 */
	private void initSoundPool() {
		soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		soundPool.load(getActivity(),
				ResourceUtil.getRawId(getActivity(), "kakalib_scan",
						R.animator.context_menu_enter), 1);
	}

	/**
	 * Plays at full left and right volume, priority 0, with no loop and normal rate.
	 */
	private void playBeep() {
		soundPool.play(1, 1, 1, 0, 0, 1);
	}

	/**
	 * Posts CameraLocateTask to the UI thread, so callers need not be on it; the fragment must be
	 * attached.
	 */
	private void showCameraLocate() {
		getActivity().runOnUiThread(new CameraLocateTask(this));
	}

	/**
	 * Hides the torch on devices without a camera flash. Otherwise it resets the tag to false and
	 * restores the normal icon, so after each resume the button starts from the off state that
	 * toggleTorch reads.
	 */
	protected void updateFlashButton() {// 更新闪光灯
		PackageManager pm = getActivity().getPackageManager();
		if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			torchButton.setVisibility(View.GONE);
		} else {
			torchButton.setTag(false);
			torchButton.setImageResource(ResourceUtil.getDrawableId(getActivity(),
					"kakalib_scan_flashlight_normal", R.drawable.bottom_tip_action_button));
			torchButton.setOnClickListener(clickListener);
		}

	}

	/**
	 * Inverts the Boolean tag, so false becomes true. The view is disabled before FlashToggleTask
	 * starts on a new thread with the new value.
	 */
	public void toggleTorch(View v) {// 闪光灯打开关闭
		Boolean tag = !(Boolean) v.getTag();
		v.setEnabled(false);
		new Thread(new FlashToggleTask(this, tag, v)).start();
	}

	/**
	 * Turns the decoded x, y, width and height into a Rect. For example, x=40, y=60, width=200 and
	 * height=100 give left 40, top 60, right 240 and bottom 160. Results with zero width or
	 * height, or any result while target lock is off, are ignored. The camera resolution is handed
	 * to the locate view together with the rect.
	 */
	public void lockTargetArea(DecodeResult result) {
		Logger.debug("ScanFragment", "lockTargetArea start");
		boolean isResultVaild;
		Rect rect = new Rect();
		isResultVaild = targetLockEnabled && result.width != 0
				&& result.height != 0;
		if (isResultVaild) {
			rect.left = result.x;
			rect.right = result.x + result.width;
			rect.top = result.y;
			rect.bottom = result.y + result.height;
			Logger.debug("ScanFragment", "lockTargetArea to rect " + rect);
			cameraLocateView.setCameraResolution(cameraManager.getCameraResolution());
			cameraLocateView.setRects(rect);
			Logger.debug("ScanFragment", "lockTargetArea end");
		}
	}

	public void setResultHandler(ScanResultHandler resultHandler) {
		this.resultHandler = resultHandler;
	}

	public void setInScanning(boolean inScanning) {
		this.inScanning = inScanning;
	}

	/**
	 * Locks the target area and always returns false.
	 */
	@Override
	public boolean onDecodeResult(DecodeResult result) {
		lockTargetArea(result);
		return false;
	}

	/**
	 * Only turns the switch on; no frame is requested here.
	 */
	@Override
	public boolean resumeScanning() {
		setInScanning(true);// 扫描总开关
		return true;
	}

	/**
	 * Re-enables scanning. Only if the camera is open does it then show the locate view and
	 * request a frame, returning that request's outcome; with the camera closed it returns false.
	 */
	@Override
	public boolean restartPreviewModeAndRequestOneFrame() {
		if (resumeScanning()) {
			Logger.debug("ScanFragment", "restartPreviewModeAndRequestOneFrame...");
			if (cameraManager != null && cameraManager.isOpen()) {
				showCameraLocate();
				return requestOneFramePreview();
			}
		}
		return false;
	}

	/**
	 * The outcome of the request is discarded; this always returns false.
	 */
	@Override
	public boolean requestOneFrame() {
		requestOneFramePreview();
		return false;
	}

	@Override
	public boolean pauseScanning() {
		stopScanning();
		return false;
	}

	@Override
	public boolean playScanSound() {
		playBeep();
		return false;
	}

	public FacingCallback getFacingCallback() {
		return facingCallback;
	}

	/**
	 * For request 1, a usable path goes to resultHandler and scanning stays paused. A cancel, an
	 * unresolvable URI or a missing file turns scanning back on and shows the no-image toast.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				String path = resolveImagePath(data);
				if (!TextUtils.isEmpty(path)) {
					resultHandler.onImagePicked(path);
					return;
				}
			}
			setInScanning(true);
			ToastUtil.show(
					getActivity(),
					ResourceUtil.getStringId(getActivity(), "kakalib_no_image_obtain",
							2131165211));
		}
	}

	/**
	 * Loads the config before reading frontPrecedence from it; scanning starts enabled.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		KakaLibConfig.init(getActivity());// 初始化config信息
		cameraDialogHelper = new CameraDialogHelper(getActivity(), resultHandler);
		initSoundPool();
		frontPrecedence = KakaLibConfig.frontPrecedence;
		Logger.debug("ScanFragment", "frontPrecedence " + frontPrecedence);
		setInScanning(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.info("ScanFragment", "&&&&&&onCreateView");
		fragmentView = inflater.inflate(ResourceUtil.getLayoutId(
				getActivity(),
				"kakalib_capture_fragment",
				R.layout.activity_manage_space), container, false);
		Logger.info("ScanFragment", "&&&&&&onCreateView inflate end");
		initViews(fragmentView);
		Logger.info("ScanFragment", "&&&&&&onCreateView initViews end");
		return fragmentView;
	}

	/**
	 * resumed is cleared first, so initCamera2 will not open the driver from a late callback; the
	 * camera is closed before super.onPause.
	 */
	@Override
	public void onPause() {
		resumed = false;
		Logger.info("ScanFragment", "------onPause");
		hideScanHint();
		closeCamera();
		Logger.info("ScanFragment", "------onPause end");
		super.onPause();
	}

	/**
	 * resumed is set before openCamera, because the opening paths do nothing while it is false.
	 */
	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
		Logger.info("ScanFragment", "&&&&&&Resume");
		CameraDialogHelper.showDialog(getFragmentManager());// 显示相机开关的dialog
		openCamera();// 打开摄像头
		updateFlashButton();// 更新闪光灯
		Logger.info("ScanFragment", "&&&&&&Resume end");
	}

	/**
	 * Stores nothing, so a recreated fragment starts from its defaults.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

	}

	@Override
	public void onStop() {
		Logger.info("ScanFragment", "------onStop");
		// Dismisses the camera dialog that onResume and closeCamera show.
		CameraDialogHelper.dismissDialog(getFragmentManager());
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Releases the pool loaded in onCreate; playBeep must not be called after this.
		if (soundPool != null) {
			soundPool.release();
		}
		super.onDestroy();
	}

}
