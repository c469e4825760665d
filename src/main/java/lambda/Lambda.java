/*
 * An interactive evaluator for the untyped lambda calculus that reads lines from standard input.
 * Parser turns each line into a tree of Var, Application and Abstraction terms, and an Env chain
 * makes every occurrence of a bound name the same Var object, so substitution can compare
 * variables by identity. A line of the form "name = term" normalizes the term and pushes it onto
 * an EvalEnv chain; later lines are parsed with those names bound, then filled in by substitution
 * and normalized. Each reduction step is signalled by throwing Reduced carrying the rebuilt term.
 * In manual mode, redexes are labelled using the shared redexPosition counter, and the user picks
 * which one to reduce.
 */
package lambda;

import static java.lang.Character.isDigit;
import static java.lang.Character.isLetter;
import static java.lang.Character.isWhitespace;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

public class Lambda {
  // running number of redexes, used when showing and choosing a redex
  int redexPosition;

  /**
   * Maps 0–9 to digits, 10–35 to 'a'–'z' and 36–61 to 'A'–'Z'. For example, 12 becomes 12-10=2,
   * which is 'c'; a value of 62 or more throws.
   */
  static char numberToChar(int num) {
    if (num < 0)
      throw new IllegalArgumentException("should be positive or zero, but "
          + num);
    if (num <= 9)
      return (char) ('0' + num);
    num = num - 10;
    if (num <= 25)
      return (char) ('a' + num);
    num = num - 26;
    if (num <= 25)
      return (char) ('A' + num);
    else
      throw new IllegalArgumentException("too many numbers");
  }

  /**
   * Carries the result of one step out of the recursion; each enclosing reduce1 catches it and
   * rethrows with itself rebuilt around the new subterm, so the exception reaching the top holds
   * the whole new term.
   */
  class Reduced extends Exception {
    Term newTerm;

    Reduced(Term newTerm) {
      super();
      this.newTerm = newTerm;
    }
  }

  abstract class Term {
    /**
     * With redexChar -1 the first redex met is reduced; otherwise only the redex whose label
     * equals redexChar. Returning normally means nothing was reduced.
     */
    abstract void reduce1(int redexChar) throws Reduced;

    Term reduce() {
      try {
        reduce1(-1);
        return this;
      } catch (Reduced r) {
        return r.newTerm;
      }
    }

    abstract Term substitute(Var x, Term n);

    abstract Set fv();

    abstract String redexPositions(boolean isredex);

    String redexPositions() {
			redexPosition=0; // see this just before "reduce1", which starts with "isRedex"
      return redexPositions(false);
    }
  }

  class Var extends Term {
    String name;

    public Var(String name) {
      super();
      this.name = name;
    }

    void reduce1(int redexChar) throws Reduced {
    }

    /**
     * Matches by object identity, so only occurrences bound to the same Var x are replaced.
     */
    Term substitute(Var x, Term n) {
      if (this == x)
        return n;
      else
        return this;
    }

    public String toString() {
      return name;
    }

    /**
     * Var does not override equals, so these sets hold distinct Var objects even when two of them
     * share a name.
     */
    Set fv() {
      Set fv = new HashSet();
      fv.add(this);
      return fv;
    }

    /**
     * A clash yields a new Var named with "1" appended, for example x becomes x1.
     */
    Var fresh(Set fvs) {
      if (fvs.contains(this))
        return new Var(this + "1");
      else
        return this;
    }

    /**
     * For the variable bound by a redex's abstraction, its first column carries the label and the
     * rest is padded; with redexPosition 3 and name "x2" this gives "3 ".
     */
    String redexPositions(boolean isredex) {
			int width=toString().length();
			if( isredex )
      	return numberToChar(redexPosition++)+emptyString(width-1);
			else
				return emptyString(width);
    }
  }

  class Application extends Term {
    Term m, n;

    public Application(Term m, Term n) {
      super();
      this.m = m;
      this.n = n;
    }

