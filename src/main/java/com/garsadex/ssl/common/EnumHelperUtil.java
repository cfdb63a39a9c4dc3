/*
 * Finds an enum constant by reading an int code through reflection.
 */
package com.garsadex.ssl.common;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class EnumHelperUtil {

    /**
     * The constant whose int field, or no-arg method, named memberName equals code; null when none
     * does.
     */
    public static <T extends Enum<T>> T getByIntegerCode(Class<T> enumClass, String memberName, int code) {
        try {
            Field field = null;
            Method method = null;
            try {
                // getField sees only public fields; the no-arg method is the fallback, and if
                // neither exists the NoSuchMethodException becomes an IllegalArgumentException.
                field = enumClass.getField(memberName);
            } catch (NoSuchFieldException e) {
                method = enumClass.getMethod(memberName);
            }
            for (T constant : enumClass.getEnumConstants()) {
                Object value = field != null ? field.get(constant) : method.invoke(constant);
                // Field.get boxes an int field into Integer, so only int-valued members can match;
                // for example, ErrorCode with "value" and 8 gives SF_ERROR_OTHER_ERROR.
                if (value instanceof Integer && (Integer) value == code) {
                    return constant;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no int member " + memberName + " in " + enumClass, e);
        }
        return null;
    }
}
