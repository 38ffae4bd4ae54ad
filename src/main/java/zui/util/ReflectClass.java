/*
 * Wraps a class found by name so subclasses can call its methods by reflection. The constructor
 * resolves the class once. Each invoke helper looks the method up again and hands the arguments
 * and expected return type to ReflectMethod, with mRealObject as the receiver for instance calls
 * and no receiver for static ones.
 */
package zui.util;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ReflectClass {

    private String mClassName;
    private Class<?> mClass;
    private Map<String, Method> mMethodCache;
    protected Object mRealObject;

    public ReflectClass(String className) {
        mClassName = className;
        try {
            // A failed lookup is only printed and leaves mClass null, so findMethod then throws
            // NullPointerException.
            mClass = Class.forName(mClassName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mMethodCache = new HashMap();
    }

    public ReflectMethod findMethod(String name, Class<?>... paramClass) {
        ReflectMethod reflectMethod = null;
        try {
            // getDeclaredMethod sees private members but not inherited ones. A missing method
            // yields null, which both invoke helpers return as their result.
            Method method = mClass.getDeclaredMethod(name, paramClass);
            method.setAccessible(true);
            reflectMethod = new ReflectMethod(this, method);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return reflectMethod;
    }

    public String toString() {
        if (mClass == null) {
            return "null";
        }
        return "class:" + mClass.getName();
    }

    protected <T> T invokeInstanceMethod(String methodName, Class<?>[] paramClass, Class<T> returnClass, Object... args) {
        ReflectMethod rm = findMethod(methodName, paramClass);
        if (rm == null) {
            return null;
        }
        return rm.setInvokeParams(args).invoke(mRealObject, returnClass);
    }

    protected <T> T invokeStaticMethod(String methodName, Class<?>[] paramClass, Class<T> returnClass, Object... args) {
        ReflectMethod rm = findMethod(methodName, paramClass);
        if (rm == null) {
            return null;
        }
        return rm.setInvokeParams(args).invoke(null, returnClass);
    }

}