    void reduce1(int redexChar) throws Reduced {
			// Redexes are counted in the same order redexPositions labels them (this node, then m,
			// then n), so a typed label finds the redex shown under it.
			int thisRedexPosition=-1;
      if( isRedex() )
				thisRedexPosition=redexPosition++;
      if ( isRedex() 
      && ( redexChar < 0 
				|| numberToChar(thisRedexPosition)==redexChar )
			)
        throw new Reduced(((Abstraction) m).apply(n));
      // The function part is tried before the argument, which gives leftmost-outermost order when
      // redexChar is -1.
      try {
        m.reduce1(redexChar);
      } catch (Reduced r) {
        throw new Reduced(new Application(r.newTerm, n));
      }
      try {
        n.reduce1(redexChar);
      } catch (Reduced r) {
        throw new Reduced(new Application(m, r.newTerm));
      }
    }

    private boolean isRedex() {
      return (m instanceof Abstraction);
    }

    Term substitute(Var x, Term t) {
      return new Application(m.substitute(x, t), n.substitute(x, t));
    }

    /**
     * Left-nested applications lose their inner parentheses: ((a b) c) prints as "(abc)".
     */
    public String toString() {
      String mStr = m.toString();
      String nStr = n.toString();
      if (m instanceof Application)
        mStr = mStr.substring(1, mStr.length() - 1);
      return "(" + mStr + nStr + ")";
    }

    Set fv() {
      Set fv = new HashSet(m.fv());
      fv.addAll(n.fv());
      return fv;
    }

    /**
     * Mirrors toString column by column, with each parenthesis turned into a space so labels line
     * up under the printed term.
     */
    String redexPositions(boolean currentIsRedex) {
      String mStr = m.redexPositions(isRedex());
      String nStr = n.redexPositions(false);
      if (m instanceof Application)
        mStr = mStr.substring(1, mStr.length() - 1);
      return " " + mStr + nStr + " ";
    }

  }

  class Abstraction extends Term {
    Var x;
    Term m;

    Abstraction(Var x, Term m) {
      super();
      this.x = x;
      this.m = m;
    }

    Term apply(Term n) {
      return m.substitute(x, n);
    }

    void reduce1(int redexChar) throws Reduced {
      try {
        m.reduce1(redexChar);
      } catch (Reduced r) {
        throw new Reduced(new Abstraction(x, r.newTerm));
      }
    }

    /**
     * Binding the same variable stops substitution. Otherwise the binder is renamed if it is free
     * in n, and only then is y replaced; e.g. replacing x by y in \y.x renames y to y1 and gives
     * \y1.y.
     */
    Term substitute(Var y, Term n) {
      if (x == y)
        return this;
      else {
        Set nfv = n.fv();
        Var thisx = x.fresh(nfv);
        Term body = m.substitute(x, thisx);
        return new Abstraction(thisx, body.substitute(y, n));
      }
    }

    /**
     * Consecutive abstractions are merged, so \x.\y.b prints as "(\xy.b)".
     */
    public String toString() {
      String vars = x.toString();
      Term b = m;
      while (b instanceof Abstraction) {
        vars += ((Abstraction) b).x.toString();
        b = ((Abstraction) b).m;
      }
      String bodyStr = b.toString();
      if (b instanceof Application)
        bodyStr = bodyStr.substring(1, bodyStr.length() - 1);
      return "(\\" + vars + "." + bodyStr + ")";
    }

    Set fv() {
      Set fv = new HashSet(m.fv());
      fv.remove(x);
      return fv;
    }

    /**
     * The two leading spaces stand for "(\", and the space after vars stands for ".", which puts a
     * redex label under its first bound variable.
     */
    String redexPositions(boolean currentIsRedex) {
      String vars = x.redexPositions(currentIsRedex); // the first space
      Term b = m;
      while (b instanceof Abstraction) {
        vars += ((Abstraction) b).x.redexPositions(false);
        b = ((Abstraction) b).m;
      }
      String bodyStr = b.redexPositions(false);
      if (b instanceof Application)
        bodyStr = bodyStr.substring(1, bodyStr.length() - 1);
      return "  " + vars + " " + bodyStr + " ";
    }
  }

  class Env {
    /**
     * No binding: each free occurrence gets its own new Var.
     */
    Var lookup(String name) {
      return null;
    }
  }

  class ExtendedEnv extends Env {
    Var v;
    Env parent;

    public ExtendedEnv(Var v, Env parent) {
      super();
      this.v = v;
      this.parent = parent;
    }

