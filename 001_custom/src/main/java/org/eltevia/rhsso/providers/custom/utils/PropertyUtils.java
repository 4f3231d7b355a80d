package org.eltevia.rhsso.providers.custom.utils;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

public class PropertyUtils {

	/**
	 * Copies each readable property of source to the writable property of target of the same name
	 * and of an assignable type.
	 */
	public static void copyProperties(Object source, Object target) {
		try {
			BeanInfo targetInfo = Introspector.getBeanInfo(target.getClass());
			for (PropertyDescriptor sourceProperty : Introspector.getBeanInfo(source.getClass())
					.getPropertyDescriptors()) {
				Method getter = sourceProperty.getReadMethod();
				if (getter == null)
					continue;
				for (PropertyDescriptor targetProperty : targetInfo.getPropertyDescriptors()) {
					Method setter = targetProperty.getWriteMethod();
					if (setter != null && targetProperty.getName().equals(sourceProperty.getName())
							&& setter.getParameterTypes()[0].isAssignableFrom(getter.getReturnType())) {
						setter.invoke(target, getter.invoke(source));
					}
				}
			}
		} catch (IntrospectionException | ReflectiveOperationException e) {
			throw new IllegalStateException("cannot copy properties: " + e.getMessage(), e);
		}
	}

	/**
	 * A setting, read from the environment.
	 */
	public static String getEnvProperty(String name) {
		return System.getenv(name);
	}
}
