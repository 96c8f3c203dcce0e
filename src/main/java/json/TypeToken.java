package json;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Captures a generic type for JSON parsing: subclass it ({@code new TypeToken<Map<String, X>>() {}})
 * so the type argument is kept. An instance created directly knows no type argument and parses to
 * plain maps, lists, strings, numbers and booleans.
 */
public class TypeToken<T> {
    private final Type type;

    public TypeToken() {
        Type superclass = getClass().getGenericSuperclass();
        if (superclass instanceof ParameterizedType) {
            type = ((ParameterizedType) superclass).getActualTypeArguments()[0];
        } else {
            type = Object.class;
        }
    }

    public Type getType() {
        return type;
    }
}
