/*
 * Entry point for host apps. init stores a context and a service action. start rejects an empty
 * URL, then either calls the overridable tryToInstallPackage hook when the runtime package is
 * absent, or launches GEShellActivity with the URL, splash id, asset list file and action as
 * extras. The launch intent is kept so that restart can send it again. clearCache works without
 * init by bringing RuntimeProxy up briefly.
 */
package com.opera.spx;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class Shell
{
	public static final int DEFAULT_SPLASH = 0;	
	private static final String LOG_TAG = "Shell";
	
	protected static final int MSG_START_ENGINE = 1;
	
	public static final int REASON_NONE = 0;
	public static final int REASON_REQUESTBACK = 1;
	public static final int SHELL_STATUS_FAIL_INIT = -1;
	public static final String SHELL_STATUS_FAIL_INIT_STRING = "fail to init runtime";
	public static final int SHELL_STATUS_OK = 0;	
	public static final String SHELL_STATUS_OK_STRING = "ok";
	public static final String SHELL_STATUS_UNKOWN_STRING = "unkown error";
	
	private static String RUNTIME_PACKAGE_NAME = "com.opera.spx.runtime";
	
	protected final static Shell instance = new Shell();
	
	protected Context mContext;
	private Intent mIntent;
	protected String mServiceAction;
	
	private ProgressDialog progressDialog = null;
	private boolean isInit = false;
	
	private Shell(){
		
	}
		
	/**
	 * 获取错误描述字符串
	 * @param statusCode 错误代码
	 * @return 错误描述字符串
	 */
	public static String getErrorDescription(int statusCode){
		String errorString;
		
		// Maps a status code to its text: for example, -1 gives the init-failure string, and any
		// code other than 0 or -1 gives the unknown-error string.
		switch(statusCode){
		case SHELL_STATUS_OK:
			errorString = SHELL_STATUS_OK_STRING;
			break;
		case SHELL_STATUS_FAIL_INIT:
			errorString = SHELL_STATUS_FAIL_INIT_STRING;
			break;		
		default:
			errorString = SHELL_STATUS_UNKOWN_STRING;
		}
		
		return errorString;
	}
	
	public static Shell getInstance()
	{
		return instance;
	}
	
	public static String getRuntimePkgName(){
		return RUNTIME_PACKAGE_NAME;
	}
	
	public static String getRuntimeSDKVersion(){
		return "1.1.67274";
	}
	
	private boolean isRuntimeInstalled(){
		boolean result = false;
		PackageManager pm = mContext.getPackageManager();
		// getPackageInfo throws NameNotFoundException when the package is absent, which leaves the
		// result false.
		try {
			pm.getPackageInfo(RUNTIME_PACKAGE_NAME, PackageManager.GET_SIGNATURES);
			result = true;
		} catch (PackageManager.NameNotFoundException e) {
		}

		return result;
	}
	
	// 不需要init即可调用
	public boolean clearCache(Context shellcontext)
	{
		boolean isSuccess = false;
		RuntimeProxy runtimeProxy = 	RuntimeProxy.getInstance();
		
		// Acts only when the proxy is not already set up, so a running runtime is never torn down
		// here; in that case, or when initialize fails, false is returned. The proxy is set up
		// without an activity or listener and is uninitialized right after clearing.
		if(!runtimeProxy.isInitialize()){
			if(runtimeProxy.initialize(shellcontext, null, null)){
				isSuccess = runtimeProxy.clearCache();
				runtimeProxy.uninitialize();
			}
		}
		
		return isSuccess;
	}
	
	
	public void deinit(){
		if(isInit){
			mContext = null;
			mServiceAction = null;
			isInit = false;
		}
	}
	
	/**
	 * 初始化Shell
	 * @param context 启动opera runtime所需的Context
	 * @param serviceAction 传给启动界面的服务action
	 */
	public void init(Context context, String serviceAction) {	
		mContext = context;
		mServiceAction = serviceAction;
		isInit = true;
	}
	
	public void restart() {
	    // Does nothing until startActivity has built an intent at least once.
	    if (mIntent != null && mContext != null) {
	        mContext.startActivity(mIntent);
	    }
	}
	
	/**
	 * 启动opera runtime
	 * @param url 要加载的资源地址
	 * @param splashId 启动时显示的splash资源id
	 */
	public void start(String url, int splashId) {
	        start(url, splashId, null);
	}
	
	/**
	 * 启动opera runtime
	 * @param url 要加载的资源地址
	 * @param splashId 启动时显示的splash资源id
	 * @param assetListFile 用户自定义的资源包列表文件名, 可为null
	 */
	public void start(String url, int splashId, String assetListFile) {		
		if (url == null || url.isEmpty()) {
			throw new IllegalArgumentException();
		}
		
		if(!isRuntimeInstalled()){			
			tryToInstallPackage();
		}else{
			startActivity(url, splashId, assetListFile);
		}
	}
	
	protected void startActivity(String url, int splashId, String assetListFile){
		mIntent = new Intent(mContext, GEShellActivity.class);
		mIntent.putExtra("url", url);
		mIntent.putExtra("splashid", splashId);
		mIntent.putExtra("assetListFile", assetListFile);
		mIntent.putExtra("action", mServiceAction);
		mContext.startActivity(mIntent);
	}
	
	protected void tryToInstallPackage(){
		// 默认不做任何处理
	}
	
}
