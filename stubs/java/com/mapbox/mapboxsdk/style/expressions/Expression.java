// Stand-in for the map SDK's Expression (com.mapbox.mapboxsdk.style.expressions, MapLibre 9.x): an operator with arguments, as a style array.
package com.mapbox.mapboxsdk.style.expressions;

public class Expression {
    private final String operator;
    private final Object[] arguments;

    Expression(String operator, Object... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    public static Expression eq(Expression compareOne, Expression compareTwo) {
        return new Expression("==", compareOne, compareTwo);
    }

    public static Expression get(String key) {
        return new Expression("get", literal(key));
    }

    public static Expression literal(String value) {
        return new Expression("literal", value);
    }

    /** The expression as a style array, e.g. ["==", ["get", ["literal", "ISO_A3"]], ["literal", "POL"]]. */
    public Object[] toArray() {
        Object[] array = new Object[arguments.length + 1];
        array[0] = operator;
        for (int i = 0; i < arguments.length; i++) {
            array[i + 1] = arguments[i] instanceof Expression ? ((Expression) arguments[i]).toArray() : arguments[i];
        }
        return array;
    }
}
