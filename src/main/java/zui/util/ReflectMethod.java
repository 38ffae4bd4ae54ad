package zui.util;

import java.lang.reflect.Method;

/**
 * A method found by ReflectClass, with the arguments of its next call. invoke returns null when
 * the call fails.
 */
public class ReflectMethod {

    private Method mMethod;
    private Object[] mInvokeParams;

    public ReflectMethod(ReflectClass reflectClass, Method method) {
        mMethod = method;
    }

    public ReflectMethod setInvokeParams(Object... params) {
        mInvokeParams = params;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T> T invoke(Object receiver, Class<T> returnClass) {
        try {
            return (T) mMethod.invoke(receiver, mInvokeParams);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
