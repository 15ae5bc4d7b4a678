package com.pelbefen.parser.mapper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.ksoap2.serialization.SoapObject;

/**
 * Maps a SOAP response onto a class whose fields carry SoapDeserialize and SoapField. Fields of
 * type String, int, long, double, boolean (or their wrappers) and of classes annotated with
 * SoapEntity are supported.
 */
public class SoapObjectMapper {

	/**
	 * Text that ksoap2 gives for an element without content.
	 */
	private static final String sANY_TYPE = "anyType{}";

	/**
	 * Creates an instance of type with its no-argument constructor and fills every field marked
	 * with SoapDeserialize from the child element named by its SoapField. Children that are
	 * missing or empty leave the field as the constructor set it. If the class carries SoapEntity
	 * and soapObject holds a complex child of that name (for example a method result that wraps
	 * the entity), the child is read instead.
	 * 
	 * @param soapObject
	 *            the SOAP element to read
	 * @param type
	 *            the annotated class to create
	 * @return the filled instance, or null if soapObject is null
	 * @throws IllegalArgumentException
	 *             if the class cannot be created or a value does not fit its field
	 */
	public <T> T map(SoapObject soapObject, Class<T> type) {
		if (soapObject == null) {
			return null;
		}

		SoapObject source = soapObject;
		SoapEntity entity = type.getAnnotation(SoapEntity.class);
		// If the child is absent or primitive, the given element itself is read. Either the
		// wrapper or the entity can therefore be passed in.
		if (entity != null && soapObject.hasProperty(entity.value())
				&& soapObject.getProperty(entity.value()) instanceof SoapObject) {
			source = (SoapObject) soapObject.getProperty(entity.value());
		}

		try {
			Constructor<T> constructor = type.getDeclaredConstructor();
			// Private constructors are usable too. A class without a no-argument constructor ends
			// in IllegalArgumentException.
			constructor.setAccessible(true);
			T result = constructor.newInstance();

			// Only declared fields are filled; inherited fields keep their defaults.
			for (Field field : type.getDeclaredFields()) {
				SoapField soapField = field.getAnnotation(SoapField.class);
				if (soapField == null || field.getAnnotation(SoapDeserialize.class) == null
						|| Modifier.isStatic(field.getModifiers()) || !source.hasProperty(soapField.value())) {
					continue;
				}

				Object value = convert(source.getProperty(soapField.value()), field.getType());
				// Null keeps the constructor's value. For example, a missing int stays 0.
				if (value != null) {
					field.setAccessible(true);
					field.set(result, value);
				}
			}
			return result;
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot map SOAP element onto " + type.getName(), e);
		}
	}

	/**
	 * Converts one property to the field type. Returns null when there is nothing to set.
	 */
	private Object convert(Object property, Class<?> fieldType) {
		if (property == null) {
			return null;
		}
		if (fieldType.isAnnotationPresent(SoapEntity.class)) {
			// A nested entity is mapped recursively. A primitive value for an entity field leaves
			// that field unset.
			return property instanceof SoapObject ? map((SoapObject) property, fieldType) : null;
		}

		String text = property.toString();
		if (sANY_TYPE.equals(text)) {
			text = "";
		}
		if (fieldType == String.class) {
			// Strings are not trimmed, and an empty element gives "", which overwrites any
			// default.
			return text;
		}

		// Numbers and flags are trimmed, and a blank value leaves the field unset instead of
		// failing to parse.
		text = text.trim();
		if (text.isEmpty()) {
			return null;
		}
		if (fieldType == int.class || fieldType == Integer.class) {
			// Text such as "1.5" throws NumberFormatException, an IllegalArgumentException, which
			// passes out of map.
			return Integer.valueOf(text);
		}
		if (fieldType == long.class || fieldType == Long.class) {
			return Long.valueOf(text);
		}
		if (fieldType == double.class || fieldType == Double.class) {
			return Double.valueOf(text);
		}
		if (fieldType == boolean.class || fieldType == Boolean.class) {
			// Any text other than "true", in any case, gives false; "1" is false.
			return Boolean.valueOf(text);
		}
		throw new IllegalArgumentException("Unsupported field type " + fieldType.getName());
	}
}
