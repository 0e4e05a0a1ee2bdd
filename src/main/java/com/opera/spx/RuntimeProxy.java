/*
 * Reaches a separately installed runtime package through reflection. initialize checks that the
 * runtime's signature matches the host app. It then builds a class loader over the package and
 * constructs the runtime view object, passing it a listener from that package, and optionally
 * creates a startup-ping object. The public lifecycle and request methods forward by name to the
 * runtime instance through invokeClassMethod, which swallows reflection errors and returns null.
 * All state sits on one shared instance, so forwarded calls do nothing until initialize succeeds,
 * and uninitialize clears that state so initialize can run again.
 */
package com.opera.spx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * 通过反射调用runtime包中的类
 */
class RuntimeProxy
{
	public interface NotifyHandler
	{
		void onJSCallback(String type, String info);
		void onLoadFinished();
		void onPause(int reason);
		void onProgressChanged(int value);
		void onResume(int reason);
		void onStart(int reason);
		void onStop(int reason);
	}
	
	protected static final String LOG_TAG="Shell";
	
	private static String RUNTIME_PACKAGE_NAME = "com.opera.spx.runtime";
		
	private static String RUNTIME_CLASS = "com.opera.spx.OperaSpxView";
	private static String STARTUP_PING_CLASS = "com.opera.spx.OperaStartupPing";
	
	private static String LISTENER_INTERFACE = "com.opera.spx.OperaSpxView$SpxListener"; 
	private static String LISTENER_CLASS = "com.opera.spx.runtime.RuntimeListener"; 
	
	/**
	 * Single shared instance handed out by getInstance; the private constructor prevents any
	 * other.
	 */
	protected static RuntimeProxy proxy = new RuntimeProxy();
	
	protected ShellListener mHandler;
	
	private Class mRuntimeClass = null;
	private Object mRuntimeInstance = null;
	private Class mStartupPingClass = null;
	private Object mStartupPingInstance = null;
	private DexClassLoader mClassLoader = null;
	
	/**
	 * Set only after the runtime class and instance both exist, and it stops initialize from
	 * running twice.
	 */
	protected boolean mIsInit = false;
	
	protected Context mRuntimeContext = null;
	protected Context mShellContext = null;
	protected Activity mShellActivity = null;
	
	private RuntimeProxy(){	
	}
	
	/**
	 * Loads the listener interface and listener class through mClassLoader and constructs the
	 * listener with the shell context. It then calls the runtime constructor taking (Activity,
	 * Context, listener interface) with the shell activity, the runtime package context and that
	 * listener. loadRuntimeClass must have set mClassLoader, mRuntimeClass and mRuntimeContext
	 * first. Any reflection failure gives false.
	 */
	private boolean createRuntimeInstance()
	{
		boolean result = true;
		
		try {
			Class listenerIface = mClassLoader.loadClass(LISTENER_INTERFACE);
			Object listenerInstance = mClassLoader.loadClass(LISTENER_CLASS).getConstructor(Context.class).newInstance(mShellContext);
			Constructor constructor = mRuntimeClass.getConstructor(Activity.class, Context.class, listenerIface);
			mRuntimeInstance = constructor.newInstance(mShellActivity, mRuntimeContext, listenerInstance);
		} catch (Exception e) {
			String errMsg = "create runtime instance failed, " + e.getMessage();
			result = false;
		}
		
		return result;
	}
		
	/**
	 * The startup-ping object is optional: a false result here only skips the ping in initialize.
	 */
	private boolean createStartupPingInstance()
	{
		boolean result = true;
			
		try {
			mStartupPingClass = mClassLoader.loadClass(STARTUP_PING_CLASS);
			Constructor constructor = mStartupPingClass.getConstructor(Activity.class);
			mStartupPingInstance = constructor.newInstance(mShellActivity);
		} catch (Exception e) {
			// 异常时不做任何输出，直接返回false
			String errMsg = "fail to create startup ping instance" + e.getMessage();
			result = false;
		}
		
		return result;
	}
	
