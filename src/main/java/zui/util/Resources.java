/*
 * Calls Resources.getFloat by reflection on the object given to setRealObject. All state sits in
 * the static mInstance, which every instance shares. A failed call yields null, whose unboxing
 * throws, and getFloat then returns 0.
 */
package zui.util;

public class Resources extends ReflectClass {

    private static Resources mInstance = new Resources();

    public Resources() {
        super("android.content.res.Resources");
    }

    public void setRealObject(Object realObject) {
        mInstance.mRealObject = realObject;
    }

    public float getFloat(int id) {
        try {
            return (float) mInstance.invokeInstanceMethod("getFloat", new Class[]{int.class}, float.class, id);
        } catch (NullPointerException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
