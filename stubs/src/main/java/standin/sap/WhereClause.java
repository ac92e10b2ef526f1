package standin.sap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import standin.ConditionParser;

/**
 * Part of the stand-in SAP system (no SAP system is here): the WHERE clause of RFC_READ_TABLE's
 * OPTIONS. Conditions FIELD op value with =, <>, <, >, <=, >=, LIKE, NOT LIKE (% and _) and
 * IN (...), joined by AND, OR, NOT and parentheses; values are quoted literals or numbers.
 */
class WhereClause extends ConditionParser<Function<String, String>> {
    private static final Pattern TOKEN = Pattern.compile("\\s*('(?:[^']|'')*'|<>|<=|>=|[=<>(),]|[^\\s=<>(),']+)");

    private WhereClause(String text) {
        super(TOKEN, text);
    }

    /** Parses the clause; a blank clause matches every row. Throws IllegalArgumentException if invalid. */
    static Predicate<Function<String, String>> parse(String text) {
        WhereClause w = new WhereClause(text);
        if (w.atEnd()) {
            return row -> true;
        }
        Predicate<Function<String, String>> p = w.or();
        if (!w.atEnd()) {
            throw new IllegalArgumentException("Unexpected " + w.peek());
        }
        return p;
    }

    @Override
    protected Predicate<Function<String, String>> comparison() {
        String field = next().toUpperCase();
        boolean not = accept("NOT");
        String op = next().toUpperCase();
        Predicate<String> test;
        if (op.equals("LIKE")) {
            Pattern like = likePattern(literal(next()));
            test = v -> like.matcher(v).matches();
        } else if (op.equals("IN")) {
            expect("(");
            List<String> values = new ArrayList<>();
            do {
                values.add(literal(next()));
            } while (accept(","));
            expect(")");
            test = v -> values.stream().anyMatch(x -> compare(v, x) == 0);
        } else if (!not) {
            String value = literal(next());
            switch (op) {
                case "=": case "EQ": test = v -> compare(v, value) == 0; break;
                case "<>": case "NE": test = v -> compare(v, value) != 0; break;
                case "<": case "LT": test = v -> compare(v, value) < 0; break;
                case ">": case "GT": test = v -> compare(v, value) > 0; break;
                case "<=": case "LE": test = v -> compare(v, value) <= 0; break;
                case ">=": case "GE": test = v -> compare(v, value) >= 0; break;
                default: throw new IllegalArgumentException("Unknown operator " + op);
            }
        } else {
            throw new IllegalArgumentException("NOT before " + op);
        }
        Predicate<String> t = not ? test.negate() : test;
        return row -> t.test(rtrim(row.apply(field)));
    }


    private static String literal(String token) {
        if (token.startsWith("'") && token.endsWith("'") && token.length() >= 2) {
            return rtrim(token.substring(1, token.length() - 1).replace("''", "'"));
        }
        if (!token.matches("-?[0-9]+(\\.[0-9]+)?")) {
            throw new IllegalArgumentException("Not a value: " + token);
        }
        return token;
    }

    private static Pattern likePattern(String like) {
        StringBuilder sb = new StringBuilder();
        for (char c : like.toCharArray()) {
            sb.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(sb.toString(), Pattern.DOTALL);
    }

    /** Numbers compare by value, everything else as text. */
    private static int compare(String a, String b) {
        // Any two values that parse as numbers compare by value, even in a character field, where
        // SAP's Open SQL compares them as text, so '10' sorts before '9'.
        try {
            return new BigDecimal(a.trim()).compareTo(new BigDecimal(b.trim()));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    private static String rtrim(String s) {
        int i = s.length();
        while (i > 0 && s.charAt(i - 1) == ' ') {
            i--;
        }
        return s.substring(0, i);
    }
}
