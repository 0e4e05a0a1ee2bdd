/*
 * Runs a camera-based code scanner inside a fragment and implements the ScanCallback methods that
 * start, pause and restart scanning. onResume creates a SurfaceView when no surface exists, and
 * its surfaceCreated callback opens the camera and starts the preview on a background thread. Each
 * time scanning is allowed, one preview frame is requested and handed to scanDecoder. The flags
 * inScanning, hasSurface and isResumed are shared between the UI thread and worker threads and
 * decide whether frames are requested and whether the camera may open. Separately, the user can
 * pick an image from an album for the decoder, or toggle the torch.
 */
package com.cyrarex.kakalib;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.cyrarex.kaka.decode.DecodeResult;
import com.cyrarex.kakalib.views.CameraLocateView;
import com.cyrarex.kakalib.views.KakaLibBarCodeScanView;
import com.opera.android.barcode.BarcodeActivity;

import java.io.File;
import java.io.IOException;

import unnamed.CameraConfiguration;
import unnamed.CameraManager;
import unnamed.ChangeCameraFacingCallback;
import unnamed.IoUtils;
import unnamed.KakaLibConfig;
import unnamed.LogUtils;
import unnamed.MainViewHelper;
import unnamed.MainViewHelper$2;
import unnamed.ScanCallback;
import unnamed.ScanDecoder;
import unnamed.ScanDecoder$2;

public class OperaCaptureCodeFragment extends Fragment implements ScanCallback{

    /**
     * A new instance is created on every onResume and released in onPause; the camera thread also
     * creates one if it is still null when it runs.
     */
    CameraManager cameraManager;
    /**
     * The preferred camera facing passed to openDriver, copied from KakaLibConfig in onCreate.
     */
    protected boolean frontPrecedence;
    SurfaceView surfaceView ;
    /**
     * surfaceCreated sets this and surfaceDestroyed clears it; onResume uses it to choose between
     * starting the camera at once and waiting for a new surface.
     */
    boolean hasSurface;
    private View rootView;

    KakaLibBarCodeScanView barCodeScanView;
    private CameraLocateView cameraLocateView;
    ImageButton flashButton;

    private View albumButton;
    private View topTipView;
    private View poweredByView;

    /**
     * Created in onCreate for up to 10 streams; the scan sound is loaded there once and played by
     * playBeep.
     */
    private SoundPool soundPool;

    public ChangeCameraFacingCallback changeCameraFacingCallback;
    MainViewHelper mainViewHelper;
    public ScanDecoder scanDecoder;
	
	 /**
	  * Layouts and views are looked up by resource name through IoUtils; initViews must run after
	  * inflation because it searches rootView.
	  */
	 @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		LogUtils.info("ScanFragment", "&&&&&&onCreateView");

        rootView = inflater.inflate(IoUtils.getLayoutId(C, "kakalib_capture_fragment"), container, false);
        LogUtils.info("ScanFragment", "&&&&&&onCreateView inflate end");

        initViews();
        LogUtils.info("ScanFragment", "&&&&&&onCreateView initViews end");
        
