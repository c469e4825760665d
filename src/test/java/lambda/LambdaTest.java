/*
 * Checks the lambda-calculus REPL end to end by feeding it typed lines, capturing System.out and
 * comparing the printed transcript with the expected prompts, reduction steps and syntax errors.
 * run builds a fresh Lambda for each call and writes into the one shared out buffer, so a test
 * that calls it twice must reset the buffer in between. restore runs after every test and puts
 * back the global streams and the static strategy flag.
 */
package lambda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;

import org.junit.After;
import org.junit.Test;

public class LambdaTest {
  final PrintStream stdout = System.out;
  final InputStream stdin = System.in;
  final ByteArrayOutputStream out = new ByteArrayOutputStream();

  @After
  public void restore() {
    System.setOut(stdout);
    System.setIn(stdin);
    // manualStrategy is static, so a test that typed "#" to enter manual mode would otherwise
    // leave later tests in it.
    Lambda.manualStrategy = false;
  }

  /** Types the lines into a new REPL, as main runs it, and returns all it printed. */
  String run(String... lines) throws Exception {
    Lambda lambda = new Lambda();
    StringBuilder typed = new StringBuilder();
    for (String line : lines)
      typed.append(line).append('\n');
    // The loop reads only these lines and stops when they run out, which is why each transcript
    // ends with one last "> " prompt.
    lambda.in = new BufferedReader(new StringReader(typed.toString()));
    // Autoflush makes everything printed reach out before toString reads it.
    System.setOut(new PrintStream(out, true));
    lambda.readEvalPrintLoop();
    return out.toString();
  }

  // The jobs of JOBS.md, one each.

  @Test
  public void startPrintsThePrompt() throws Exception {
    assertEquals("> ", run());
  }

  @Test
  public void evaluatesStepByStepToNormalForm() throws Exception {
    assertEquals("> ((\\x.x)y)\ny\n> ", run("(\\x.x) y"));
  }

  @Test
  public void definitionIsUsedLaterAndShadowedByANewOne() throws Exception {
    assertEquals("> (\\xy.x)\n"
        + "> ((\\xy.x)ab)\n((\\y.a)b)\na\n"
        + "> (\\xy.y)\n"
        + "> ((\\xy.y)ab)\n((\\y.y)b)\nb\n> ",
        run("K = \\x y.x", "K a b", "K = \\x y.y", "K a b"));
  }

  @Test
  public void commentIsIgnored() throws Exception {
    assertEquals("> ((\\x.x)y)\ny\n> ", run("(\\x.x) y / identity"));
  }

  @Test
  public void syntaxErrorShowsLineAndCaretAndTheLoopGoesOn() throws Exception {
    assertEquals("> syntax error: missing ')'\n(a\n  ^\n"
        + "> syntax error: missing '.'\n\\x x\n    ^\n"
        + "> syntax error: expected a variable before '='\nx y \n    ^\n"
        + "> ((\\x.x)y)\ny\n> ",
        run("(a", "\\x x", "x y = z", "(\\x.x) y"));
  }

  @Test
  public void substitutionRenamesACapturingBinder() throws Exception {
    // Two applied to two gives four applications of x; the inner binder becomes x1 because the
    // substituted term's free x would otherwise be captured.
    assertTrue(run("T = \\f x.f(f x)", "T T").endsWith("\n(\\xx1.x(x(x(xx1))))\n> "));
  }

  @Test
  public void longReductionAsksToContinueEveryTwelveTerms() throws Exception {
    // The term reduces to itself, so every step prints the same line. "y" buys twelve more steps,
    // and "n" stops the reduction.
    String twelve = "((\\x.xx)(\\x.xx))\n".repeat(12);
    assertEquals("> " + twelve + "Continue?" + twelve + "Continue?> ",
        run("(\\x.x x)(\\x.x x)", "y", "n"));
  }

  @Test
  public void manualStrategyLabelsRedexesAndAsks() throws Exception {
    // Answering 1 reduces the inner redex; the empty answer then reduces the only one left, and
    // the normal form gets a blank label line and no question.
    assertEquals("> > ((\\x.x)((\\y.y)a))\n   0      1      \nRedex?"
        + "((\\x.x)a)\n   0     \nRedex?a\n \n> ",
        run("#", "(\\x.x)((\\y.y) a)", "1", ""));
  }

  @Test
  public void mainEndsAtEndOfInput() throws Exception {
    System.setIn(new ByteArrayInputStream("(\\x.x) y\n".getBytes()));
    System.setOut(new PrintStream(out, true));
    // main reads System.in, so the input stream must be swapped in before the call.
    Lambda.main(new String[0]);
    assertEquals("> ((\\x.x)y)\ny\n> ", out.toString());
    // also when the input ends at the Continue? or the Redex? prompt
    out.reset();
    assertTrue(run("(\\x.x x)(\\x.x x)").endsWith("\nContinue?> "));
    out.reset();
    assertEquals("> > ((\\x.x)y)\n   0     \nRedex?> ", run("#", "(\\x.x) y"));
  }

  // The rules the jobs rest on.

  @Test
  public void binderIsKeptWhereItWouldNotCapture() throws Exception {
    assertTrue(run("(\\y x.y x) z").endsWith("\n(\\x.zx)\n> "));
  }

  @Test
  public void redefinitionReadsTheOldValueThenShadowsIt() throws Exception {
    // The right side is evaluated with the old identity N, so N becomes a.
    assertTrue(run("N = \\x.x", "N = N a", "N").endsWith("> a\n> "));
  }

  @Test
  public void labelsStandUnderTheirRedexInToString() {
    Lambda.Term t = new Lambda.Parser(new Lambda(), "(\\x y.x y) ((\\z.z) a) b").parse();
    assertEquals("((\\xy.xy)((\\z.z)a)b)", t.toString());
    // Both strings are 20 characters long, and each digit sits under the parameter right after its
    // redex's backslash (indexes 3 and 12).
    assertEquals("   0        1       ", t.redexPositions());
  }

  @Test
  public void manualLabelNotThereEndsTheReductionAndHashSwitchesBack() throws Exception {
    // Choosing a label that is not shown ends the reduction with just a new prompt.
    assertEquals("> > ((\\x.x)y)\n   0     \nRedex?> > ((\\x.x)y)\ny\n> ",
        run("#", "(\\x.x) y", "5", "#", "(\\x.x) y"));
  }

  @Test
  public void caretStandsAtTheFirstCharacter() throws Exception {
    // The caret goes in column 0 when the first character is the bad one.
    assertEquals("> syntax error: expected a variable, '\\', or '('\n)\n^\n> ", run(")"));
  }

  @Test
  public void numberToCharBoundaries() {
    // The checks sit at the edges of each range: digits up to 9, lowercase letters for 10 to 35,
    // uppercase letters for 36 to 61, and an exception from 62 on.
    assertEquals('9', Lambda.numberToChar(9));
    assertEquals('a', Lambda.numberToChar(10));
    assertEquals('z', Lambda.numberToChar(35));
    assertEquals('A', Lambda.numberToChar(36));
    assertEquals('Z', Lambda.numberToChar(61));
    try {
      Lambda.numberToChar(62);
      fail();
    } catch (IllegalArgumentException e) {
      assertEquals("too many numbers", e.getMessage());
    }
  }
}
