/*
 * Tests that compile small Java sources into temporary folders, run the bco rewriter on them
 * through the static helpers imported from BcoRun, and check the results. Each test rewrites
 * classes, jars or zips, then checks the rewritten bytecode in the javap listing and calls methods
 * to show that behaviour did not change. Other tests check backups, the -save folder, -verbose
 * output and how bad command lines are reported. Output from bco is compared as text, and bad
 * options are expected to throw ParameterException.
 */
package bco;

import static bco.BcoRun.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import options.ParameterException;

/**
 * Rewriting classes and jars as a user runs bco: backups, -save, -version, -verbose, errors.
 */
public class RewriteTest {

    /**
     * JUnit makes a fresh folder before each test and deletes it afterwards, so files left by one
     * test never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One source that covers many bytecode features: inner, nested and interface classes, switches
     * with dense keys (0 to 2) and sparse keys (-100, 5, 99999), try, catch and finally handlers,
     * multi-dimensional arrays, wide long and double constants, and a synchronized method.
     * result() joins every outcome into one string, so comparing two runs checks them all at once.
     * BIG_BODY sits at column 0 because demo(n) replaces it with lines that carry their own
     * indentation.
     */
    static final String DEMO = """
        import java.util.*;
        public class Demo implements Runnable {
            static final int K = 7;
            static final long BIG = 1234567890123L;
            static final double PI2 = 6.283185307179586;
            static final float F = 1.5f;
            static final String S = "const";
            int count;
            double acc = 0.5;
            static int[] table = new int[10];
            interface Shape { double area(); }
            static class Sq implements Shape {
                double s; Sq(double s) { this.s = s; }
                public double area() { return s * s; }
            }
            class Inner { int get() { return count * 2; } }
            public void run() { count += 3; }
            static int sw1(int x) {
                switch (x) { case 0: return 10; case 1: return 11; case 2: return 12; default: return -1; }
            }
            static int sw2(int x) {
                switch (x) { case -100: return 1; case 5: return 2; case 99999: return 4; default: return 0; }
            }
            static long fact(int n) { long r = 1; for (int i = 2; i <= n; i++) r *= i; return r; }
            static double harmonic(int n) { double h = 0; int i = 1; while (i <= n) { h += 1.0 / i; i++; } return h; }
            static int tryit(int x) {
                int r = 0;
                try { r = 100 / x; } catch (ArithmeticException e) { r = -1; } finally { r += 1000; }
                return r;
            }
            static int handlers(int k) {
                int r = 0;
                for (int i = 0; i < 4; i++) {
                    try { if (i == k) throw new IllegalStateException(); r += i; }
                    catch (IllegalStateException e) { r += 10; }
                    catch (RuntimeException e) { r += 1000; }
                    finally { r *= 2; }
                }
                return r;
            }
            static String nested(Object o) {
                try {
                    try { return ((String) o).toUpperCase(); }
                    catch (ClassCastException e) { return "cce"; }
                } catch (NullPointerException e) { return "npe"; }
            }
            static int matrix() {
                int[][] m = new int[3][4];
                for (int i = 0; i < 3; i++) for (int j = 0; j < 4; j++) m[i][j] = i * j + K;
                int s = 0;
                for (int[] row : m) for (int v : row) s += v;
                long[][][] c = new long[2][2][2];
                c[1][1][1] = BIG;
                return s + (int) (c[1][1][1] % 1000);
            }
            static String strings() {
                StringBuilder sb = new StringBuilder();
                for (char ch = 'a'; ch < 'f'; ch++) sb.append(ch);
                String t = sb.toString() + S + K + F + BIG;
                return t.substring(2) + t.length();
            }
            static long bits(long a, int b) { return (a << b) ^ (a >>> 3) | (a & 0xff) + (-a >> 2); }
            static double dmath(double x, float y) { return Math.sqrt(x * x + y) / (x - 0.25) + x % 3 - (long) x; }
            static int big(int x) {
                int r = 0;
                for (int i = 0; i < x; i++) {
        BIG_BODY
                }
                return r;
            }
            static int bigconst() { int s = 0; s += 100000; s -= 3; s += 123456789; return s; }
            static boolean bools(int a, int b) { return a > b && b != 0 || a == -b; }
            synchronized int sync(int v) { count += v; return count; }
            static String consts() throws Exception {
                StringBuilder b = new StringBuilder();
                for (String n : new String[] {"K", "BIG", "PI2", "F", "S"})
                    b.append(Class.forName("Demo").getDeclaredField(n).get(null)).append(' ');
                return b.toString();
            }
            public static String result() throws Exception {
                Demo d = new Demo();
                d.run();
                Demo.Inner in = d.new Inner();
                Shape sh = new Sq(3);
                Runnable r = d;
                r.run();
                StringBuilder out = new StringBuilder();
                out.append(in.get()).append(' ').append(sh.area()).append(' ');
                for (int i = -1; i < 4; i++) out.append(sw1(i)).append(',');
                int[] keys = {-100, 5, 99999, 7};
                for (int k : keys) out.append(sw2(k)).append(',');
                out.append(fact(15)).append(' ').append(harmonic(20)).append(' ');
                out.append(tryit(5)).append(' ').append(tryit(0)).append(' ').append(handlers(1)).append(' ');
                out.append(nested("x")).append(nested(1)).append(nested(null)).append(' ');
                out.append(matrix()).append(' ').append(strings()).append(' ');
                out.append(bits(BIG, 5)).append(' ').append(dmath(PI2, F)).append(' ');
                out.append(big(50)).append(' ').append(bigconst()).append(' ');
                out.append(bools(3, 2)).append(bools(-2, 2)).append(' ');
                out.append(d.sync(4)).append(' ').append(d.acc).append(' ');
                table[3] = 9; out.append(Arrays.toString(table)).append(consts());
                return out.toString();
            }
        }
        """;

