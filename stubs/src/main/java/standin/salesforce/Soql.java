package standin.salesforce;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the stand-in Salesforce server (no Salesforce org is here): a SOQL query as the
 * connector builds it. SELECT fields or COUNT() FROM object, WHERE conditions (=, !=, <>, <, >,
 * <=, >= against quoted strings, numbers, true/false, null and date-times) joined by AND/OR/NOT and
 * parentheses, ORDER BY one or more fields, LIMIT.
 */
class Soql {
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

    private final List<String> tokens = new ArrayList<>();
    private int pos;
    private FieldComparator comparator;

    /** Parses the query; throws IllegalArgumentException with the reason if it is not valid. */
    static Soql parse(String text, FieldComparator comparator) {
        Soql q = new Soql();
        q.comparator = comparator;
        Matcher m = TOKEN.matcher(text);
        int end = 0;
        while (m.find() && m.start() == end) {
            q.tokens.add(m.group(1));
            end = m.end();
        }
        if (!text.substring(end).trim().isEmpty()) {
            throw new IllegalArgumentException("unexpected token at: " + text.substring(end));
        }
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
            int from = q.pos;
            q.condition = q.or();
            q.where = String.join(" ", q.tokens.subList(from, q.pos));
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
        if (q.pos < q.tokens.size()) {
            throw new IllegalArgumentException("unexpected token '" + q.peek() + "'");
        }
        return q;
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private String next() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("unexpected end of query");
        }
        return tokens.get(pos++);
    }

    private boolean accept(String keyword) {
        if (peek().equalsIgnoreCase(keyword)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String keyword) {
        if (!accept(keyword)) {
            throw new IllegalArgumentException("expecting '" + keyword + "', found '" + peek() + "'");
        }
    }

    private Predicate<Map<String, Object>> or() {
        Predicate<Map<String, Object>> p = and();
        while (accept("OR")) {
            p = p.or(and());
        }
        return p;
    }

    private Predicate<Map<String, Object>> and() {
        Predicate<Map<String, Object>> p = factor();
        while (accept("AND")) {
            p = p.and(factor());
        }
        return p;
    }

    private Predicate<Map<String, Object>> factor() {
        if (accept("NOT")) {
            return factor().negate();
        }
        if (accept("(")) {
            Predicate<Map<String, Object>> p = or();
            expect(")");
            return p;
        }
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
