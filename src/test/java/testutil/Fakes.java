package testutil;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Test doubles for servlet interfaces: each method name answers a fixed value, or a function of
 * the call's arguments; methods not named answer null (false, 0 for primitives).
 */
public class Fakes {

    @SuppressWarnings("unchecked")
    public static <T> T fake(Class<T> type, Object... nameAnswerPairs) {
        Map<String, Object> answers = new HashMap<String, Object>();
        for (int i = 0; i < nameAnswerPairs.length; i += 2) {
            answers.put((String) nameAnswerPairs[i], nameAnswerPairs[i + 1]);
        }
        return (T) Proxy.newProxyInstance(Fakes.class.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Object answer = answers.get(method.getName());
            if (answer instanceof Function) {
                return ((Function<Object[], Object>) answer).apply(args);
            }
            if (answer == null && method.getReturnType() == boolean.class) {
                return false;
            }
            if (answer == null && method.getReturnType() == int.class) {
                return 0;
            }
            return answer;
        });
    }

    /** A function answering from a map keyed by the call's first argument. */
    public static Function<Object[], Object> byFirstArg(Map<String, ?> values) {
        return args -> values.get(String.valueOf(args[0]));
    }
}
