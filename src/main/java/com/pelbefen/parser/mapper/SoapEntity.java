package com.pelbefen.parser.mapper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the SOAP element that an annotated class is read from.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SoapEntity {
	/**
	 * Name of a direct child of the element given to the mapper.
	 */
	String value();
}
