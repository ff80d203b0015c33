/*
 * Stand-in for the device's OpenGL ES 1.x, which is not rebuilt here: a GL10/GL11 object (a
 * java.lang.reflect.Proxy) with default answers, GL 1.1 strings, plausible limits and fresh names
 * from glGenTextures/glGenBuffers. It draws nothing; it counts the calls so a run sees what was
 * drawn.
 */
package com.pelmera.stubs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public final class GlStandIn implements InvocationHandler {
	public final HashMap<String, Integer> calls = new HashMap<String, Integer>();
	public final HashMap<String, Object[]> lastArgs = new HashMap<String, Object[]>();
	public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class, GL11.class }, this);
	private int nextName = 1;

	public int count(String method) {
		Integer n = calls.get(method);
		return n == null ? 0 : n;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		String name = method.getName();
		calls.put(name, count(name) + 1);
		lastArgs.put(name, args);
		if (name.equals("glGetString"))
			return (Integer) args[0] == GL10.GL_VERSION ? "OpenGL ES-CM 1.1" : (Integer) args[0] == GL10.GL_EXTENSIONS ? "" : "stand-in";
		if ((name.equals("glGenTextures") || name.equals("glGenBuffers")) && args[1] instanceof int[])
			for (int i = 0; i < (Integer) args[0]; i++)
				((int[]) args[1])[(Integer) args[2] + i] = nextName++;
		if (name.equals("glGetIntegerv") && args[1] instanceof int[]) {
			int[] out = (int[]) args[1];
			int at = (Integer) args[2];
			switch ((Integer) args[0]) {
			case GL10.GL_ALIASED_POINT_SIZE_RANGE:
			case GL10.GL_SMOOTH_POINT_SIZE_RANGE:
				out[at] = 1;
				out[at + 1] = 64;
				break;
			case GL10.GL_MAX_TEXTURE_SIZE:
				out[at] = 2048;
				break;
			default:
				out[at] = 8;
			}
		}
		Class<?> type = method.getReturnType();
		if (type == boolean.class)
			return false;
		if (type == int.class)
			return 0;
		if (type == float.class)
			return 0f;
		return null;
	}
}
