package oracle.dbtools.common.util;

import java.lang.reflect.InvocationTargetException;

import com.google.common.primitives.Primitives;

/**
 * Values of primitive types, their wrappers and String.
 */
public final class PrimitiveTypes {

  private PrimitiveTypes() {
  }

  /**
   * True for null, Strings and primitive wrappers: values that have no bean properties.
   */
  public static boolean isPrimitive(Object value) {
    return value == null || value instanceof String || Primitives.isWrapperType(value.getClass());
  }

  /**
   * Parses text with the type's {@code valueOf(String)}; a null text gives null.
   *
   * @throws IllegalArgumentException when the type cannot parse the text
   */
  public static <T> T valueOf(String text, Class<T> type) {
    Class<T> wrapper = Primitives.wrap(type);
    if (text == null || wrapper == String.class) {
      return wrapper.cast(text);
    }
    try {
      return wrapper.cast(wrapper.getMethod("valueOf", String.class).invoke(null, text));
    }
    catch (InvocationTargetException e) {
      throw new IllegalArgumentException(text, e.getCause());
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException(text, e);
    }
  }
}