        return rootView;
    }
	 
	 /**
	  * Looks up each child view by name, links cameraLocateView to barCodeScanView and sends
	  * album, info and torch clicks to the shared clickListener.
	  */
	 private void initViews(){
	    	
	    	final View inflateView = rootView;
	    	
	        albumButton = inflateView.findViewById(IoUtils.getViewId(C, "buttonQRDecodeGetPhotoFromAlbum"));
	        albumButton.setOnClickListener(clickListener);

	        topTipView = inflateView.findViewById(IoUtils.getViewId(C, "textViewTopTip"));
	        poweredByView = inflateView.findViewById(IoUtils.getViewId(C, "poweredby"));

	        barCodeScanView = (KakaLibBarCodeScanView) inflateView.findViewById(IoUtils.getViewId(C, "barCodeScanView"));
	        // Goes through setScanViewVisibility, so the view becomes visible only while
	        // scanViewVisible is true.
	        setScanViewVisibility(View.VISIBLE);

	        cameraLocateView = (CameraLocateView) inflateView.findViewById(IoUtils.getViewId(C, "imageViewLock"));
	        cameraLocateView.setBoxView(barCodeScanView);

	        flashButton = (ImageButton) inflateView.findViewById(IoUtils.getViewId(C, "imageButtonScanTorch"));
	        setupFlashButton();
	        
	        View infoButton = inflateView.findViewById(IoUtils.getViewId(C, "imageButtonInfo"));
	        infoButton.setOnClickListener(clickListener);
	    }

    /**
     * Gates frame requests: requestOneFramePreview asks the camera for a frame only while this is
     * true, and pauseScanning is the only method that clears it.
     */
    boolean inScanning;

    /**
     * Only raises the flag; the next restart or requestPreviewFrame call actually requests a
     * frame.
     */
    @Override
    public boolean startScanning() {
        inScanning = true;
        return true;
    }

    /**
     * Returns true only when a manager exists, its driver is open and the one-frame request went
     * through; the flag stays set even on false, so a later camera start can still request a
     * frame.
     */
    @Override
    public boolean restartPreviewAndRequestOneFrame() {
        inScanning = true;
        boolean result = false;
        LogUtils.debug("ScanFragment", "restartPreviewModeAndRequestOneFrame...");
        if (cameraManager != null) {
            if (cameraManager.isOpen()) {
                showScanView();
                result = requestOneFramePreview();
            }
        }
        return result;
    }

    /**
     * Receives the album picker result; request code 1 matches the one passed by the album branch
     * of clickListener, and any other request code is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        if (requestCode == 1) {
            if (resultCode == -1) {
                // Null when the intent carries no data, the lookup throws or the file does not
                // exist.
                String imagPath = getImagePathFromIntent(result);

                if (!TextUtils.isEmpty(imagPath)) {
                    // decode the picked image in the background
                    if (scanDecoder.decoder != null) {
                        // The path is submitted only when a decoder exists; either way the method
                        // returns here without touching inScanning.
                        scanDecoder.taskExecutor.execute(new ScanDecoder$2(scanDecoder, imagPath), new Void[0]);
                    }
                    return;
                }
            }
            // Reached for any other result code or an empty path; pauseScanning cleared the flag
            // before the picker opened, so scanning is enabled again and a no-image toast is
            // shown.
            inScanning = true;
            IoUtils.showToast(C,IoUtils.getString(C,"kakalib_no_image_obtain"));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	// Must run before frontPrecedence is read from KakaLibConfig below.
    	KakaLibConfig.init(C);

        // init MainViewHelper
        mainViewHelper = new MainViewHelper(C ,scanDecoder);

        // The third argument is the sample-rate quality setting; the pool itself is only used by
        // playBeep.
        soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        soundPool.load(C ,IoUtils.getResourceId(C,"raw", "kakalib_scan"), 1);

    	frontPrecedence = KakaLibConfig.frontPrecedence;
    	LogUtils.debug("ScanFragment", "frontPrecedence "+frontPrecedence);
        
        // Scanning starts enabled, so the first successful camera start requests a frame.
        inScanning = true;
    }
    
    /**
     * When false, setScanViewVisibility forces the scan view invisible and lockTargetArea ignores
     * results.
     */
    private boolean scanViewVisible = true;
    @Override
    public boolean lockTargetArea(DecodeResult decodeResult) {
        LogUtils.debug("ScanFragment", "lockTargetArea start");
        if (scanViewVisible&& decodeResult.width != 0 && decodeResult.height != 0) {
            Rect rect = new Rect();

            rect.left = decodeResult.x;
            rect.right = decodeResult.x + decodeResult.width;
            rect.top = decodeResult.y;
            rect.bottom = decodeResult.y + decodeResult.height;
            LogUtils.debug("ScanFragment", "lockTargetArea to rect " + rect);

            // Relies on cameraManager being non-null, as it is after onResume; the locate view
            // gets the camera resolution together with the rect.
            CameraConfiguration configuration = cameraManager.configManager;
            LogUtils.debug("CameraConfiguration", "cameraPreviewPointResolution = " + configuration.cameraResolution);
            cameraLocateView.setCameraResolution(configuration.cameraResolution);
            cameraLocateView.setRects(rect);
            LogUtils.debug("ScanFragment", "lockTargetArea end");
        }

        return false;
    }

    /**
     * Requests the next frame but reports false whatever the outcome.
     */
    @Override
    public boolean requestPreviewFrame() {
        requestOneFramePreview();
        return false;
    }
    /**
     * Once the flag is cleared, requestOneFramePreview stops asking for frames; the view is hidden
     * through a UI-thread post.
     */
    @Override
    public boolean pauseScanning() {
        inScanning = false;
        hideScanView();
        return false;
    }

    @Override
    public boolean playBeep() {
    	// Plays sample ID 1 at full left and right volume, priority 0, with no loop and at normal
    	// rate.
    	soundPool.play(1, 1, 1, 0, 0, 1);
        return false;
    }

    /**
     * True between onResume and onPause; initCameraAndStartPreview checks it before spawning its
     * thread and again before opening the driver, so a late surface callback does not open the
     * camera after a pause.
     */
    boolean isResumed;
    
    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        LogUtils.info("ScanFragment", "&&&&&&Resume");

        MainViewHelper.showOpenCameraDialog(B);
        LogUtils.info("ScanFragment", "&&&&&&showOpenCameraDialog end,hasSurface"+hasSurface);

        // Built from the application context on each resume, because onPause closed the previous
        // driver.
        cameraManager = new CameraManager(C.getApplicationContext());

        // With a live surface the camera starts now; otherwise a fresh SurfaceView is inserted at
        // index 0, beneath the other children, and the start happens in surfaceCreated.
        if (hasSurface) {
            initCameraAndStartPreview(frontPrecedence);
        } else {
            LogUtils.info("ScanFragment", "------addCallback");
            ViewGroup viewGroup = (ViewGroup) rootView;
            // Removes the previous SurfaceView so the layout holds only one preview surface.
            if (surfaceView != null) {
                viewGroup.removeView(surfaceView);
            }

            surfaceView = new SurfaceView(this.C);
            surfaceView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            viewGroup.addView(surfaceView,0);

            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfaceHolder.addCallback(surfaceCallback);
            surfaceHolder.setType(3);
        }

        // Resets the torch button to off on each resume, matching the driver that onPause closed.
        setupFlashButton();

        LogUtils.info("ScanFragment", "&&&&&&Resume end");
    }

    /**
     * Saves nothing, and super is not called, so no fragment state goes into outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * The camera is released in a fixed order before super.onPause: stop the current mode, then
     * the preview, then close the driver.
     */
    @Override
    public void onPause() {
        isResumed = false;
        LogUtils.info("ScanFragment", "------onPause");
        hideScanView();
        MainViewHelper.showOpenCameraDialog(B);
        
        if(cameraManager!=null){
            LogUtils.info("ScanFragment", "--->?call stopCurrentMode");
            cameraManager.stopCurrentMode();
            LogUtils.info("ScanFragment", "--->?call stopPreview");
            cameraManager.stopPreview();
            LogUtils.info("ScanFragment", "--->?call closeDriver");
            cameraManager.closeDriver();
        }
        
        LogUtils.info("ScanFragment", "------cameraManager.closeDriver end");
        if (!hasSurface) {

            SurfaceHolder surHolder = surfaceView.getHolder();
            surHolder.removeCallback(surfaceCallback);

            this.hasSurface = false;
        }
        LogUtils.info("ScanFragment", "------onPause end");
        
        super.onPause();
    }

    @Override
    public void onStop() {
        LogUtils.info("ScanFragment", "------onStop");
        super.onStop();
    }

    /**
     * Opens the driver and starts the preview off the UI thread, returning at once when the
     * fragment is not resumed. Open failures (IOException, RuntimeException, OutOfMemoryError) and
     * a failed preview start end in the open-camera failure text instead of an exception.
     */
    private void initCameraAndStartPreview(final boolean frontPrecedence) {
        LogUtils.debug("ScanFragment", "initCameraAndStartPreview frontPrecedence=" + frontPrecedence);
        if (!isResumed) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {

                boolean started = false;

                // Read from whichever SurfaceView is current when the thread runs.
                SurfaceHolder surHolder = surfaceView.getHolder();
                if (surHolder == null) {
                    throw new IllegalStateException("No SurfaceHolder provided");
                }

                if (cameraManager == null) {
                    cameraManager = new CameraManager(C);
                }

                // isResumed is checked again because the fragment may have paused after the thread
                // was started.
                if (!cameraManager.isOpen() && isResumed) {
                    try {
                        cameraManager.openDriver(surHolder, frontPrecedence);
                    } catch (IOException ioe) {
                        mainViewHelper.setOpenCameraFailText();
                    } catch (RuntimeException ioe) {
                        mainViewHelper.setOpenCameraFailText();
                    }
                    catch (OutOfMemoryError e) {
                        mainViewHelper.setOpenCameraFailText();
                    }
                }

                // A preview start failure is only logged, leaves started false and so leads to the
                // failure text below.
                if (cameraManager != null && cameraManager.isOpen()) {
                    try {
                        cameraManager.startPreview();
                        started = true;
                    } catch (Exception e) {
                        LogUtils.error("ScanFragment", e.getLocalizedMessage());
                    }
                }
                if (started) {

                    // dismiss the open-camera dialog
                    MainViewHelper helper = mainViewHelper;
                    LogUtils.debug("MainViewHelper", "dismissOpenCameraDialog");
                    helper.activity.runOnUiThread(new MainViewHelper$2(helper));

                    // A frame is requested only if scanning was not paused while the camera was
                    // opening.
                    if (inScanning) {
                        restartPreviewAndRequestOneFrame();
                    }
                } else {
                    mainViewHelper.setOpenCameraFailText();
                }


                LogUtils.debug("ScanFragment", "startNewCameraFinish=" + started);

                LogUtils.debug("ScanFragment", "startNewCameraFinish changeCameraFacingCallback=" + changeCameraFacingCallback);
                LogUtils.debug("ScanFragment", "startNewCameraFinish getActivity() != null =" + (C!= null));
                
                // Posted whenever a facing callback is set, whether or not the start succeeded;
                // the callback object itself is not invoked, only the static
                // BarcodeActivity.onCameraStartFinished.
                if (changeCameraFacingCallback!= null && C!= null) {
                    C.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        	BarcodeActivity.onCameraStartFinished();
                        }
                    });
                }

                LogUtils.debug("ScanFragment", "inScanning=" + inScanning);
            }
        }).start();
    }

    /**
     * Surface events drive the camera start: creation sets hasSurface and starts the camera, size
     * changes are only logged, and destruction clears hasSurface so the next onResume builds a new
     * SurfaceView.
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(final SurfaceHolder holder) {
            LogUtils.info("ScanFragment", "------ WARNING *** surfaceCreated() ");

            if (holder == null) {
                LogUtils.error("ScanFragment", "----- WARNING *** surfaceCreated() gave us a null surface!");
            }

            if (!hasSurface) {
                hasSurface = true;
            }

            initCameraAndStartPreview(frontPrecedence);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            LogUtils.info("ScanFragment", "------ WARNING *** surfaceChanged() ");
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            hasSurface = false;
        }
    };

    /**
     * One listener serves the torch, album and info buttons, told apart by comparing view IDs
     * looked up by name; there is no info branch, so info clicks do nothing here.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {

            int vId = view.getId();
            if (vId == IoUtils.getViewId(C,"imageButtonScanTorch")) {

                // The tag holds the current torch state as a Boolean, set to false by
                // setupFlashButton, and the new state is its negation. The button stays disabled
                // until the background toggle finishes, which blocks double toggles.
                final boolean turnOnFlashLight = !(Boolean) view.getTag();
                view.setEnabled(false);

    			// setTorch runs on a worker thread; the tag and icon change on the UI thread only
    			// after the call returns, so they show the state that was just applied.
    			new Thread(new Runnable() {
					
					@Override
					public void run() {
				        if (cameraManager != null) {
			                LogUtils.debug("TAG", "start set flashLight");
			                if (cameraManager != null) {
			                    cameraManager.setTorch(turnOnFlashLight);
			                    LogUtils.debug("TAG", "end set flashLight");
								C.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										view.setTag(turnOnFlashLight);
					                    if (turnOnFlashLight) {
					                        flashButton.setImageResource(IoUtils.getDrawableId(C,"kakalib_scan_flashlight_effect"));
					                    } else {
					                        flashButton.setImageResource(IoUtils.getDrawableId(C,"kakalib_scan_flashlight_normal"));
					                    }
					                    view.setEnabled(true);
									}
								});
			
			                }
			            }
					}
				}).start();

            } else if (vId == IoUtils.getViewId(C,"buttonQRDecodeGetPhotoFromAlbum")) {
                //pick from album
                pauseScanning();
                // Scanning is paused first so no frames are decoded while the picker is open; the
                // result comes back to onActivityResult.
                Intent intent = new Intent("android.intent.action.GET_CONTENT");
                intent.setType("image/*");
                if(C == null) {
                    throw new IllegalStateException("Fragment " + OperaCaptureCodeFragment.this + " not attached to Activity");
                }
                C.startActivityFromFragment(OperaCaptureCodeFragment.this,intent, 1);

            }
        }
    };

    /**
     * File URIs give their path directly; other URIs are queried for the first row's "_data"
     * column. The result is null when there is no data, when the file does not exist, or when any
     * exception is thrown (such as an empty cursor or a missing column), and exceptions are
     * logged.
     */
    private String getImagePathFromIntent(Intent paramIntent)
    {
      String pickedImagePath = null;
      try {
	      if ((paramIntent != null) && (paramIntent.getData() != null)) {
	        Uri localUri = paramIntent.getData();
	        if ("file".equals(localUri.getScheme())) {
	          pickedImagePath = localUri.getPath();
	        } else {
	          String[] arrayOfString = { "_data" };
	          Cursor localCursor = C.managedQuery(localUri, arrayOfString, null, null, null);
	          int i = localCursor.getColumnIndexOrThrow("_data");
	          localCursor.moveToFirst();
	          pickedImagePath = localCursor.getString(i);
	        }
	        File pickedImage = new File(pickedImagePath);
	        if(pickedImage.exists()){
	          LogUtils.info("ScanFragment", "pick image file exists:" + pickedImage.exists());
	          pickedImagePath = pickedImage.getAbsolutePath();
	        }else{
	        	pickedImagePath = null;
	        }
	        LogUtils.info("ScanFragment", "pick image:" + pickedImagePath);
	      }
      }catch (Exception e) {
    	  LogUtils.error("TAG", "get image error:"+e.getLocalizedMessage());
      }
      return pickedImagePath;
    }


    /**
     * Hides the button on devices without the flash feature; otherwise resets it to off with tag
     * false and the normal icon, and attaches the listener. Called from initViews and from every
     * onResume.
     */
    private void setupFlashButton(){
           
        boolean hasFlash = C.getPackageManager().hasSystemFeature("android.hardware.camera.flash");
        if (!hasFlash) {
        	flashButton.setVisibility(View.GONE);
        } else {
            flashButton.setTag(false);
            flashButton.setImageResource(IoUtils.getDrawableId(C,"kakalib_scan_flashlight_normal"));
            flashButton.setOnClickListener(clickListener);
        }
            
        
    }
    
    /**
     * Re-attaches the preview display to the current surface, then asks the camera for one frame
     * delivered to scanDecoder. Returns true only when a manager exists, scanning is active and no
     * exception is thrown; exceptions are printed and the method returns false.
     */
    private boolean requestOneFramePreview(){
        
        LogUtils.debug("ScanFragment", "requestOneFramePreviewCallback...inScanning="+inScanning+",cameraManager==null"+(cameraManager == null));
        
        
        if (cameraManager != null) {
            if(inScanning){
                try {
                    CameraManager cameraManagerTmp = cameraManager;
                    SurfaceHolder surhodler = surfaceView.getHolder();
                    if(cameraManagerTmp.camera != null) {
                    	cameraManagerTmp.camera.setPreviewDisplay(surhodler);
                    }                        

                    cameraManager.requestPreviewFrame(scanDecoder);
                    
                    // Makes sure the scan overlay is visible again once frames are flowing, for
                    // example after pauseScanning hid it.
                    if(barCodeScanView != null && barCodeScanView.getVisibility()!= View.VISIBLE){
                        showScanView();
                    }
                    return true;
                    
                } catch (Exception ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        return false;
        
    }
    
    
    /**
     * Posts to the UI thread because callers include pauseScanning, which can run off it; nothing
     * happens when C is null.
     */
    private void hideScanView(){

        if(C != null){
        	C.runOnUiThread(new Runnable() {
        		@Override
        		public void run() {
        			setScanViewVisibility(View.INVISIBLE);
        		};
        	});

        }
    }
    
    /**
     * Has no null check, unlike hideScanView; requestLayout after the visibility change makes the
     * view lay out again.
     */
    private void showScanView(){
    	
        C.runOnUiThread(new Runnable() {
        	@Override
        	public void run() {
        		setScanViewVisibility(View.VISIBLE);
        		barCodeScanView.requestLayout();
        	}
        });
        
        
    }
    /**
     * Returns whether barCodeScanView existed; while scanViewVisible is false, any requested
     * visibility is replaced by INVISIBLE.
     */
    private boolean setScanViewVisibility(int visible){
    	boolean vishandled = false;
    	if(barCodeScanView != null){
    		if(scanViewVisible){
    			barCodeScanView.setVisibility(visible);
    		}else{
    			barCodeScanView.setVisibility(View.INVISIBLE);
    		}
    		vishandled = true;
    	}
    	return vishandled;
    }

}
