package com.opera.spx;

/**
 * 开发者用Shell的一些事件
 */
public interface ShellListener{
	/**
	 * 执行当前退出操作
	 * @param reason 退出原因
	 */
	public void onExit(int reason);
	/**
	 * 执行JavaScript与Java的函数调用
	 * @param param1 JavaScript调用的Java函数里第一个参数
	 * @param param2 JavaScript调用的Java函数里第二个参数
	 */
	public void onJSCallback(String param1, String param2);
	/**
	 * 当前加载界面已经完成
	 */
	public void onLoaded();
	/**
	 * activity切换到后台
	 * @param transition 切换到后台的原因
	 */
	public void onPause(int transition);
	/**
	 * 获取当前加载的进度
	 * @param progress 加载的进度
	 */
	public void onProgressChanged(int progress);
	/**
	 * activity切换到前台
	 * @param transition 切换到前台的原因
	 */
	public void onResume(int transition);
	/**
	 * 当前界面activity进入到前台
	 * @param transition 进入到前台的原因
	 */
	public void onStart(int transition);
	/**
	 * 当前界面activity离开了前台
	 * @param transition 离开前台的原因
	 */
	public void onStop(int transition);
}
