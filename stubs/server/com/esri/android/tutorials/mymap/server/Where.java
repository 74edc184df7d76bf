/*
 * Stand-in part of the server stand-in (see StubServer): the SQL where-clause filter of the GIS
 * REST query operation, for the clauses clients write: comparisons (=, <>, !=, <, >, <=, >=),
 * [NOT] LIKE with % and _, [NOT] IN (...), IS [NOT] NULL, AND, OR, NOT and parentheses; field
 * names in any case, bare or in double quotes, text in single quotes ('' for a quote). The local
 * feature store stand-in (stubs/runtime) filters its rows with it too.
 */
package com.esri.android.tutorials.mymap.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class Where {

	/** Thrown for a clause that does not parse or names an unknown field. */
	static final class Invalid extends RuntimeException {
		Invalid(String message) {
			super(message);
		}
	}

	private final List<String> tokens = new ArrayList<String>();
	private final Map<String, Object> row;
	private final java.util.Set<String> fields;
	private int pos;

	private Where(String clause, Map<String, Object> row, java.util.Set<String> fields) {
		this.row = row;
		this.fields = fields;
		tokenize(clause);
	}

	/** True when the row matches; a null or blank clause matches every row. */
	public static boolean matches(String clause, Map<String, Object> row, java.util.Set<String> fields) {
		if (clause == null || clause.trim().isEmpty())
			return true;
		Where w = new Where(clause, row, fields);
		boolean result = w.or();
		if (w.pos != w.tokens.size())
			throw new Invalid("Unexpected '" + w.tokens.get(w.pos) + "' in where clause");
		return result;
	}

	private void tokenize(String s) {
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '\'' || c == '"') {
				StringBuilder b = new StringBuilder().append(c);
				int j = i + 1;
				while (true) {
					if (j >= s.length())
						throw new Invalid("Unclosed quote in where clause");
					if (s.charAt(j) == c) {
						if (j + 1 < s.length() && s.charAt(j + 1) == c) {
							b.append(c);
							j += 2;
							continue;
						}
						break;
					}
					b.append(s.charAt(j++));
				}
				tokens.add(b.toString());
				i = j + 1;
			} else if ("()=,".indexOf(c) >= 0) {
				tokens.add(String.valueOf(c));
				i++;
			} else if ("<>!".indexOf(c) >= 0) {
				int j = i + 1;
				if (j < s.length() && (s.charAt(j) == '=' || (c == '<' && s.charAt(j) == '>')))
					j++;
				tokens.add(s.substring(i, j));
				i = j;
			} else {
				int j = i;
				while (j < s.length() && !Character.isWhitespace(s.charAt(j)) && "()=,<>!'\"".indexOf(s.charAt(j)) < 0)
					j++;
				tokens.add(s.substring(i, j));
				i = j;
			}
		}
	}

	private String peek() {
		return pos < tokens.size() ? tokens.get(pos) : "";
	}

	private String next() {
		if (pos >= tokens.size())
			throw new Invalid("Where clause ends too early");
		return tokens.get(pos++);
	}

	private boolean or() {
		boolean v = and();
		while (peek().equalsIgnoreCase("OR")) {
			pos++;
			v = and() | v;
		}
		return v;
	}

	private boolean and() {
		boolean v = not();
		while (peek().equalsIgnoreCase("AND")) {
			pos++;
			v = not() & v;
		}
		return v;
	}

	private boolean not() {
		if (peek().equalsIgnoreCase("NOT")) {
			pos++;
			// NOT inverts a false that came from a null field, so NOT (x = 1) matches a row whose
			// x is null; in standard SQL that comparison is unknown, NOT keeps it unknown, and the
			// row would not match.
			return !not();
		}
		if (peek().equals("(")) {
			pos++;
			boolean v = or();
			if (!next().equals(")"))
				throw new Invalid("Missing ) in where clause");
			return v;
		}
		return comparison();
	}

	private boolean comparison() {
		Object left = operand(next());
		String op = next().toUpperCase();
		if (op.equals("IS")) {
			boolean not = peek().equalsIgnoreCase("NOT");
			if (not)
				pos++;
			if (!next().equalsIgnoreCase("NULL"))
				throw new Invalid("Expected NULL after IS in where clause");
			return not != (left == null);
		}
		boolean negate = false;
		if (op.equals("NOT")) {
			negate = true;
			op = next().toUpperCase();
		}
		if (op.equals("IN")) {
			if (!next().equals("("))
				throw new Invalid("Missing ( after IN in where clause");
			boolean found = false;
			do {
				Object value = operand(next());
				found |= left != null && value != null && compare(left, value) == 0;
			} while (next().equals(","));
			if (!tokens.get(pos - 1).equals(")"))
				throw new Invalid("Missing ) in where clause");
			return left != null && negate != found;
		}
		Object right = operand(next());
		if (op.equals("LIKE"))
			return negate != (left != null && like(String.valueOf(left), String.valueOf(right)));
		if (left == null || right == null)
			return false;
		int c = compare(left, right);
		switch (op) {
		case "=":
			return c == 0;
		case "<>":
		case "!=":
			return c != 0;
		case "<":
			return c < 0;
		case ">":
			return c > 0;
		case "<=":
			return c <= 0;
		case ">=":
			return c >= 0;
		default:
			throw new Invalid("Unknown operator " + op);
		}
	}

	private Object operand(String t) {
		if (t.startsWith("'"))
			return t.substring(1);
		String name = t.startsWith("\"") ? t.substring(1) : t;
		for (String field : fields)
			if (field.equalsIgnoreCase(name))
				return row.get(field);
		try {
			return Double.valueOf(t);
		} catch (NumberFormatException e) {
			throw new Invalid("Invalid field name " + name);
		}
	}

	private static int compare(Object a, Object b) {
		try {
			return Double.compare(Double.parseDouble(String.valueOf(a)), Double.parseDouble(String.valueOf(b)));
		} catch (NumberFormatException e) {
			return String.valueOf(a).compareTo(String.valueOf(b));
		}
	}

	private static boolean like(String value, String pattern) {
		StringBuilder re = new StringBuilder();
		for (char c : pattern.toCharArray())
			re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
		return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches();
	}
}
