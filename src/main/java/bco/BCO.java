package bco;

import CGraph.BasicBlock;
import CGraph.CGraph;

import RalvoTec.RalvoTec;

import Debug.Debug;

import CalviVex.LTNode;
import CalviVex.CalviVex;
import CalviVex.LoopTree;

import Optimizations.BCOOut;
import Optimizations.CommonSubexpressions;
import Optimizations.ConditionalOptimizations;
import Optimizations.ConstantFolding;
import Optimizations.ConstantPropagation;
import Optimizations.CopyPropagation;
import Optimizations.DeadCode;
import Optimizations.GlobalCopyPropagation;
import Optimizations.LoopOptimizations;
import Optimizations.NativeLO;
import Optimizations.OptimizationInfo;
import Optimizations.PeepholeOptimizations;
import Optimizations.RecurseToLoop;
import Optimizations.StackCleaner;
import Optimizations.StaticInliner;
import Optimizations.VariablePropagation;

import bco.util.ActionBase;

import classfile.jas.ClassEnv;
import classfile.jas.jasError;

import com.sun.javawand.classfile.ClassFile;
import com.sun.javawand.classfile.Method;
import com.sun.javawand.classfile.Trash;

import genclass.GenClass;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipOutputStream;

import options.ClassFileOptions;
import options.GlobalOptions;
import options.Options;
import options.ParameterReader;

public class BCO {

    
    public static GlobalOptions gOptions = new GlobalOptions();
    /**
     * Options of the class file currently being processed; set at the start of each outer
     * iteration.
     */
    public static ClassFileOptions cfOptions = null;
    
    /**
     * Options of the method currently being processed; reassigned for every method.
     */
    public static Options m_options = new Options();

    /**
     * Collects the flow graphs of the current class until genCode turns them into output; set to
     * null right after.
     */
    public static GenClass gclass = null;

    /**
     * Static so the anonymous loop-tree action can assign it, which it cannot do to a local
     * variable.
     */
    private static boolean hasCondInline;
    public static ClassFile classFile;
    
