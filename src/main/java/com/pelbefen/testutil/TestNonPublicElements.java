package com.pelbefen.testutil;

import com.pelbefen.util.CommonLog;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import junit.framework.TestCase;

/**
 * Reflection helpers for tests. Every lookup or access error is logged and then fails the running
 * test through fail().
 */
public class TestNonPublicElements extends TestCase {
	private static final String sLOG_TAG = TestNonPublicElements.class.getSimpleName();

	/*
	 * Tests a non public method specifying its name, its parameters and its parameters types
	 * returns null if an exception is launched
	 */
	public static Object testNonPublicMethod(Object object, String methodName, Object... args) {
		Object obj = null;
		Class<?> cl = object.getClass();
		// args holds all values first, then their Class objects in the same order. For example,
		// (5, "x", int.class, String.class) gives values [5, "x"] and types [int, String]. With an
		// odd count the last element is ignored.
		Class<?>[] types = new Class<?>[args.length / 2];
		Object[] paramValues = new Object[args.length / 2];
		for (int i = 0; i < args.length / 2; i++) {
			paramValues[i] = args[i];
			// Types must match the declaration exactly, so a primitive parameter needs int.class,
			// not Integer.class.
			types[i] = (Class<?>) args[args.length / 2 + i];
		}
		try {
			Method nonPublicMethod = getDeclaredMethod(cl, methodName,
					types);
			nonPublicMethod.setAccessible(true);
			obj = nonPublicMethod.invoke(object, paramValues);
		} catch (NoSuchMethodException m) {
			CommonLog.error(sLOG_TAG, m.toString());
			// fail throws, so the return below is reached only after a successful call; a void
			// method gives null.
			fail(m.getMessage());
		} catch (IllegalArgumentException ae) {
			CommonLog.error(sLOG_TAG, ae.toString());
			fail(ae.getMessage());
		} catch (IllegalAccessException ia) {
			CommonLog.error(sLOG_TAG, ia.toString());
			fail(ia.getMessage());
		} catch (InvocationTargetException it) {
			CommonLog.error(sLOG_TAG, it.toString());
			fail(it.getMessage());
		}
		return obj;
	}

	/*
	 * Tests a non public field specifying its name
	 * returns the value of this field in specified object.
	 * Returns null if an exception is launched
	 */
	public static Object testNonPublicField(Object object, String memberName) {
		Object obj = null;
		Class<?> cl = object.getClass();
		try {
			// The search starts at the runtime class, so a field redeclared in a subclass hides
			// the superclass one.
			Field f = getField(cl, memberName);
			f.setAccessible(true);
			obj = f.get(object);
		} catch (NoSuchFieldException m) {
			CommonLog.error(sLOG_TAG, m.toString());
			fail(m.getMessage());
		} catch (IllegalArgumentException ae) {
			CommonLog.error(sLOG_TAG, ae.toString());
			fail(ae.getMessage());
		} catch (IllegalAccessException ia) {
			CommonLog.error(sLOG_TAG, ia.toString());
			fail(ia.getMessage());
		}
		return obj;
	}
	
	/*
	 * Sets a value into a non public field specifying its name
	 * returns null if an exception is launched
	 */
	public static Object setValueToNonPublicField(Object object, String memberName, Object value) {
		Class<?> cl = object.getClass();
		try {
			Field f = getField(cl, memberName);
			// Boxed primitives go through the matching primitive setter, which needs a primitive
			// field the value widens to; an Integer fits an int or long field. Other values,
			// including null, use set.
			f.setAccessible(true);
			/*
			 * Now, we try to set the value to a non public field
			 * We have to cast to the appropriate java type before call the setXXXX method of the field.
			 */
			if (value instanceof Boolean)
				f.setBoolean(object, (Boolean)value);
			else if (value instanceof Byte)
				f.setByte(object, (Byte)value);
			else if (value instanceof Character)
				f.setChar(object, (Character)value);
			else if (value instanceof Double)
				f.setDouble(object, (Double)value);
			else if (value instanceof Float)
				f.setFloat(object, (Float)value);
			else if (value instanceof Integer)
				f.setInt(object, (Integer)value);
			else if (value instanceof Long)
				f.setLong(object, (Long)value);
			else if (value instanceof Short)
				f.setShort(object, (Short)value);
			else
				// the object will be set directly
				f.set(object, value);
		} catch (NoSuchFieldException m) {
			CommonLog.error(sLOG_TAG, m.toString());
			fail(m.getMessage());
		} catch (IllegalArgumentException ae) {
			CommonLog.error(sLOG_TAG, ae.toString());
			fail(ae.getMessage());
		} catch (IllegalAccessException ia) {
			CommonLog.error(sLOG_TAG, ia.toString());
			fail(ia.getMessage());
		}
		// Always returns null; the value is only written.
		return null;
	}

  /*
   * Gets a field by name
   */
   private static Field getField(Class<?> clazz, String fieldName)
			throws NoSuchFieldException {
		// getDeclaredField sees only members declared on that exact class, private ones included.
		// The search climbs superclasses until there is none, and the match nearest the runtime
		// class wins.
		Field field;
		try {
			field = clazz.getDeclaredField(fieldName);
		} catch (NoSuchFieldException ex) {
			Class<?> superClass = clazz.getSuperclass();
			if (superClass == null) {
				throw ex;
			} else {
				return getField(superClass, fieldName);
			}
		}
		return field;
	}

   /*
    * Gets a method by name 
    */
   private static Method getDeclaredMethod(Class<?> clazz,
			String methodName, Class<?>[] types) throws NoSuchMethodException {

		Method method;
		try {
			// Same superclass walk as getField, and the first method whose parameter types match
			// exactly is returned.
			method = clazz.getDeclaredMethod(methodName, types);
		} catch (NoSuchMethodException m) {
			Class<?> superClass = clazz.getSuperclass();
			if (superClass == null) {
				throw m;
			} else {
				return getDeclaredMethod(superClass, methodName, types);
			}
		}
		return method;
	}
		
}