    /**
     * Searches from the innermost binder outwards, so an inner binder shadows an outer one of the
     * same name.
     */
    Var lookup(String name) {
      if (v.name.equals(name))
        return v;
      else
        return parent.lookup(name);
    }
  }

  static class Parser {

    final Lambda outer;

    String s;
    int index;
    int length;

    Parser(Lambda o, String s) {
      super();
      outer = o;
      index = 0;
      this.s = s;
      length = s.length();
    }

    Term parse() {
      return parse(outer.new Env());
    }

    // if at end of string, return -1
    int peek() {
      if (index < length)
        return s.charAt(index);
      else
        return -1;
    }

    void next() {
      index++;
    }

    /*
     * term ::= term1 term1 | term1 term ::= term1{one or more}
     */
    Term parse(Env e) {
      // Application is left-associative: "abc" becomes ((a b) c). The loop runs while the next
      // character can start a term1.
      Term t = parse1(e);
      while (isWhitespace((char) peek()))
        next();
      while (isLetter((char) peek()) || peek() == '(' || peek() == '\\') {
        t = outer.new Application(t, parse1(e));
        while (isWhitespace((char) peek()))
          next();
      }
      return t;
    }

    /**
     * Reads the remaining binders of "\xy.body" as nested abstractions, adding each one to the env
     * so the body sees all of them.
     */
    Term parseAbsBody(Env e) {
      while (isWhitespace((char) peek()))
        next();
      if (peek() == '.') {
        next();
        return parse(e);
      } else if (isLetter((char) peek())) {
        // Parsed with an empty env so that every binder is a new Var.
        Var v = parseVar(outer.new Env());
        Term n = parseAbsBody(outer.new ExtendedEnv(v, e));
        return outer.new Abstraction(v, n);
      } else
        throw new SyntaxError(this, "missing '.'");
    }

    static class SyntaxError extends Error {
      int pos;
      String message;
      final Parser parser;

      SyntaxError(Parser parser, String m) {
        super(m);
        this.parser = parser;
        message = m;
        // The position is recorded when the error is thrown and is used to place the caret under
        // the input.
        pos = parser.index;
      }

      public String toString() {
        return "syntax error: " + message + "\n" + parser.s + "\n"
            + parser.outer.emptyString(pos) + "^";
      }
    }

    /*
     * term1 ::= var | \vars.term | (term)
     */
    Term parse1(Env e) {
      while (isWhitespace((char) peek()))
        next();
      if (isLetter((char) peek())) {
        return parseVar(e);
      } else if (peek() == '\\') {
        next();
        Var v = parseVar(outer.new Env());
        Term n = parseAbsBody(outer
            .new ExtendedEnv(v, e));
        return outer.new Abstraction(v, n);
      } else if (peek() == '(') {
        next();
        Term t = parse(e);
        if (peek() == ')')
          next();
        else
          throw new SyntaxError(this, "missing ')'");
        return t;
      } else
        throw new SyntaxError(this, "expected a variable, '\\', or '('");
    }

    Var parseVar(Env e) {
      while (isWhitespace((char) peek()))
        next();
      // A name is one character followed by any digits, for example "x12".
      String name = "" + (char) peek();
      next();
      while (isDigit((char) peek())) {
        name += (char) peek();
        next();
      }
      Var vInEnv = e.lookup(name);
      return vInEnv == null ? outer.new Var(name) : vInEnv;
    }

    public boolean hasEqual() {
      while (isWhitespace((char) peek()))
        next();
      if (peek() == '=') {
        while (isWhitespace((char) peek()))
          next();
        return true;
      } else
        return false;
    }

  }

  /**
   * The empty environment: no definitions, and filling leaves terms unchanged.
   */
  class EvalEnv {
    Env getParsingEnv() {
      return new Env();
    }

    Term fillEnv(Term t) {
      return t;
    }
  }

  class ExtendedEvalEnv extends EvalEnv {
    EvalEnv next = null;
    Var v;
    Term body;

    ExtendedEvalEnv(Var v, Term definition, EvalEnv parent) {
      super();
      this.v = v;
      body = definition;
      next = parent;
    }

