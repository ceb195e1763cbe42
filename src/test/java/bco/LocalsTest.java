/*
 * Checks locals allocation by comparing max_locals before and after bco. Each run compiles Locals
 * afresh, keeps an untouched copy of its class files and rewrites the class. It then requires
 * all() to return the same string from both copies before it reads each method's locals count from
 * javap.
 */
package bco;

import static bco.BcoRun.*;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Locals allocation (-O:LA, -O:LA0, part of -O3 and -O4): locals that are never live at the
 * same time share a slot.
 */
public class LocalsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * chain keeps many short-lived locals alive one after another, including a long and a double
     * that take two slots each; handlers mixes nested try blocks with a loop and with locals
     * updated inside catch blocks.
     */
    static final String LOCALS = """
        public class Locals {
            static int chain(int x) {
                int a = x * 2; int b = a + 1; int c = b * 3; int d = c - 4;
                long e = d * 5L; double f = e / 2.0; int g = (int) f + 1;
                return g;
            }
            int inst(int x, long y) { int a = x + 1; int b = a * 2; long c = y + b; return (int) (c >> 1); }
            synchronized int sync(int x) { int a = x + 1; int b = a * 2; return b; }
            static int step(int k) {
                if (k % 3 == 0) throw new IllegalStateException("s" + k);
                if (k % 5 == 0) throw new IllegalArgumentException("a" + k);
                return k;
            }
            static String handlers(int k) {
                try {
                    boolean soft = false, mem = false;
                    while (true) {
                        try { return "ok" + step(k); }
                        catch (IllegalStateException x) {
                            if (!mem) { mem = true; k++; }
                            else if (!soft) { soft = true; k += 2; }
                            else throw new ArithmeticException("no more " + x.getMessage());
                        } catch (IllegalArgumentException x) { k += x.getMessage().length(); }
                    }
                } catch (ArithmeticException x) {
                    return "A" + x.getMessage();
                }
            }
            public static void main(String[] unused) { }
            public static String all() {
                Locals l = new Locals();
                return chain(5) + " " + l.inst(3, 100L) + " " + l.sync(4) + " " + handlers(0)
                    + handlers(5) + handlers(9);
            }
        }
        """;

    /** The max_locals of each method as javap -v lists them, after bco with the options. */
    String run(String... options) throws Exception {
        File dir = tmp.newFolder();
        compile(dir, "Locals", LOCALS);
        File orig = copy(dir, tmp.newFolder());
        bcoOn(dir, "Locals", options);
        assertEquals(call(orig, "Locals", "all"), call(dir, "Locals", "all"));
        StringBuilder locals = new StringBuilder();
        // Every line that holds locals= adds its number, so the string follows javap's order of
        // methods.
        for (String line : javap(new File(dir, "Locals.class")).split("\n"))
            if (line.contains("locals="))
                locals.append(line.replaceAll(".*locals=(\\d+).*", "$1 "));
        return locals.toString().trim();
    }

    @Test
    public void localsThatAreNeverLiveTogetherShareSlots() throws Exception {
        // <init>, chain, inst, sync, step, handlers, main, all
        assertEquals("1 10 8 4 1 4 1 1", run());
        // chain drops from 10 slots (x, a to d and g at one slot each, e and f at two) to 2; inst
        // goes from 8 to 4 and sync from 4 to 2.
        assertEquals("1 2 4 2 1 4 1 1", run("-O:LA"));
        // Under -O3, chain needs a single slot.
        assertEquals("1 1 4 2 1 4 1 1", run("-O3"));
    }

    @Test
    public void aFileOrAMethodMayAskForIt() throws Exception {
        File dir = tmp.newFolder();
        compile(dir, "Locals", LOCALS);
        bco(new File(dir, "Locals").getPath(), "-O:LA");
        // Of the one-argument methods, only chain reaches locals=2 under LA, so this header shows
        // that the file-wide -O:LA took effect.
        assertTrue(javap(new File(dir, "Locals.class")).contains("stack=4, locals=2, args_size=1"));
        dir = tmp.newFolder();
        compile(dir, "Locals", LOCALS);
        // -Ochain:LA applies to chain only: chain shrinks to 2 slots while inst keeps its 8.
        bco(new File(dir, "Locals").getPath(), "-Ochain:LA");
        String code = javap(new File(dir, "Locals.class"));
        assertTrue(method(code, " chain(").contains("locals=2"));
        assertTrue(method(code, " inst(").contains("locals=8"));
    }

    @Test
    public void la0KeepsLocalZeroToItself() throws Exception {
        // The counts match -O:LA except that chain needs 3 slots, because local 0 shares with
        // nothing.
        assertEquals("1 3 4 2 1 4 1 1", run("-O:LA0"));
    }
}
