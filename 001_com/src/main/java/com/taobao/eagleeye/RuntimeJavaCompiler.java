/*
 * Runs the javax.tools system compiler on a source held in a string. A forwarding file manager
 * catches each class file the compiler writes in a byte buffer, keyed by its class name. The
 * returned loader then defines classes from those buffers on demand. Compile errors come back as
 * an IllegalArgumentException that carries the compiler's text.
 */
package com.taobao.eagleeye;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

/**
 * Compiles one Java source in memory, against the running class path and the code of this
 * agent, into a child class loader of parent.
 */
final class RuntimeJavaCompiler {

    private RuntimeJavaCompiler() {
    }

    static ClassLoader compile(String className, String source, ClassLoader parent) throws Exception {
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        // getSystemJavaCompiler returns null on a runtime without the compiler.
        if (compiler == null) {
            throw new IllegalStateException("no Java compiler in this runtime");
        }
        // Filled while the compiler runs, for example "a.B" and a nested "a.B$C". It is read later
        // by findClass, after the compiler has written each buffer in full.
        final Map<String, ByteArrayOutputStream> classes = new HashMap<String, ByteArrayOutputStream>();
        JavaFileManager fileManager = new ForwardingJavaFileManager<JavaFileManager>(
                compiler.getStandardFileManager(null, null, null)) {
            @Override
            public JavaFileObject getJavaFileForOutput(Location location, final String name, JavaFileObject.Kind kind,
                                                       FileObject sibling) {
                return new SimpleJavaFileObject(URI.create("mem:///" + name.replace('.', '/') + kind.extension), kind) {
                    @Override
                    public OutputStream openOutputStream() {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        classes.put(name, out);
                        return out;
                    }
                };
            }
        };
        // The URI path follows className, so javac's check that a public class matches its file
        // name passes.
        JavaFileObject unit = new SimpleJavaFileObject(
                URI.create("string:///" + className.replace('.', '/') + JavaFileObject.Kind.SOURCE.extension),
                JavaFileObject.Kind.SOURCE) {
            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                // The same text is returned whatever ignoreEncodingErrors says.
                return source;
            }
        };
        String classPath = System.getProperty("java.class.path");
        String location = EagleEye.CLASS_LOCATION;
        // Only a file: location is turned into a path and put in front of the JVM class path. new
        // File(URI) accepts only that kind of URI.
        if (location != null && location.startsWith("file:")) {
            classPath = new File(URI.create(location)).getPath() + File.pathSeparator + classPath;
        }
        StringWriter errors = new StringWriter();
        // With no diagnostic listener given, the compiler's messages go to errors.
        boolean ok = compiler.getTask(errors, fileManager, null, Arrays.asList("-classpath", classPath), null,
                Arrays.asList(unit)).call();
        if (!ok) {
            throw new IllegalArgumentException("cannot compile " + className + ": " + errors);
        }
        // loadClass asks the parent first, so findClass sees only names the parent cannot load. A
        // class of the same name on the parent's path wins over the compiled bytes.
        return new ClassLoader(parent) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                ByteArrayOutputStream bytes = classes.get(name);
                if (bytes == null) {
                    throw new ClassNotFoundException(name);
                }
                byte[] b = bytes.toByteArray();
                return defineClass(name, b, 0, b.length);
            }
        };
    }
}
