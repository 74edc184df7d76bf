/*
 * At class load, picks a product name and a NativeLoader suited to the running VM: a Dalvik VM
 * selects the Android variants and any other VM the desktop ones. Each loader's initialize
 * reflectively calls a static initialize method on a class that differs per platform.
 */
package com.esri.core.internal.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class EsriRuntime {
	public static final String baseVersion = "10.2.4";
	public static final String runtimeVersion = "10.2.7";

	public static String productName;
	
	static {
		productName = "ArcGIS.JavaSE." + baseVersion;

		String vm = System.getProperty("java.vm.name");
		// The match ignores case, and a missing java.vm.name property falls through to the
		// non-Android branch.
		if (vm != null && vm.equalsIgnoreCase("Dalvik")) {
			productName = "ArcGIS.Android-" + runtimeVersion;
			nativeLoader = new NativeLoader() {
				@Override
				public void initialize() {
					initializeClass("com.esri.core.internal.RuntimeHelper");
				}
	
				@Override
				public boolean isAndroid() {
					return true;
				}
			};
		} else {
			nativeLoader = new NativeLoader() {
				@Override
				public void initialize() {
					initializeClass("com.esri.runtime.ArcGISRuntime");				
				}
	
				@Override
				public boolean isAndroid() {
					return false;
				}
			};
		}
	}

	/**
	 * Looks up a public static no-argument initialize method and invokes it with a null target.
	 * Any lookup or invocation failure is printed and swallowed, so the loader's initialize
	 * returns normally even when nothing ran.
	 */
	private static void initializeClass(String className) 
	{
		try {
			Class<?> c = Class.forName(className);
			Method m = c.getMethod("initialize");
			m.invoke(null);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}
	
	public static final synchronized NativeLoader getNativeLoader() {
		return nativeLoader;
	}

	/**
	 * This field must stay without an initializer. Static initializers run in textual order, so an
	 * initializer here would overwrite the loader assigned by the static block above.
	 */
	private static NativeLoader nativeLoader;
	
}
