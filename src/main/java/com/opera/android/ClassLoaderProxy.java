/*
 * ClassLoader that forwards resource lookup, class loading by name and assertion-status settings
 * to a delegate given at construction.
 */
package com.opera.android;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

/**
 * Only the overridden methods are forwarded; inherited ones such as loadClass(String, boolean) and
 * getParent keep ClassLoader's own behavior, whose parent is the system class loader from the
 * implicit super call.
 */
public class ClassLoaderProxy extends ClassLoader {
	private ClassLoader delegate;

	public ClassLoaderProxy(ClassLoader delegate) {
		this.delegate = delegate;
	}

	@Override
	public void clearAssertionStatus() {
		delegate.clearAssertionStatus();
	}

	@Override
	public URL getResource(String resName) {
		return delegate.getResource(resName);
	}

	@Override
	public InputStream getResourceAsStream(String resName) {
		return delegate.getResourceAsStream(resName);
	}

	@Override
	public Enumeration getResources(String resName) throws IOException {
		return delegate.getResources(resName);
	}

	@Override
	public Class loadClass(String className) throws ClassNotFoundException {
		return delegate.loadClass(className);
	}

	@Override
	public void setClassAssertionStatus(String className,
			boolean enabled) {
		delegate.setClassAssertionStatus(className, enabled);
	}

	@Override
	public void setDefaultAssertionStatus(boolean enabled) {
		delegate.setDefaultAssertionStatus(enabled);
	}

	@Override
	public void setPackageAssertionStatus(String pkgName, boolean enabled) {
		delegate.setPackageAssertionStatus(pkgName, enabled);
	}
}
