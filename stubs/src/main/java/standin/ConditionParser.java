package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared by the stand-in SAP system and the stand-in Salesforce server (neither system is here):
 * reads the tokens of a query and the conditions of its WHERE clause, comparisons joined by AND,
 * OR, NOT and parentheses; each subclass reads its own comparisons.
 */
public abstract class ConditionParser<T> {
    private final List<String> tokens = new ArrayList<>();
    private int pos;

    /** Splits the text into tokens; throws IllegalArgumentException where none matches. */
    protected ConditionParser(Pattern token, String text) {
        Matcher m = token.matcher(text);
        int end = 0;
        while (m.find() && m.start() == end) {
            tokens.add(m.group(1));
            end = m.end();
        }
        if (!text.substring(end).trim().isEmpty()) {
            throw new IllegalArgumentException("unexpected text at: " + text.substring(end));
        }
    }

    /** One comparison, such as FIELD op value. */
    protected abstract Predicate<T> comparison();

    protected boolean atEnd() {
        return pos >= tokens.size();
    }

    protected int position() {
        return pos;
    }

    protected String text(int from) {
        return String.join(" ", tokens.subList(from, pos));
    }

    protected String peek() {
        return atEnd() ? "" : tokens.get(pos);
    }

    protected String next() {
        if (atEnd()) {
            throw new IllegalArgumentException("unexpected end");
        }
        return tokens.get(pos++);
    }

    protected boolean accept(String keyword) {
        if (peek().equalsIgnoreCase(keyword)) {
            pos++;
            return true;
        }
        return false;
    }

    protected void expect(String keyword) {
        if (!accept(keyword)) {
            throw new IllegalArgumentException("expecting '" + keyword + "', found '" + peek() + "'");
        }
    }

    /**
     * AND binds tighter than OR here, so a AND b OR c reads as (a AND b) OR c; SOQL rejects that
     * mix without parentheses.
     */
    protected Predicate<T> or() {
        Predicate<T> p = and();
        while (accept("OR")) {
            p = p.or(and());
        }
        return p;
    }

    private Predicate<T> and() {
        Predicate<T> p = factor();
        while (accept("AND")) {
            p = p.and(factor());
        }
        return p;
    }

    private Predicate<T> factor() {
        if (accept("NOT")) {
            return factor().negate();
        }
        if (accept("(")) {
            Predicate<T> p = or();
            expect(")");
            return p;
        }
        return comparison();
    }
}
