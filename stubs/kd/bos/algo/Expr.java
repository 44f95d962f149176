package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.CastExpression;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NotExpression;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.WhenClause;
import net.sf.jsqlparser.expression.operators.arithmetic.Addition;
import net.sf.jsqlparser.expression.operators.arithmetic.Division;
import net.sf.jsqlparser.expression.operators.arithmetic.Multiplication;
import net.sf.jsqlparser.expression.operators.arithmetic.Subtraction;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;

/**
 * Stand-in part of the report platform's data set engine: the SQL-like expressions of kd.bos.algo,
 * parsed with JSqlParser and evaluated per row.
 */
public final class Expr {
    final Expression tree;
    final String name;

    private Expr(Expression tree, String name) {
        this.tree = tree;
        this.name = name;
    }

    static Expr of(String text) {
        try {
            return new Expr(CCJSqlParserUtil.parseExpression(text), text.trim());
        } catch (JSQLParserException e) {
            throw new IllegalArgumentException("Bad expression: " + text, e);
        }
    }

    static Expr column(String name) {
        return new Expr(new Column(name), name);
    }

    Expr as(String alias) {
        return new Expr(tree, alias.trim());
    }

    /** A select list, each item named by its alias, else by its column. */
    static List<Expr> list(String items) {
        List<Expr> list = new ArrayList<>();
        try {
            for (SelectItem<?> item : ((PlainSelect) CCJSqlParserUtil.parse("SELECT " + items)).getSelectItems()) {
                Expression e = item.getExpression();
                String alias = item.getAlias() == null ? null : item.getAlias().getName();
                list.add(new Expr(e, alias != null ? alias : e instanceof Column ? ((Column) e).getColumnName() : e.toString()));
            }
        } catch (JSQLParserException e) {
            throw new IllegalArgumentException("Bad select list: " + items, e);
        }
        return list;
    }

    Object eval(Row row) {
        return eval(tree, row);
    }

    DataType type(RowMeta meta) {
        return type(tree, meta);
    }

    static boolean truthy(Object value) {
        return Boolean.TRUE.equals(value);
    }

    private static Object eval(Expression e, Row row) {
        if (e instanceof Column) {
            return row.get(((Column) e).getColumnName());
        } else if (e instanceof StringValue) {
            return ((StringValue) e).getValue();
        } else if (e instanceof LongValue) {
            long value = ((LongValue) e).getValue();
            return value == (int) value ? (Object) (int) value : (Object) value;
        } else if (e instanceof DoubleValue) {
            return new BigDecimal(e.toString());
        } else if (e instanceof NullValue) {
            return null;
        } else if (e instanceof Parenthesis) {
            return eval(((Parenthesis) e).getExpression(), row);
        } else if (e instanceof ExpressionList && ((ExpressionList<?>) e).size() == 1) {
            return eval(((ExpressionList<?>) e).get(0), row);
        } else if (e instanceof SignedExpression) {
            Object value = eval(((SignedExpression) e).getExpression(), row);
            return ((SignedExpression) e).getSign() == '-' ? arith('-', 0, value) : value;
        } else if (e instanceof NotExpression) {
            return !truthy(eval(((NotExpression) e).getExpression(), row));
        } else if (e instanceof AndExpression) {
            BinaryExpression b = (BinaryExpression) e;
            return truthy(eval(b.getLeftExpression(), row)) && truthy(eval(b.getRightExpression(), row));
        } else if (e instanceof OrExpression) {
            BinaryExpression b = (BinaryExpression) e;
            return truthy(eval(b.getLeftExpression(), row)) || truthy(eval(b.getRightExpression(), row));
        } else if (e instanceof IsNullExpression) {
            return (eval(((IsNullExpression) e).getLeftExpression(), row) == null) != ((IsNullExpression) e).isNot();
        } else if (e instanceof InExpression) {
            InExpression in = (InExpression) e;
            Object value = eval(in.getLeftExpression(), row);
            boolean found = false;
            for (Expression item : (ExpressionList<?>) in.getRightExpression()) {
                found |= equal(value, eval(item, row));
            }
            return found != in.isNot();
        } else if (e instanceof CaseExpression) {
            CaseExpression c = (CaseExpression) e;
            Object switchValue = c.getSwitchExpression() == null ? null : eval(c.getSwitchExpression(), row);
            for (WhenClause when : c.getWhenClauses()) {
                Object test = eval(when.getWhenExpression(), row);
                if (c.getSwitchExpression() == null ? truthy(test) : equal(switchValue, test)) {
                    return eval(when.getThenExpression(), row);
                }
            }
            return c.getElseExpression() == null ? null : eval(c.getElseExpression(), row);
        } else if (e instanceof CastExpression) {
            return cast(eval(((CastExpression) e).getLeftExpression(), row), castType((CastExpression) e));
        } else if (e instanceof BinaryExpression) {
            BinaryExpression b = (BinaryExpression) e;
            Object left = eval(b.getLeftExpression(), row);
            Object right = eval(b.getRightExpression(), row);
            if (e instanceof Addition) {
                return arith('+', left, right);
            } else if (e instanceof Subtraction) {
                return arith('-', left, right);
            } else if (e instanceof Multiplication) {
                return arith('*', left, right);
            } else if (e instanceof Division) {
                return arith('/', left, right);
            } else if (e instanceof EqualsTo) {
                return equal(left, right);
            } else if (e instanceof NotEqualsTo) {
                return !equal(left, right);
            } else if (left == null || right == null) {
                return false;
            } else if (e instanceof GreaterThan) {
                return compare(left, right) > 0;
            } else if (e instanceof GreaterThanEquals) {
                return compare(left, right) >= 0;
            } else if (e instanceof MinorThan) {
                return compare(left, right) < 0;
            } else if (e instanceof MinorThanEquals) {
                return compare(left, right) <= 0;
            }
        }
        throw new UnsupportedOperationException("Expression not supported: " + e);
    }