    public static void main(String argv[]) {
        gOptions = ParameterReader.Main(argv);

        try {
            // With no class files the loop below does not run, so nothing is renamed or written.
            if (gOptions.classFiles_count == 0) {
                BCOOut.println("No class.");
            }
            for (int i = 0; i < gOptions.classFiles_count;i++) {
                cfOptions = gOptions.classFiles[i];
                
                String cfName = cfOptions.name;
                File src;
                if (cfName.endsWith(".jar") || cfName.endsWith(".zip"))
                    src = new File(cfName);
                else
                    src = new File(cfName + ".class");
                
                String oldPathString;
                // An oldFilesPath of "." puts the backup beside the source file. An absolute
                // source or one without a parent goes straight into oldFilesPath. Otherwise the
                // source's relative directory is mirrored under it; for example, cfName "pkg/A"
                // with oldFilesPath "backup" gives "backup/pkg/A.class.old".
                if (".".equals(gOptions.options.oldFilesPath)) {
                    File f = new File(src.getAbsolutePath());
                    oldPathString = f.getParent();
                } else if (src.isAbsolute() || src.getParent() == null)
                    oldPathString = gOptions.options.oldFilesPath;
                else
                    oldPathString = gOptions.options.oldFilesPath + File.separator + src.getParent();
                File oldPath = new File(oldPathString);
                // Creates the backup directory first so the rename below has a target.
                oldPath.mkdirs();
                
                File dest = new File(oldPathString + File.separator + src.getName() + ".old");
                // The rename comes before the output stream below creates a file at the original
                // path. All reading afterwards comes from dest; without it the original is kept.
                if (!src.renameTo(dest))
                    throw new IOException(src + " could not be moved to " + dest);

                OutputStream output;
                // Archives are rewritten through a ZipOutputStream; the output is passed to
                // readClassFile, and on a zip stream closeEntry is called after each class is
                // written.
                if (cfName.endsWith(".jar") || cfName.endsWith(".zip"))
                    output = new ZipOutputStream(new FileOutputStream(cfName));
                else
                    output = new FileOutputStream(cfName + ".class");

                // Reading comes from the renamed backup, so the new output file at the original
                // path can be written at the same time.
                Trash.setClassFile(dest);
                // readClassFile returns null when no more classes remain in the input.
                while ((classFile = Trash.readClassFile(output)) != null) {
                    BCOOut.println("Class " + classFile.getName() + " read");
                    BCOOut.println();
                    
                    // Generations of class method's flow graphs
                    gclass = new GenClass(classFile);
                    // The counts printed for this class start from zero.
                    new OptimizationInfo();
                    
                    // Builds a graph for every method, including abstract and native ones, so that
                    // the graph indices in gclass follow method order; the later loops skip
                    // methods without code.
                    Enumeration methods = classFile.getMethods();
                    while (methods.hasMoreElements()) {
                        Method m_info = (Method)methods.nextElement();
                        CGraph g = BasicBlock.createCGraph(m_info);
                        g.classFile = classFile;
                        
                        gclass.addCGraph(g);
                        g.genMelnoVia();
                        new StackCleaner(g).processCGraph(); // cleans up the stack
                        
                        // Drawing and printing initial methods' flow graphs
                        m_options = cfOptions.getMethodOptions(m_info);
                        if (m_options.drawBefore) {
                            StringBuffer vcgfile = getVCGFileName(m_info, cfName);
                            vcgfile.append("_before.vcg");
                            g.draw(vcgfile.toString());
                        }
                        // A static field on CGraph; after this loop it holds the options of the
                        // last method enumerated.
                        CGraph.m_options = m_options;
                    }
                    
                    // Inlining of methods runs before other optimizations
                    boolean inline = false;
                    // One method with INL enabled is enough to run inlining over every method with
                    // code in the class.
                    methods = classFile.getMethods();
                    while (methods.hasMoreElements()) {
                        Options opt = cfOptions.getMethodOptions((Method)
                                                                 methods.nextElement());
                        if (opt.INL) {
                            inline = true;
                            break;
                        }
                    }
                    if (inline) {
                        BCOOut.println("Inlining optimization running...");
                        // Reset so the printed count covers only this class.
                        StaticInliner.inlined = 0;
                        int count = gclass.getCGraphsCount();
                        for (int j = 0; j < count; j++) {
                            Method method = gclass.getCGraph(j).MethodInfo;
                            if (!method.isAbstract() && !method.isNative() &&
                                method.getCodeAttr() != null)
                                StaticInliner.runCGraph(gclass.getCGraph(j), false);
                        }
                        BCOOut.println("Inlining done. " + StaticInliner.inlined +
                                       " methods inlined");
                        BCOOut.println();
                    }
                    // Main per-method pass. Within the body, order matters: constant passes and
                    // copy propagation feed each other and run twice, and liveness is recomputed
                    // before each global copy propagation.
                    int count = gclass.getCGraphsCount();
                    for (int j = 0; j < count; j++) {
                        CGraph g = gclass.getCGraph(j);
                        Method m_info = g.MethodInfo;
                        if (m_info.isAbstract() || m_info.isNative() ||
                                m_info.getCodeAttr() == null)
                            continue;
                        m_options = cfOptions.getMethodOptions(m_info);
                        BCOOut.println("Processing : " + m_info.getName() + m_info.getDescriptor());
                        // Paired with the unIndent at the end of this iteration; a method skipped
                        // by the continue above changes no indentation.
                        Debug.indent();
                        
                        // CO - Conditional Optimizations
                        if (m_options.CO && !m_info.isStatic()) {
                            System.gc();
                            hasCondInline = false;
                            ConditionalOptimizations.setClassFile(classFile);
                            // Builds the loop tree that the action below walks.
                            LoopTree LT =  CalviVex.calviVex(g, true);
                            LT.forEachNode(new ActionBase() {
                                    public final void perform(Object obj) {
                                        LTNode loop = (LTNode)obj;
                                        // Loops without a preheader are left alone.
                                        if (loop.preheader == null)
                                            return;
                                        // Only loops where getOutEdge returns null and
                                        // StaticInliner.hasCondInline holds are copied with
                                        // loopCopyCC; any such copy marks the graph for the
                                        // conditional inlining run below.
                                        if (loop.getOutEdge() == null &&
                                            StaticInliner.hasCondInline(g, loop)) {
                                            g.loopCopyCC(loop);
                                            hasCondInline = true;
                                        }
                                    }
                                });
                            if (hasCondInline) {
                                StaticInliner.inlined = 0;
                                // The second argument true selects the conditional mode, unlike
                                // the false used in the class-wide inlining pass.
                                StaticInliner.runCGraph(g, true);
                                BCOOut.println("Conditional Inlining: " +
                                               StaticInliner.inlined + " methods inlined");
                            }
                            System.gc();
                        }
                        
                        // RTL - Recurse to Loop
                        if (m_options.RTL)
                            RecurseToLoop.runCGraph(classFile, g);

                        
                        // CNP - Constant Propagation
                        if (m_options.CNP)
                            ConstantPropagation.runCGraph(classFile, g);
                        else if (m_options.CNPfast)
                            ConstantPropagation.runBasicBlocks(classFile, g);
                        else if (m_options.CF)
                            ConstantFolding.runCGraph(g);

                        // Fast copy propagation
                        if (m_options.COPfast && !m_options.COP)
                            new CopyPropagation(g).processCFG();


                        // COP - Global Copy Propagation
                        if (m_options.COP || m_options.RS) {
                            // Live variables are computed before global copy propagation runs.
                            new RalvoTec(g).computeLiveVar();
                            new GlobalCopyPropagation(g).processCFG();
                        }
                        
                        // CNP - Constant Propagation
                        if (m_options.CNP)
                            ConstantPropagation.runCGraph(classFile, g);
                        else if (m_options.CNPfast)
                            ConstantPropagation.runBasicBlocks(classFile, g);
                        else if (m_options.CF)
                            ConstantFolding.runCGraph(g);
                        
                        // CSE - Common Subexpressions Elimination
                        if (m_options.CSEfast)
                            CommonSubexpressions.runBasicBlocks(g);
                        // CSEfast and CSE are independent, so both can run on the same graph.
                        if (m_options.CSE)
                            CommonSubexpressions.runCGraph(classFile, g);

                        // COP - Global Copy Propagation
                        if (m_options.COP || m_options.RS) {
                            new RalvoTec(g).computeLiveVar();
                            VariablePropagation var_pr = new VariablePropagation(g);
                                    var_pr.processCFG();
                            // When variable propagation reports a change, liveness is recomputed
                            // before global copy propagation uses it.
                            if (var_pr.result)
                                new RalvoTec(g).computeLiveVar();
                            new GlobalCopyPropagation(g).processCFG();
                        }
                        
                        // LI/NAA/SR - Loop optimizations
                        if (m_options.LI || m_options.NAA || m_options.SR) {
                            long printFlags = 192L;
                            // The graph is numbered, then live variables and reaching definitions
                            // are computed, before the loop optimizer runs.
                            g.nm_Numeration();
                            RalvoTec ralvoTec = new RalvoTec(g);
                            ralvoTec.computeLiveVar();
                            Debug.println("Live variables found", printFlags);
                            int nIter = ralvoTec.computeReachDef();
                            Debug.println("Data flow analysis done - " + nIter +
                                          " iterations used", printFlags);
                            Debug.indent();
                            LoopOptimizations loopOpt;
                            // NAA selects the NativeLO optimizer; otherwise LI or SR alone use the
                            // base LoopOptimizations.
                            if (m_options.NAA)
                                loopOpt = new NativeLO(g);
                            else
                                loopOpt = new LoopOptimizations(g);
                            loopOpt.processAll();
                            Debug.unIndent();
                            Debug.println("Loop optimizations done", printFlags);
                            // Per-block constant propagation always follows loop optimization,
                            // whatever the CNP options are.
                            ConstantPropagation.runBasicBlocks(classFile, g);
                        }
                        
                        // PH - Peephole Optimizations
                        if (m_options.PH) PeepholeOptimizations.processCFG(g);
                        
                        // DC - Dead Code
                        if (m_options.DC) new DeadCode(g).processCFG();
                        
                        // Runs for every method with code, whatever options are set.
                        g.removeEmptyBasicBlocks();
                        
                        // Draw result if needed
                        if (m_options.draw) {
                            StringBuffer vcgfile = getVCGFileName(m_info, cfName);
                            vcgfile.append(".vcg");
                            g.draw(vcgfile.toString());
                        }
                        Debug.unIndent();
                        BCOOut.println(m_info.getName() + m_info.getDescriptor() + ": done");
                        BCOOut.println();
                    }
                    // Prints the counts gathered for this class since its OptimizationInfo was
                    // created.
                    OptimizationInfo.printOpt(" in class " + cfName);
                    
                    // Code is generated only after every method in the class has finished all its
                    // passes.
                    ClassEnv ce = gclass.genCode();
                    gclass = null;
                    ce.write(new DataOutputStream(output), classFile);

                    // Ends the archive entry for this class; plain .class output needs no such
                    // step.
                    if (output instanceof ZipOutputStream)
                        ((ZipOutputStream)output).closeEntry();
                }

                // finish writes the archive's closing data before the stream is closed.
                if (output instanceof ZipOutputStream)
                    ((ZipOutputStream)output).finish();
                output.close();

                Trash.closeClassFile();
                System.gc();
                if (!cfName.endsWith(".jar") && !cfName.endsWith(".zip"))
                    cfName = cfName + ".class";
                // OBF selects "-O2", otherwise "-O1"; the file passed is the one just written
                // under the original name.
                String[] params = {
                    cfOptions.options.OBF ? "-O2" : "-O1",
                    "-nowarn", cfName};
                obfuscator.BCO.main(params);
            }
        } catch (IOException e) {
            BCOOut.println("error: Can't read: " + e.getMessage());            
        } catch (jasError e) {
            System.out.println(e);
            return;           	
        }
            
    }
    
    /**
     * Builds className.methodName and, for a descriptor longer than three characters, adds '_' and
     * the descriptor without its last character. In that suffix, '/' becomes '.', ';' becomes ','
     * and the parentheses are dropped. For example, "()V" adds nothing, "(I)I" gives "A.f_I", and
     * "([Ljava/lang/String;)V" gives "A.main_[Ljava.lang.String,".
     */
    static StringBuffer getVCGFileName(Method m_info, String className) {
        StringBuffer vcgfile = new StringBuffer(className);
        vcgfile.append('.');
        String methName = m_info.getName();
        vcgfile.append(methName);
        String descriptor = m_info.getDescriptor();
        int len = descriptor.length() - 1;
        if (len > 2) {
            vcgfile.append('_');
            for (int k = 0; k < len; k++)
                switch (descriptor.charAt(k)) {
                case '/':
                    vcgfile.append('.'); break;
                case ';':
                    vcgfile.append(','); break;
                case '(': case ')':
                    break;
                default:
                    vcgfile.append(descriptor.charAt(k));
                }
        }
        return vcgfile;
    }
}