	private void doStartupPing(){
		invokeStartupPingInstanceMethod("doRuntimeStartupPing");	
	}
	
	public static RuntimeProxy getInstance()
	{
		return proxy;
	}
	
	private void invokeRuntimeInstanceMethod(String methodName)
	{
		invokeRuntimeInstanceMethod(methodName, new Class[]{}, new Object[]{});
	}
	
	public boolean clearCache()
	{
		Object result = invokeRuntimeInstanceMethod("clearCache", new Class[]{Context.class}, new Object[]{mShellContext});
		// A null result means the call failed or the runtime was not set up, and it is reported as
		// false rather than unboxed.
		return result != null ? (Boolean)result : false;
	}
	
	public boolean create(Bundle savedInstanceState)
	{
		boolean result = false;
		
		try {
			// Called directly instead of through invokeClassMethod so that the Boolean result
			// comes back. If the proxy is uninitialized, the null class throws and the catch
			// returns false.
			Method method = mRuntimeClass.getMethod("create", Bundle.class);
			method.setAccessible(true);
			return (Boolean) method.invoke(mRuntimeInstance, savedInstanceState);
		} catch (Exception e) {
			String errMsg = "invoke method " + "create" + " failed";
			result = false;
		} 		
		
		return result;
	}
	
	public void destroy()
	{
		invokeRuntimeInstanceMethod("destroy");
	}
	
	protected Object getHandler() {
		return mHandler;
	}
	
	public void initGameAssets(String assetListFile)
	{
		invokeRuntimeInstanceMethod("initGameAssets", new Class[]{String.class}, new Object[]{assetListFile});
	}
	
	/**
	 * Does nothing when already initialized, so a second call returns true and keeps the first
	 * setup. A null context fails at once, while the activity and listener may be null, as
	 * Shell.clearCache passes them. If class loading or instance creation fails, uninitialize
	 * wipes the half-set fields and false is returned. The startup ping runs only after success
	 * and never changes the result.
	 */
	public boolean initialize(Context shellContext, Activity shellAcitivity, ShellListener hdl)
	{
		boolean result = true;
		
		if(!isInitialize()){		
			if(shellContext == null){
				result = false;
			}else{
				mHandler = hdl;
				mShellContext = shellContext;
				mShellActivity = shellAcitivity;
				if(loadRuntimeClass() && createRuntimeInstance()){
					if(createStartupPingInstance()){
						doStartupPing();
					}
					mIsInit = true;
				}else{
					uninitialize();
					result = false;
				}
			}
		}
					
		return result;
	}
	
	/**
	 * Finds the method by public name and exact parameter types, so the Class array must match the
	 * runtime's signature, such as int.class for setSplashImage. A null class, missing method or
	 * thrown exception all yield null, as does any void method.
	 */
	protected Object invokeClassMethod(Class targetClass, Object targetInstance, String methodName, Class[] paramClasses, Object[] paramValues)
	{		
		Object result = null;
		if(targetClass != null){
			try {
				Method method = targetClass.getMethod(methodName, paramClasses);
				method.setAccessible(true);
				result = method.invoke(targetInstance, paramValues);
			} catch (Exception e) {
				String errMsg = "invoke method " + methodName + " failed";
			} 		
		}
		
		return result;		
	}
	
	protected Object invokeRuntimeInstanceMethod(String methodName, Class[] paramClasses,
			Object[] paramValues) 
	{
		return invokeClassMethod(mRuntimeClass, mRuntimeInstance, methodName, paramClasses, paramValues);	
	}
	
	protected Object invokeStartupPingInstanceMethod(String methodName, Class[] paramClasses,
			Object[] paramValues) 
	{
		return invokeClassMethod(mStartupPingClass, mStartupPingInstance, methodName, paramClasses, paramValues);
	}
	
