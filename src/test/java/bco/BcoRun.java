package bco;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.spi.ToolProvider;


/**
 * Test helper: compiles sources with javac --release 8, runs bco as a user does, loads and
 * calls the classes it wrote.
 */
public class BcoRun {

    /** Compiles one source file named after its public class into dir. */
    public static void compile(File dir, String className, String source) throws IOException {
        File src = new File(dir, "src/" + className + ".java");
        src.getParentFile().mkdirs();
        Files.write(src.toPath(), source.getBytes("UTF-8"));
        int rc = javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "--release", "8", "-nowarn", "-d", dir.getPath(), src.getPath());
        if (rc != 0)
            throw new IllegalStateException("javac failed on " + className);
    }

    /** Copies the class files of dir into a new folder, to keep the original code at hand. */
    public static File copy(File dir, File to) throws IOException {
        to.mkdirs();
        for (File f : dir.listFiles())
            if (f.getName().endsWith(".class"))
                Files.copy(f.toPath(), new File(to, f.getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
        return to;
    }

    /** Runs bco.BCO.main and returns what it printed on stdout and stderr. */
    public static String bco(String... args) {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(buf, true);
        System.setOut(ps);
        System.setErr(ps);
        try {
            BCO.main(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return buf.toString();
    }

    /** Runs bco with the options on class className of dir and returns what it printed. */
    public static String bcoOn(File dir, String className, String... options) {
        String[] args = new String[options.length + 1];
        System.arraycopy(options, 0, args, 0, options.length);
        args[options.length] = new File(dir, className).getPath();
        return bco(args);
    }

    /** Runs bco in its own JVM from folder cwd and returns its exit status and output. */
    public static String bcoProcess(File cwd, String... args) throws Exception {
        String[] cmd = new String[args.length + 4];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = "bco.BCO";
        System.arraycopy(args, 0, cmd, 4, args.length);
        Process p = new ProcessBuilder(cmd).directory(cwd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        return p.waitFor() + ":" + out;
    }

    /** Calls a static method of a class loaded afresh from dir. */
    public static Object call(File dir, String className, String method, Object... args)
            throws Exception {
        try (URLClassLoader loader = new URLClassLoader(new URL[] {dir.toURI().toURL()}, null)) {
            Class<?> c = loader.loadClass(className);
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            throw new NoSuchMethodException(method);
        }
    }

    /** The code of a class as javap -c -p prints it. */
    public static String javap(File classFile) {
        StringWriter out = new StringWriter();
        ToolProvider.findFirst("javap").get().run(new PrintWriter(out), new PrintWriter(out),
                "-c", "-p", "-v", classFile.getPath());
        return out.toString();
    }

    /** The javap listing of one method, from its declaration to the next blank line. */
    public static String method(String javap, String declaration) {
        int start = javap.indexOf(declaration);
        if (start < 0)
            throw new IllegalArgumentException(declaration + " not in\n" + javap);
        int end = javap.indexOf("\n\n", start);
        return javap.substring(start, end < 0 ? javap.length() : end);
    }
}