    private static DataType type(Expression e, RowMeta meta) {
        if (e instanceof Column) {
            return meta.getField(((Column) e).getColumnName()).getDataType();
        } else if (e instanceof StringValue) {
            return DataType.StringType;
        } else if (e instanceof LongValue) {
            long value = ((LongValue) e).getValue();
            return value == (int) value ? DataType.IntegerType : DataType.LongType;
        } else if (e instanceof DoubleValue || e instanceof Division) {
            return DataType.BigDecimalType;
        } else if (e instanceof Parenthesis) {
            return type(((Parenthesis) e).getExpression(), meta);
        } else if (e instanceof ExpressionList && ((ExpressionList<?>) e).size() == 1) {
            return type(((ExpressionList<?>) e).get(0), meta);
        } else if (e instanceof SignedExpression) {
            return type(((SignedExpression) e).getExpression(), meta);
        } else if (e instanceof CastExpression) {
            return castType((CastExpression) e);
        } else if (e instanceof CaseExpression) {
            CaseExpression c = (CaseExpression) e;
            DataType type = c.getElseExpression() == null ? DataType.AnyType : type(c.getElseExpression(), meta);
            for (WhenClause when : c.getWhenClauses()) {
                type = widest(type, type(when.getThenExpression(), meta));
            }
            return type;
        } else if (e instanceof Addition || e instanceof Subtraction || e instanceof Multiplication) {
            BinaryExpression b = (BinaryExpression) e;
            return widest(type(b.getLeftExpression(), meta), type(b.getRightExpression(), meta));
        } else if (e instanceof NullValue) {
            return DataType.AnyType;
        }
        return DataType.BooleanType;
    }

    private static DataType widest(DataType a, DataType b) {
        if (a == b || b == DataType.AnyType) {
            return a;
        } else if (a == DataType.AnyType) {
            return b;
        } else if (a == DataType.StringType || b == DataType.StringType) {
            return DataType.StringType;
        } else if (a == DataType.BigDecimalType || b == DataType.BigDecimalType) {
            return DataType.BigDecimalType;
        }
        return a == DataType.LongType || b == DataType.LongType ? DataType.LongType : a;
    }

    private static DataType castType(CastExpression e) {
        String type = e.getColDataType().getDataType().toLowerCase();
        if (type.contains("char") || type.equals("string")) {
            return DataType.StringType;
        } else if (type.equals("long") || type.equals("bigint")) {
            return DataType.LongType;
        } else if (type.startsWith("int")) {
            return DataType.IntegerType;
        }
        return DataType.BigDecimalType;
    }

    private static Object cast(Object value, DataType type) {
        if (value == null || type == DataType.StringType) {
            return value == null ? null : value.toString();
        } else if (type == DataType.LongType) {
            return decimal(value).longValue();
        } else if (type == DataType.IntegerType) {
            return decimal(value).intValue();
        }
        return decimal(value);
    }

    /** + joins text when either side is text; in + and - a null side counts as zero, or as empty text. */
    static Object arith(char op, Object a, Object b) {
        if (op == '+' && (a instanceof String || b instanceof String)) {
            return (a == null ? "" : a.toString()) + (b == null ? "" : b.toString());
        }
        if (a == null && b == null || (a == null || b == null) && (op == '*' || op == '/')) {
            return null;
        }
        Number x = a == null ? 0 : (Number) a;
        Number y = b == null ? 0 : (Number) b;
        if (op == '/' || x instanceof BigDecimal || y instanceof BigDecimal || x instanceof Double || y instanceof Double) {
            BigDecimal l = decimal(x);
            BigDecimal r = decimal(y);
            return op == '+' ? l.add(r) : op == '-' ? l.subtract(r) : op == '*' ? l.multiply(r) : l.divide(r, MathContext.DECIMAL64);
        }
        long result = op == '+' ? x.longValue() + y.longValue() : op == '-' ? x.longValue() - y.longValue() : x.longValue() * y.longValue();
        return x instanceof Long || y instanceof Long || result != (int) result ? (Object) result : (Object) (int) result;
    }

    static BigDecimal decimal(Object value) {
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    /** Numbers compare by value, text with anything by its text; null equals only null. */
    public static boolean equal(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        return compare(a, b) == 0;
    }

    /** Nulls first; numbers by value, dates by time, anything else by its text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        } else if (a instanceof Number && b instanceof Number) {
            return decimal(a).compareTo(decimal(b));
        } else if (a instanceof Date && b instanceof Date || a instanceof Boolean && b instanceof Boolean) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }
}