    /**
     * Binds every defined name while parsing, so those occurrences become the stored Var objects
     * that fillEnv replaces.
     */
    Env getParsingEnv() {
      return new ExtendedEnv(v, next.getParsingEnv());
    }

    Term fillEnv(Term t) {
      // Each stored body was already filled with the definitions that existed before it, before it
      // was normalized.
      Term t1 = t.substitute(v, body); // which order?
      return next.fillEnv(t1);
    }
  }

  BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

  void readEvalPrintLoop() throws IOException {
    EvalEnv env = new EvalEnv();
    while (true) {
      System.out.print("> ");
      System.out.flush();
      String l = in.readLine();
      if (l == null)
        return;
      // Everything from the first '/' onwards is ignored.
      l = removeComment(l);
      // A line that is exactly "#" toggles between manual and automatic redex choice.
      if( l.equals("#")){
        manualStrategy=!manualStrategy; 
        continue;
      }
      try {
        int eqPos = l.indexOf('=');
        if (eqPos >= 0) {
          Parser p = new Parser(this, l.substring(0, eqPos));
          Term left = p.parse(env.getParsingEnv());
          if (!(left instanceof Var))
            throw new Parser.SyntaxError(p, "expected a variable before '='");
          Var v = (Var) left;
          // The right-hand side is normalized (and its steps printed) before it is stored as the
          // definition.
          env = new ExtendedEvalEnv(v,
              parseFillReduce(env, l.substring(eqPos + 1)), env);
        } else {
          parseFillReduce(env, l);
        }
      } catch (Parser.SyntaxError e) {
        System.out.println(e);
      } catch (IllegalArgumentException e) { // more redexes than labels
        System.out.println(e.getMessage());
      }
    }
  }

  private Term parseFillReduce(EvalEnv env, String termExp) {
    Term t = new Parser(this, termExp).parse(env.getParsingEnv());
    return normalize(env.fillEnv(t));
  }

  private String removeComment(String exp) {
    int commentPos = exp.indexOf('/');
    if (commentPos >= 0)
      return exp.substring(0, commentPos);
    return exp;
  }

  static int STEPPING_INTERVAL = 10;
  static boolean manualStrategy = false;

  private Term normalize(Term t) {
    int counter = 0;
    while (true) {
      System.out.println(t);
      if (manualStrategy)
        System.out.println(t.redexPositions());
      if (!manualStrategy) {
        // With STEPPING_INTERVAL 10, counter reaches 11 on the twelfth printed term, so the
        // question comes every twelfth term.
        if (counter++ > STEPPING_INTERVAL) { // count from 0 past STEPPING_INTERVAL, then ask
          if (askToStop())
            return t;
          else
            counter = 0;
        }
      }
      try {
				int redexChar=-1;
        // redexPositions() has just set redexPosition to the number of labels shown; with zero
        // labels there is nothing to ask.
        if (manualStrategy && redexPosition>0) {
          System.out.print("Redex?");
          System.out.flush();
          try {
            String line = in.readLine();
            if (line == null)
              return t;
            line = line.trim();
            if (line.length() > 0) {
              // An empty answer keeps -1, meaning the first redex. A character matching no label
              // reduces nothing, and the loop returns t.
              redexChar = line.charAt(0);
            }
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
				// Reset so that reduce1 numbers redexes from 0, as the labels were.
				redexPosition=0;
        t.reduce1(redexChar);
        // Reaching here means no step was taken: either the term is in normal form or no label
        // matched.
        return t;
      } catch (Reduced r) {
        t = r.newTerm;
      }
    }
  }

  /*
   * return true if stop
   */
  private boolean askToStop() {
    System.out.print("Continue?");
    System.out.flush();
    try {
      // Only an answer starting with "n", or end of input, stops; anything else continues.
      String line = in.readLine();
      return line == null || line.trim().startsWith("n");
    } catch (IOException e) {
      e.printStackTrace();
      return true; // output an exception and stop
    }
  }

  public static void main(String[] args) throws IOException {

    new Lambda().readEvalPrintLoop();

  }

  /**
   * Returns i spaces, used for padding labels and placing the error caret.
   */
  private String emptyString(int i) {
    String s = "";
    for (int j = 0; j < i; j++)
      s += ' ';
    return s;
  }

}
