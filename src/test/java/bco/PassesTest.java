package bco;

import static bco.BcoRun.*;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each pass alone (-O:NAME) on a method where it has work, then each level on mixed classes:
 * the rewritten code computes the same results and shows the pass's effect.
 */
public class PassesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final String PASSES = """
        public class Passes {
            static int sq(int x) { return x * x; }
            static int inl() { return sq(7) + 1; }
            static int counter;
            static String label() { return "L" + counter++; }
            static String inlTry(int k) {
                try { String s = label(); if (k == 0) throw new Exception(); return s + k; }
                catch (Exception e) { return "E"; }
            }
            static int parse(String s) {
                try { return Integer.parseInt(s.trim()); }
                catch (NumberFormatException | NullPointerException e) { return -1; }
            }
            static int parseSum(String a, String b) { return parse(a) + parse(b); }
            static int sw() { switch (2) { case 1: return 10; case 2: return 20; default: return 0; } }
            static int cnp(int a) { int x = 6; int y = x * 7; return y + a; }
            static int cnpg(int a) { int x = 6; if (a > 0) a++; return a * x; }
            static int cnpTry(int a) {
                String s = null;
                if (s != null) { try { a = Integer.parseInt(s); } catch (NumberFormatException e) { a = -1; } }
                return a + 1;
            }
            static int copf(int a) { int x = a; x = x + 1; x = x + 1; return x * 3; }
            static int cop(int a) { int b = a; int c = b; return c * b + c; }
            static int cop0(int p, int q) { int a = p; a = q * 3; int c = a; return a * 10 + c; }
            static int cse(int a, int b) { int x = (a + b) * 3; int y = (a + b) * 5; return x + y; }
            static int cseg(int a, int b, int c) { int x = a * b; if (c > 0) x += a * b; return x; }
            static int cseQm(int a, int b) { int q = a <= 0 ? 1 : 0; if (b > 0) q += a <= 0 ? 1 : 0; return q; }
            static int ph(int a) { return a * 7; }
            static int phi(int a) { return a * 14 + a * 119 + a / 4 + a % 8 + a * 0x40000001; }
            static double phd(double d) { return d * 0.0 + (0.0 - d); }
            static int phSame(int p) { int a = p & 0; return p + (a ^ a); }
            static int phZero(int p, int q) { int b = 0 * (q * p); return 3 * b + 5; }
            static int dc(int a) { sq(a); return a + 1; }
            static int li(int[] arr, int n, int m) {
                int s = 0;
                for (int i = 0; i < arr.length; i++) { int inv = n * m; s += arr[i] + inv; }
                return s;
            }
            static int liTry(int n, int a, int b) {
                int s = 0, i = 0;
                try { for (; i < n; i++) s += a / b; }
                catch (ArithmeticException e) { return -1; }
                return s;
            }
            static int sr(int n, int k) { int s = 0; for (int i = 0; i < n; i++) s += i * k; return s; }
            static int srSwitch() { int s = 0, i = 0; for (;;) { switch (i++) { case 5: return s; default: s += i; } } }
            static int rec(int n, int acc) { if (n == 0) return acc; return rec(n - 1, acc + n); }
            static int recJoin(int n) { return n <= 0 ? n : recJoin(n - 1); }
            int down(int n) { if (n <= 0) return 0; return down(n - 1); }
            static class Sub extends Passes { int down(int n) { return n == 3 ? 7 : super.down(n); } }
            static int virt() { return new Sub().down(5); }
            public static String all() {
                return inl() + " " + sw() + " " + cnp(1) + " " + cnpg(2) + cnpg(-2) + " " + copf(4)
                    + " " + cop(3) + " " + cse(2, 3) + " " + cseg(2, 3, 1) + cseg(2, 3, 0) + " "
                    + ph(6) + " " + phi(-123456789) + " " + phd(-0.0) + " " + dc(5) + " " + li(new int[] {1, 2, 3}, 2, 3) + " " + sr(10, 3)
                    + " " + rec(10, 0);
            }
        }
        """;

    /**
     * Compiles Passes, runs bco with the options on it, checks that method computes what it did
     * and returns the method's code as written.
     */
    String run(String method, Object[] args, String... options) throws Exception {
        File dir = tmp.newFolder();
        compile(dir, "Passes", PASSES);
        File orig = copy(dir, tmp.newFolder());
        bcoOn(dir, "Passes", options);
        assertEquals(call(orig, "Passes", method, args), call(dir, "Passes", method, args));
        return BcoRun.method(javap(new File(dir, "Passes.class")), " " + method + "(");
    }

    static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    static final Object[] NONE = {};

    @Test
    public void inliningReplacesCallsToSmallMethods() throws Exception {
        assertFalse(run("inl", NONE, "-O:INL").contains("invokestatic"));
        // the call's block is left empty inside the try
        assertFalse(run("inlTry", new Object[] {1}, "-O:INL").contains("Method label"));
        // INL<n> inlines only methods of at most n bytes of code
        assertTrue(run("inl", NONE, "-O:INL2").contains("Method sq:(I)I"));
        // a handler shared by two catch entries is inlined once
        assertTrue(run("parseSum", new Object[] {"x", null}, "-O:INL").contains("String.trim"));
    }

    @Test
    public void constantFoldingResolvesASwitchOnAConstant() throws Exception {
        assertFalse(run("sw", NONE, "-O:CF").contains("lookupswitch"));
    }

    @Test
    public void constantPropagationFoldsWithinABlockOrAcrossTheGraph() throws Exception {
        assertTrue(run("cnp", new Object[] {1}, "-O:CNPfast").contains("bipush        42"));
        assertEquals(1, count(run("cnpg", new Object[] {2}, "-O:CNPfast"), "bipush        6"));
        assertEquals(2, count(run("cnpg", new Object[] {2}, "-O:CNP"), "bipush        6"));
        // the handler of a removed try block goes with it
        assertFalse(run("cnpTry", new Object[] {4}, "-O:CNP").contains("parseInt"));
    }

    @Test
    public void fastCopyPropagationForwardsStoredValues() throws Exception {
        String code = run("copf", new Object[] {4}, "-O:COPfast");
        assertFalse(code.contains("iinc"));
        assertEquals(1, count(code, "istore"));
    }

    @Test
    public void globalCopyPropagationReadsTheSourceAndRsDropsTheStores() throws Exception {
        String code = run("cop", new Object[] {3}, "-O:COP");
        assertFalse(code.contains("iload_1"));
        assertFalse(code.contains("iload_2"));
        assertFalse(run("cop", new Object[] {3}, "-O:RS").contains("istore"));
        // a copy of local 0 ends with the next store to the copy
        run("cop0", new Object[] {1, 2}, "-O:COP");
    }

    @Test
    public void commonSubexpressionsAreComputedOnce() throws Exception {
        assertTrue(run("cse", new Object[] {2, 3}, "-O:CSEfast").contains("dup"));
        assertFalse(run("cseg", new Object[] {2, 3, 1}, "-O:CSEfast").contains("dup"));
        assertTrue(run("cseg", new Object[] {2, 3, 1}, "-O:CSE").contains("dup"));
        // a conditional constant (ifgt form) reused in another block is stored and loaded
        assertEquals(1, count(run("cseQm", new Object[] {-1, 1}, "-O:CSE"), "ifgt"));
    }

    @Test(timeout = 120000)
    public void peepholeTurnsMultiplicationIntoShifts() throws Exception {
        String code = run("ph", new Object[] {6}, "-O:PH");
        assertTrue(code.contains("ishl"));
        assertFalse(code.contains("imul"));
        // the same results for products that overflow or reach bit 30, negative quotients and
        // remainders
        assertFalse(run("phi", new Object[] {-0x12345678}, "-O:PH").contains("imul"));
        // and for NaN and the sign of zero
        run("phd", new Object[] {Double.POSITIVE_INFINITY}, "-O:PH");
        run("phd", new Object[] {0.0}, "-O:PH");
        // a constant on both sides of one operation, and an operation removed for a constant
        run("phSame", new Object[] {3}, "-O:COP:PH");
        run("phZero", new Object[] {2, 3}, "-O:COP:PH");
    }

    @Test
    public void deadCodeRemovesUnusedResults() throws Exception {
        assertTrue(run("dc", new Object[] {5}, "-O:INL").contains("pop"));
        String code = run("dc", new Object[] {5}, "-O:INL:DC");
        assertFalse(code.contains("pop"));
        assertFalse(code.contains("imul"));
    }

    @Test
    public void loopInvariantsAreHoisted() throws Exception {
        String code = run("li", new Object[] {new int[] {1, 2, 3}, 2, 3}, "-O:LI");
        assertTrue(code, code.indexOf("imul") < code.indexOf("if_icmpge"));
        // hoisted out of a loop in a try block, the division still reaches the handler, though
        // the head's one outside predecessor lies before the try
        for (String option : new String[] {"-O:LI", "-O:LOOP", "-O4"}) {
            code = run("liTry", new Object[] {5, 10, 0}, option);
            assertTrue(code, code.indexOf("idiv") < code.indexOf("if_icmpge"));
        }
    }

    @Test
    public void strengthReductionFindsTheInductionVariables() throws Exception {
        File dir = tmp.newFolder();
        compile(dir, "Passes", PASSES);
        String out = bco("-verbose", "-O:SR:pIV", new File(dir, "Passes").getPath());
        String sr = out.substring(out.indexOf("Processing : sr(II)I"));
        assertTrue(sr, sr.contains("Induction variables of loop :"));
        assertTrue(sr, sr.contains("Range: 0 - var0-1."));
        assertEquals("30 135", call(dir, "Passes", "sr", 5, 3) + " " + call(dir, "Passes", "sr", 10, 3));
        // a loop that leaves through a switch has no end value
        assertEquals(15, call(dir, "Passes", "srSwitch"));
    }

    @Test
    public void recursionToLoopReplacesTheTailCall() throws Exception {
        String code = run("rec", new Object[] {10, 0}, "-O:RTL");
        assertFalse(code.contains("invokestatic"));
        assertTrue(code.contains("goto"));
        // a return that another path also reaches, or a call a subclass may override, stays
        assertTrue(run("recJoin", new Object[] {5}, "-O:RTL").contains("invokestatic"));
        run("virt", NONE, "-O:RTL");
    }

    @Test
    public void everyLevelKeepsWhatTheClassesCompute() throws Exception {
        for (int level = 1; level <= 4; level++) {
            File dir = tmp.newFolder();
            String[] args = RewriteTest.compileDemo(dir, 5, "-O" + level);
            compile(dir, "Passes", PASSES);
            File orig = copy(dir, tmp.newFolder());
            bco(args);
            bco("-O" + level, new File(dir, "Passes").getPath());
            assertEquals(call(orig, "Demo", "result"), call(dir, "Demo", "result"));
            assertEquals(call(orig, "Passes", "all"), call(dir, "Passes", "all"));
        }
    }
}
