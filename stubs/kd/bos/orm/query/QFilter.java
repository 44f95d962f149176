package kd.bos.orm.query;

import java.util.Collection;

import kd.bos.algo.Expr;

/** Stand-in for the report platform's query condition: a property, a comparison ("=", "in", "<=", ...) and a value. */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    /** Whether a property value meets this condition. */
    public boolean test(Object actual) {
        switch (cp) {
            case "in":
                return ((Collection<?>) value).stream().anyMatch(v -> Expr.equal(actual, v));
            case "=":
                return Expr.equal(actual, value);
            case "!=":
                return !Expr.equal(actual, value);
            default:
                int order = Expr.compare(actual, value);
                return actual != null && (cp.equals("<") ? order < 0 : cp.equals("<=") ? order <= 0 : cp.equals(">") ? order > 0 : order >= 0);
        }
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value;
    }
}