	protected void invokeStartupPingInstanceMethod(String methodName){		
		invokeStartupPingInstanceMethod(methodName, new Class[]{}, new Object[]{});
	}
	
	public boolean isInitialize(){
		return mIsInit;
	}
	
	/**
	 * Refuses to load unless the package manager reports the shell and runtime packages as signed
	 * with matching certificates. It opens a context for the runtime package that includes its
	 * code. It then creates a DexClassLoader that writes to the shell's files directory and has
	 * that context's class loader as parent, and loads the runtime view class. A missing package
	 * or class returns false.
	 */
	@SuppressLint("NewApi") 
	protected boolean loadRuntimeClass() 
	{
		try {
			if (mShellContext.getPackageManager().checkSignatures(mShellContext.getPackageName(),
					RUNTIME_PACKAGE_NAME) != PackageManager.SIGNATURE_MATCH) {
				return false;
			}
			mRuntimeContext = mShellContext.createPackageContext(RUNTIME_PACKAGE_NAME,
					Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
			mClassLoader = new DexClassLoader(RUNTIME_PACKAGE_NAME, mShellContext.getFilesDir().getAbsolutePath(),
					null, mRuntimeContext.getClassLoader());
			mRuntimeClass = mClassLoader.loadClass(RUNTIME_CLASS);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			String errorInfo = "loadRuntimeClass NameNotFoundException, " + e.getMessage();			
		} catch (ClassNotFoundException e) {
			String errorInfo = "loadRuntimeClass ClassNotFoundException, " + e.getMessage();
		}
		
		return false;
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		invokeRuntimeInstanceMethod("onActivityResult", new Class[] { int.class, int.class, Intent.class }, new Object[] { requestCode,
				resultCode, data });
	}
		
	public void onLowMemory()
	{
		invokeRuntimeInstanceMethod("onLowMemory");
	}
	
	public void openUrl(final String url)
	{
		invokeRuntimeInstanceMethod("openUrl", new Class[]{String.class}, new Object[]{url});
	}
	
	public void pause()
	{
		invokeRuntimeInstanceMethod("pause");
	}
	
	public void processConfigurationChanged(Configuration newConfig)
	{
		invokeRuntimeInstanceMethod("processConfigurationChanged", new Class[] { Configuration.class }, new Object[] { newConfig });
	}
	
	public void processNewIntent(Intent intent)
	{
		invokeRuntimeInstanceMethod("processNewIntent", new Class[] { Intent.class }, new Object[] { intent });
	}
	
	public void processWindowFocusChanged(boolean focused)
	{
		invokeRuntimeInstanceMethod("processWindowFocusChanged", new Class[] { boolean.class }, new Object[] { focused });
	}
	
	public void resume()
	{
		invokeRuntimeInstanceMethod("resume");
	}
	
	public void saveInstanceState(Bundle outState)
	{
		invokeRuntimeInstanceMethod("saveInstanceState", new Class[] { Bundle.class }, new Object[] { outState });
	}

	public void setSplashImage(int id)
	{
		invokeRuntimeInstanceMethod("setSplashImage", new Class[] { int.class }, new Object[] { id });
	}
	
	public void start()
	{
		invokeRuntimeInstanceMethod("start");
	}

	public void stop()
	{
		invokeRuntimeInstanceMethod("stop");
	}
	
	public void uninitialize(){
		mRuntimeClass = null;
		mRuntimeInstance = null;
		mRuntimeContext = null;
		mShellContext = null;
		mShellActivity = null;
		mHandler = null;
		mIsInit = false;
		
		// deInit has to be sent before mStartupPingClass is nulled below, because
		// invokeClassMethod does nothing once the class is null.
		if(mStartupPingInstance != null){
			invokeStartupPingInstanceMethod("deInit");
		}
				
		mStartupPingClass = null;
		mStartupPingInstance = null;		
	}
}
