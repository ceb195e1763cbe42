/*
 * Runs bco on the Passes class, compiled into a fresh temporary folder, and checks what it leaves
 * behind: flow-graph drawings in .vcg files beside the class, a listing of the written constant
 * pool, line-number tables and the traces of the loop passes. Each check calls passes() for a new
 * copy, so files from one bco run never satisfy another run's checks.
 */
package bco;

import static bco.BcoRun.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Flow-graph drawings and debug output: -V, -W, -v, -z, pRD/pLI/pIV.
 */
public class DebugOutputTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Returns the class path without .class, which is the form bco takes as an argument.
     */
    String passes() throws Exception {
        File dir = tmp.newFolder();
        compile(dir, "Passes", PassesTest.PASSES);
        return new File(dir, "Passes").getPath();
    }

    static String read(String file) throws Exception {
        return new String(Files.readAllBytes(new File(file).toPath()));
    }

    @Test
    public void drawingsShowEachMethodsFlowGraph() throws Exception {
        String name = passes();
        bco("-W", name, "-V");
        String before = read(name + ".cnpg_I_before.vcg"), after = read(name + ".cnpg_I.vcg");
        assertTrue(before.startsWith("graph: {"));
        assertTrue(before.contains("label:\"Begin cnpg(I)I\""));
        assertTrue(before.contains("label:\"End cnpg(I)I\""));
        // one subgraph for each basic block of the method
        assertEquals(3, PassesTest.count(before, "label: \""));
        assertTrue(after.contains("label:\"(int)6\""));
        assertTrue(new File(name + ".<init>.vcg").exists());

        // This run, with only -v rec, draws rec alone and writes no _before file.
        name = passes();
        bco(name, "-v", "rec");
        assertTrue(new File(name + ".rec_II.vcg").exists());
        assertFalse(new File(name + ".cnpg_I.vcg").exists());
        assertFalse(new File(name + ".rec_II_before.vcg").exists());
    }

    @Test
    public void bprintListsTheWrittenConstantPool() throws Exception {
        String out = bco("-verbose", "-z:bprint", passes());
        assertTrue(out, out.matches("(?s).*\\nConstant pool has \\d+ elements\\n.*"));
        assertTrue(out.contains("\0Class Passes\n"));
        assertTrue(out.contains("\0Methodref Passes sq (I)I\n"));
        assertTrue(out.contains("\nClass has 1 fields:\n"));
    }

    @Test
    public void lineTablesComeWithAStep() throws Exception {
        String name = passes();
        bco("-z:b2", name);
        String code = javap(new File(name + ".class"));
        assertTrue(code, method(code, " sq(").contains("LineNumberTable:\n        line 1: 0\n        line 3: 2"));
        assertEquals(54, call(new File(name).getParentFile(), "Passes", "cnpg", 8));

        name = passes();
        assertTrue(bco("-verbose", name).contains("No debug information!!!"));
        assertFalse(javap(new File(name + ".class")).contains("LineNumberTable:"));
        // Combining bo with the b2 step must fail with exactly this message.
        try {
            bco("-z:b2:bo", passes());
            fail();
        } catch (RuntimeException e) {
            assertEquals("Can't generate old pc debug inforamtion with the specified step!!!", e.getMessage());
        }
    }

    @Test
    public void loopPassesTraceTheirAnalysis() throws Exception {
        // pRD is not accepted as an -O name, yet the LI trace still appears; iload 1 iload 2 imul
        // is li's n * m, with arr in local 0.
        String out = bco("-verbose", "-O:LI:pRD:pLI", passes());
        assertTrue(out.contains("Unknown optimization name: pRD!!!"));
        String li = out.substring(out.indexOf("Processing : li([III)I"));
        assertTrue(li, li.contains("Reaching definitions information ("));
        assertTrue(li, li.contains("Invariants in node "));
        assertTrue(li, li.contains("iload 1  iload 2  imul"));
    }
}
