package standin.salesforce;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import standin.ConditionParser;

/**
 * Part of the stand-in Salesforce server (no Salesforce org is here): a SOQL query as the
 * connector builds it. SELECT fields or COUNT() FROM object, WHERE conditions (=, !=, <>, <, >,
 * <=, >= against quoted strings, numbers, true/false, null and date-times) joined by AND/OR/NOT and
 * parentheses, ORDER BY one or more fields, LIMIT.
 */
class Soql extends ConditionParser<Map<String, Object>> {
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*('(?:[^'\\\\]|\\\\.)*'|!=|<>|<=|>=|[=<>(),]|[^\\s=<>!(),']+)");

    /** Compares a record's field with a literal: negative, zero or positive. */
    interface FieldComparator {
        int compare(Map<String, Object> record, String field, Object literal);
    }

    boolean count;
    final List<String> fields = new ArrayList<>();
    String object;
    String where = "";
    Predicate<Map<String, Object>> condition = r -> true;
    final List<String> orderBy = new ArrayList<>();
    final List<Boolean> descending = new ArrayList<>();
    int limit = -1;

    private final FieldComparator comparator;

    private Soql(String text, FieldComparator comparator) {
        super(TOKEN, text);
        this.comparator = comparator;
    }

    /** Parses the query; throws IllegalArgumentException with the reason if it is not valid. */
    static Soql parse(String text, FieldComparator comparator) {
        Soql q = new Soql(text, comparator);
        q.expect("SELECT");
        if (q.peek().equalsIgnoreCase("COUNT")) {
            q.next();
            q.expect("(");
            q.expect(")");
            q.count = true;
        } else {
            do {
                q.fields.add(q.next());
            } while (q.accept(","));
        }
        q.expect("FROM");
        q.object = q.next();
        if (q.accept("WHERE")) {
            int from = q.position();
            q.condition = q.or();
            q.where = q.text(from);
        }
        if (q.accept("ORDER")) {
            q.expect("BY");
            do {
                q.orderBy.add(q.next());
                boolean desc = q.accept("DESC");
                if (!desc) {
                    q.accept("ASC");
                }
                q.descending.add(desc);
            } while (q.accept(","));
        }
        if (q.accept("LIMIT")) {
            q.limit = Integer.parseInt(q.next());
        }
        // Unlike Salesforce, this stub rejects OFFSET, GROUP BY and NULLS FIRST/LAST as unexpected
        // tokens.
        if (!q.atEnd()) {
            throw new IllegalArgumentException("unexpected token '" + q.peek() + "'");
        }
        return q;
    }

    @Override
    protected Predicate<Map<String, Object>> comparison() {
        String field = next();
        String op = next();
        Object literal = literal(next());
        FieldComparator c = comparator;
        switch (op) {
            case "=": return r -> c.compare(r, field, literal) == 0;
            case "!=": case "<>": return r -> c.compare(r, field, literal) != 0;
            case "<": return r -> c.compare(r, field, literal) < 0;
            case ">": return r -> c.compare(r, field, literal) > 0;
            case "<=": return r -> c.compare(r, field, literal) <= 0;
            case ">=": return r -> c.compare(r, field, literal) >= 0;
            // LIKE, IN, INCLUDES and EXCLUDES fail here as unknown operators in this stub, though
            // Salesforce SOQL accepts them.
            default: throw new IllegalArgumentException("unknown operator '" + op + "'");
        }
    }

    /** A quoted string (unescaped), null, a boolean, or the literal text of a number or date-time. */
    private static Object literal(String token) {
        if (token.startsWith("'")) {
            return token.substring(1, token.length() - 1).replaceAll("\\\\(.)", "$1");
        }
        if (token.equalsIgnoreCase("null")) {
            return null;
        }
        if (token.equalsIgnoreCase("true") || token.equalsIgnoreCase("false")) {
            return Boolean.valueOf(token);
        }
        return new StringBuilder(token);
    }
}