    /** The demo class with a loop body of n statements; 2500 pass 32767 bytes of code. */
    static String demo(int n) {
        // Each statement goes on its own line. The multiplier i % 13 + 3 runs from 3 to 15; for i
        // = 14 the line is "r = r * 4 + (i ^ 14) - (r >> 3);".
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < n; i++)
            body.append("            r = r * ").append(i % 13 + 3).append(" + (i ^ ").append(i)
                .append(") - (r >> 3);\n");
        // Only the one BIG_BODY placeholder is replaced. With n = 0 the loop body is empty and the
        // method returns 0.
        return DEMO.replace("BIG_BODY", body);
    }

    /**
     * These are the class files javac writes for Demo and its member types, given without ".class"
     * because bco is passed class paths that way here (as with Big and Hello below).
     */
    static final String[] DEMO_CLASSES = {"Demo", "Demo$Sq", "Demo$Inner", "Demo$Shape"};

    /** The demo compiled into dir, its classes named by their absolute paths. */
    static String[] compileDemo(File dir, int n, String... options) throws Exception {
        // The options come first and the four class paths follow. For options {"-O2"} the array
        // has 5 slots: "-O2" at index 0 and the paths at 1 to 4.
        compile(dir, "Demo", demo(n));
        String[] args = new String[options.length + DEMO_CLASSES.length];
        System.arraycopy(options, 0, args, 0, options.length);
        for (int i = 0; i < DEMO_CLASSES.length; i++)
            args[options.length + i] = new File(dir, DEMO_CLASSES[i]).getPath();
        return args;
    }

    @Test
    public void versionPrintsTheBuildAndEnds() throws Exception {
        // The whole expected string must match, so -version has to print its line and stop before
        // the class Missing is looked at.
        assertEquals("0:BCO version \"1.2\" (build 09/03/03 16:00:53)\n",
                bcoProcess(tmp.getRoot(), "-version", "Missing"));
    }

    @Test
    public void rewritesAClassThatBehavesAsBefore() throws Exception {
        File dir = tmp.newFolder("w");
        // With 2500 statements the loop's code is longer than 32767 bytes, so javac has to emit
        // goto_w for the backward jump. The check on the copy proves that.
        String[] args = compileDemo(dir, 2500);
        // This untouched copy is the reference for the backup bytes and for the behaviour of
        // result().
        File orig = copy(dir, tmp.newFolder("orig"));
        assertTrue(javap(new File(orig, "Demo.class")).contains("goto_w"));

        // Without -verbose a successful run prints nothing.
        assertEquals("", bco(args));

        File written = new File(dir, "Demo.class");
        // The backup Demo.class.old must keep the original bytes exactly.
        assertArrayEquals(Files.readAllBytes(new File(orig, "Demo.class").toPath()),
                Files.readAllBytes(new File(dir, "Demo.class.old").toPath()));
        String code = javap(written);
        // The rewritten class is written as class-file version 45.3. It still needs goto_w because
        // the jump is still too far for a 16-bit offset.
        assertTrue(code.contains("major version: 45"));
        assertTrue(code.contains("minor version: 3"));
        assertTrue(code.contains("goto_w"));
        assertEquals(call(orig, "Demo", "result"), call(dir, "Demo", "result"));
    }

    @Test
    public void largePoolsAndLocalsTakeTheWideForms() throws Exception {
        // 300 static String fields fill the constant pool past 255 entries, so a new int constant
        // needs ldc_w. 300 int locals plus the parameter push local slots past 255, so iinc needs
        // its wide form.
        StringBuilder src = new StringBuilder("public class Big {\n");
        StringBuilder locals = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            src.append("static String s").append(i).append(" = \"str").append(i).append("\";\n");
            locals.append("int v").append(i).append(" = a + ").append(i).append(";\n");
        }
        src.append("static int folded() { int x = 100000; return x * 3 + 1; }\n")
            .append("static int wide(int a) {\n").append(locals)
            .append("v299 += 1000; v280++; return v299 + v280 + v3; }\n}\n");
        File dir = tmp.newFolder();
        compile(dir, "Big", src.toString());
        // -O:CNPfast folds 100000 * 3 + 1 to 300001. That constant is added late, so it gets a
        // high pool index.
        bco("-O:CNPfast", new File(dir, "Big").getPath());
        String code = javap(new File(dir, "Big.class"));
        // (?s) lets .* cross line breaks. The regex requires a pool index of at least three digits
        // on the ldc_w line.
        assertTrue(code.matches("(?s).*ldc_w +#\\d{3,} +// int 300001.*"));
        // Parameter a is slot 0 and v0 is slot 1, so v299 is slot 300 and v280 is slot 281.
        assertTrue(code.contains("iinc_w        300, 1000"));
        assertTrue(code.contains("iinc_w        281, 1"));
        assertEquals(300001, call(dir, "Big", "folded"));
        // For a = 2: v299 = 301 + 1000 = 1301, v280 = 282 + 1 = 283 and v3 = 5, so the method
        // returns 1589.
        assertEquals(1301 + 283 + 5, call(dir, "Big", "wide", 2));
    }

    @Test
    public void eachFileTakesTheGlobalOptionsAndItsOwn() throws Exception {
        File dir = tmp.newFolder();
        String src = "public class X { static int f() { int a = 6; return a * 7; } }";
        compile(dir, "A", src.replace("X", "A"));
        compile(dir, "B", src.replace("X", "B"));
        // -O:PH comes before both files, so it applies to both. -O:CNPfast comes after B and
        // applies only to B, so only B's 6 * 7 is folded into bipush 42.
        bco("-O:PH", new File(dir, "A").getPath(), new File(dir, "B").getPath(), "-O:CNPfast");
        assertFalse(method(javap(new File(dir, "A.class")), "f()").contains("bipush        42"));
        assertTrue(method(javap(new File(dir, "B.class")), "f()").contains("bipush        42"));
        // Whether the constant is folded or not, both methods must still return 42.
        assertEquals(42, call(dir, "A", "f"));
        assertEquals(42, call(dir, "B", "f"));
    }

    @Test
    public void rewritesEveryClassOfAJarAndAZip() throws Exception {
        File dir = tmp.newFolder();
        compile(dir, "App", """
            public class App {
                static int twice(int x) { return x * 2; }
                public static int run() { int s = 0; for (int i = 0; i < 10; i++) s += twice(i); return s; }
            }""");
        // The same steps run for a .jar and a .zip name, because the check depends on the file's
        // contents, not its extension.
        for (String name : new String[] {"app.jar", "app.zip"}) {
            File jar = new File(dir, name);
            try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath()))) {
                // A directory entry and a text resource sit beside the class to show that
                // non-class entries come through unchanged.
                out.putNextEntry(new JarEntry("res/"));
                out.putNextEntry(new JarEntry("res/data.txt"));
                out.write("data".getBytes());
                out.putNextEntry(new JarEntry("App.class"));
                out.write(Files.readAllBytes(new File(dir, "App.class").toPath()));
            }
            byte[] before = Files.readAllBytes(jar.toPath());
            // The run that checks it is -O2 here, while -O7 is rejected further down.
            bco("-O2", jar.getPath());

            assertArrayEquals(before, Files.readAllBytes(new File(dir, name + ".old").toPath()));
            try (ZipFile zip = new ZipFile(jar)) {
                assertNotNull(zip.getEntry("res/"));
                assertEquals("data", new String(zip.getInputStream(zip.getEntry("res/data.txt")).readAllBytes()));
                // The rewritten class is extracted into its own folder because javap and call work
                // on class files in a folder. In run(), twice(i) summed over i = 0..9 gives 2 × 45
                // = 90.
                File out = tmp.newFolder();
                Files.write(new File(out, "App.class").toPath(),
                        zip.getInputStream(zip.getEntry("App.class")).readAllBytes());
                assertTrue(javap(new File(out, "App.class")).contains("major version: 45"));
                assertEquals(90, call(out, "App", "run"));
            }
        }
    }

    @Test
    public void saveKeepsTheOldFilesUnderItsFolder() throws Exception {
        File dir = tmp.newFolder("sub");
        compile(dir, "Hello", "public class Hello { static int f() { return 1; } }");
        tmp.newFolder("saved");
        // The relative paths resolve against the temporary root. The backup goes under saved,
        // keeping the relative path sub/Hello, and no backup is left beside the class.
        assertEquals("0:", bcoProcess(tmp.getRoot(), "-save", "saved", "sub/Hello"));
        assertTrue(new File(tmp.getRoot(), "saved/sub/Hello.class.old").exists());
        assertFalse(new File(dir, "Hello.class.old").exists());
        assertEquals(1, call(dir, "Hello", "f"));

        File notDir = tmp.newFile("afile");
        // When the -save target is a plain file, bco warns and falls back to a backup next to the
        // class.
        String out = bco("-verbose", "-save", notDir.getPath(), new File(dir, "Hello").getPath());
        assertTrue(out.startsWith("Warning: " + notDir.getPath() + " isn't a directory."));
        assertTrue(new File(dir, "Hello.class.old").exists());
        // a backup that cannot be made leaves the class as it was
        out = bco("-verbose", "-save", new File(notDir, "x").getPath(), new File(dir, "Hello").getPath());
        assertTrue(out, out.startsWith("error: "));
        assertEquals(1, call(dir, "Hello", "f"));
    }

    @Test
    public void verboseShowsTheProgress() throws Exception {
        File dir = tmp.newFolder();
        compile(dir, "Hello", "public class Hello { static int f(int x) { return x + 1; } }");
        String out = bco("-verbose", new File(dir, "Hello").getPath());
        // The progress lines name methods by name plus descriptor, so f(int) returning int shows
        // as f(I)I.
        assertTrue(out, out.startsWith("Class Hello read"));
        assertTrue(out.contains("Processing : f(I)I"));
        assertTrue(out.contains("f(I)I: done"));
        // The same class rewritten again without -verbose prints nothing.
        assertEquals("", bco(new File(dir, "Hello").getPath()));
    }

    @Test
    public void mistakesAreReportedByTheOptionChecks() throws Exception {
        // Each bad command line is paired by index with the message in said. bco must throw
        // ParameterException for every one, and fail runs if no exception is thrown. "-v" with
        // nothing after it shows that it expects an argument.
        String[][] wrong = {{"-x", "A"}, {"-O7", "A"}, {"A", "-Ofoo:a"}, {"A", "-v"}, {"-z:q", "A"}};
        String[] said = {"Unknown option: -x!!!", "Unknown optimization name: -O7!!!",
            "Wrong format of option: argument number 1", "Unexpected end of command line!!!",
            "Unknown debug option: q"};
        for (int i = 0; i < wrong.length; i++) {
            try {
                bco(wrong[i]);
                fail(Arrays.toString(wrong[i]));
            } catch (ParameterException e) {
                assertTrue(e.toString(), e.toString().contains(said[i]));
            }
        }
        // The remaining mistakes do not throw. They are reported in the returned output: no class
        // given, a class that cannot be read, and an unknown name after -O: with no file at all.
        assertEquals("No class.\n", bco("-verbose"));
        File missing = new File(tmp.getRoot(), "Nothere");
        assertTrue(bco("-verbose", missing.getPath()).startsWith("error: Can't read: "));
        assertTrue(bco("-O:XYZ").contains("Unknown optimization name: XYZ!!!"));
    }
}
