package gcd.bint.model;

public class AppObjects {
    private final Object[] objects;
    private Object get;

    public AppObjects(Object... objects) {
        this.objects = objects;
    }

    /**
     * toInt and toStr convert whatever the latest get call stored, so call get first with the
     * wanted index.
     */
    public Object get(int index) {
        get = objects[index];
        return get;
    }

    /**
     * Convertor for Object to primitive type int
     *
     * @return int value
     */
    public int toInt() {
        return (int) get;
    }

    /**
     * Convertor for Object to String
     *
     * @return String value
     */
    public String toStr() {
        return (String) get;
    }

}
