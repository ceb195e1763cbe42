/*
 * Exercises further bco option strings on classes compiled into temporary folders. Most tests keep
 * an untouched copy of the class files and run bco in this JVM. They then either load both copies
 * through separate class loaders and compare a result method, or search one method's javap listing
 * for instructions a pass should add or remove.
 */
package bco;

import static bco.BcoRun.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The other optimization choices: CO, native picoJava loops, OPTINF, OBF, ALL/ALLpj and the
 * per-file and per-method options.
 */
public class OptionsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * all() returns "20 33 5": fill stores 2 to 6 and sum adds them up to 20, calls(6) is 3 plus
     * twice of 0 to 5 (30), and dead(4) is 5.
     */
    static final String ARRAYS = """
        public class Arrays {
            int base = 3;
            static int twice(int i) { return i * 2; }
            private Arrays() { }
            static Object make() { return new Arrays(); }
            static int[] alloc(int n) { return new int[n]; }
            static int dead(int n) { alloc(n); return n + 1; }
            int calls(int n) { int s = base; for (int i = 0; i < n; i++) s += twice(i); return s; }
            static int sum(int[] a) { int s = 0; for (int i = 0; i < a.length; i++) s += a[i]; return s; }
            static void fill(int[] a, int v) { for (int i = 0; i < a.length; i++) a[i] = v + i; }
            public static String all() {
                int[] a = new int[5];
                fill(a, 2);
                return sum(a) + " " + ((Arrays) make()).calls(6) + " " + dead(4);
            }
        }
        """;

    File arrays() throws Exception {
        File dir = tmp.newFolder();
        compile(dir, "Arrays", ARRAYS);
        return dir;
    }

    @Test
    public void conditionalOptimizationsKeepWhatInstanceMethodsCompute() throws Exception {
        File dir = arrays();
        File orig = copy(dir, tmp.newFolder());
        bco("-O:CO", new File(dir, "Arrays").getPath());
        assertEquals(call(orig, "Arrays", "all"), call(dir, "Arrays", "all"));
    }

    @Test
    public void nativeLoopsUsePicoJavaLoadsAndStores() throws Exception {
        // All three options must produce the same picoJava loads and stores in both array loops.
        for (String option : new String[] {"-native", "-O:NAA", "-O:LOOPpj"}) {
            File dir = arrays();
            bco(option, new File(dir, "Arrays").getPath());
            File written = new File(dir, "Arrays.class");
            String code = javap(written);
            String sum = method(code, "int sum(int[])"), fill = method(code, "void fill(int[], int)");
            assertTrue(sum.contains("priv_load_word"));
            assertFalse(sum.contains("iaload"));
            assertTrue(fill.contains("priv_store_word"));
            assertFalse(fill.contains("iastore"));
            // bco's own reader reads the picoJava code back and writes it unchanged
            byte[] pj = Files.readAllBytes(written.toPath());
            // bco takes the class path without .class; with no options, its output must equal its
            // input byte for byte.
            bco(written.getPath().replace(".class", ""));
            assertArrayEquals(pj, Files.readAllBytes(written.toPath()));
        }
    }

    @Test
    public void optinfListsTheOptimizationsOfEachClass() throws Exception {
        File dir = tmp.newFolder();
        compile(dir, "Passes", PassesTest.PASSES);
        compile(dir, "Arrays", ARRAYS);
        // Each operation in f has a constant operand that makes it trivial, and g divides a float
        // by a power of two.
        compile(dir, "Bits", """
            public class Bits {
                static int f(int y) { return (y & -1) + (y | -1) + (y & 0) + (y ^ 0); }
                static float g(float f) { return f / 8f; }
            }
            """);
        // Running three classes in one bco call lets the checks see the counts kept for each
        // class.
        String out = bco("-verbose", "-O:CNPfast:PH:OPTINF", new File(dir, "Passes").getPath(),
                new File(dir, "Arrays").getPath(), new File(dir, "Bits").getPath());
        // each rewrite is counted under its own name, the type picking one of two
        for (String name : new String[] {"I&(-1)", "I|(-1)", "I&0", "I^0", "F/(2^p)"})
            assertTrue(out, out.matches("(?s).*#__" + Pattern.quote(name) + " \\[1\\] +in class [^\\n]*Bits\\n.*"));
        // Bits has no remainder, so that rewrite is never listed.
        assertFalse(out, out.contains("%(2^p)"));
        // ph multiplies by 7, which gets its own trace line.
        assertTrue(out, out.contains("# imul transformation for ival=7"));
        assertTrue(out, out.matches("(?s).*#__imul_transformation \\[\\d+\\] +in class [^\\n]*Passes\\n.*"));
        // the counts start again for the next class
        assertTrue(out, out.matches("(?s).*#__Ix2 \\[1\\] +in class [^\\n]*Arrays\\n.*"));
        // The imul count from Passes must not show up again under Arrays.
        assertFalse(out, out.matches("(?s).*#__imul_transformation \\[\\d+\\] +in class [^\\n]*Arrays\\n.*"));
    }

    @Test
    public void allRunsEveryPassAndAsksTheSecondStageForLevelTwo() throws Exception {
        File dir = arrays();
        compile(dir, "Passes", PassesTest.PASSES);
        File orig = copy(dir, tmp.newFolder());
        // bco must print nothing for this run, with -O:OBF placed after both paths; afterwards
        // Arrays' all() holds no invokestatic, because its static calls were inlined.
        assertEquals("", bco("-O:ALL", new File(dir, "Arrays").getPath(),
                new File(dir, "Passes").getPath(), "-O:OBF"));
        assertEquals(call(orig, "Arrays", "all"), call(dir, "Arrays", "all"));
        assertEquals(call(orig, "Passes", "all"), call(dir, "Passes", "all"));
        assertFalse(method(javap(new File(dir, "Arrays.class")), "String all()").contains("invokestatic"));
    }

    @Test
    public void allpjAddsTheNativeLoops() throws Exception {
        File dir = arrays();
        // ALLpj brings both the picoJava loads of the native loops and the inlining done under
        // ALL.
        bco("-O:ALLpj", new File(dir, "Arrays").getPath());
        String code = javap(new File(dir, "Arrays.class"));
        assertTrue(method(code, "int sum(int[])").contains("priv_load_word"));
        assertFalse(method(code, "String all()").contains("invokestatic"));
    }

    @Test
    public void eachMethodTakesItsOwnOptions() throws Exception {
        File dir = tmp.newFolder();
        compile(dir, "Passes", PassesTest.PASSES);
        File orig = copy(dir, tmp.newFolder());
        // -O:CNPfast covers the whole file and -Oph(I)I:PH names ph by its descriptor. -Ocnpg:CNP
        // gives cnpg the graph-wide pass, which leaves bipush 6 at both uses of x instead of one.
        bco(new File(dir, "Passes").getPath(), "-O:CNPfast", "-Oph(I)I:PH", "-Ocnpg:CNP");
        String code = javap(new File(dir, "Passes.class"));
        assertTrue(method(code, " ph(").contains("ishl"));
        assertEquals(2, PassesTest.count(method(code, " cnpg("), "bipush        6"));
        // the other methods keep the file's options
        assertTrue(method(code, " cnp(").contains("bipush        42"));
        assertFalse(method(code, " cse(").contains("ishl"));
        assertEquals(call(orig, "Passes", "all"), call(dir, "Passes", "all"));

        // a method named alone, then with its descriptor: the later option adds to that entry
        dir = tmp.newFolder();
        compile(dir, "Passes", PassesTest.PASSES);
        String name = new File(dir, "Passes").getPath();
        // -v ph yields the drawing Passes.ph_I.vcg; phi ends up with both CF and PH, as its lost
        // imul shows, while ph gets PH alone.
        bco(name, "-v", "ph", "-Oph(I)I:PH", "-Ophi:CF", "-Ophi(I)I:PH");
        assertTrue(new File(name + ".ph_I.vcg").exists());
        code = javap(new File(dir, "Passes.class"));
        assertTrue(method(code, " ph(").contains("ishl"));
        assertFalse(method(code, " phi(").contains("imul"));
        assertFalse(method(code, " cse(").contains("ishl"));
        assertEquals(call(orig, "Passes", "all"), call(dir, "Passes", "all"));

        // a method's own string replaces a level's passes, constant propagation included
        dir = tmp.newFolder();
        compile(dir, "Passes", PassesTest.PASSES);
        // cnp keeps 6 * 7 unfolded, and its multiply becomes a shift, because only PH runs on it.
        bco("-O3", new File(dir, "Passes").getPath(), "-Ocnp:PH");
        code = javap(new File(dir, "Passes.class"));
        assertFalse(method(code, " cnp(").contains("bipush        42"));
        assertTrue(method(code, " cnp(").contains("ishl"));
    }

    @Test
    public void noverifyAndRtsafeChangeWhatMayBeRemovedOrInlined() throws Exception {
        File dir = arrays();
        // INL:DC covers the file, noverify goes on <init>, and RTsafe is added on dead.
        bco(new File(dir, "Arrays").getPath(), "-O:INL:DC", "-O<init>:INL:noverify", "-Odead:INL:DC:RTsafe");
        String code = javap(new File(dir, "Arrays.class"));
        // make's listing calls Object's constructor directly, so the private constructor of Arrays
        // was inlined into make.
        assertTrue(method(code, "Object make()").contains("java/lang/Object.\"<init>\""));
        // Under RTsafe, dead keeps alloc's newarray.
        assertTrue(method(code, " dead(").contains("newarray"));

        dir = arrays();
        bco(new File(dir, "Arrays").getPath(), "-O:INL:DC");
        code = javap(new File(dir, "Arrays.class"));
        // Without those options, make still calls the own <init> of Arrays, and DC removes the
        // array that dead never uses.
        assertTrue(method(code, "Object make()").contains("Method \"<init>\""));
        assertFalse(method(code, " dead(").contains("newarray"));
    }
}
