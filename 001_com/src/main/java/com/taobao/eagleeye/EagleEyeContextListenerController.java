/*
 * Keeps the process-wide list of context listeners, sorted by priority, and adds, replaces or
 * removes entries by their simple class name. Each change copies the current list, edits the copy
 * and installs it with compareAndSet, retrying if another thread swapped the list in the meantime.
 * Listeners can also be built from a class name loaded through EagleEye's class loader, or from a
 * source snippet wrapped in a DynamicContextRule subclass and compiled at runtime. Both string
 * paths instantiate the class, hand it to addListener and report the outcome in a Result.
 */
package com.taobao.eagleeye;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 上下文监听器控制器
 *
 */
class EagleEyeContextListenerController {
    /**
     * Changes made in this class build a new ArrayList and swap it in rather than editing the
     * installed one.
     */
    private static AtomicReference<ArrayList<EagleEyeContextListener>> listeners = new AtomicReference<ArrayList<EagleEyeContextListener>>(new ArrayList<EagleEyeContextListener>());

    /**
     * 添加默认的上下文监听
     */
    static final void addDefaultListeners() {
        addListener(RpcStatLogIntercepter.getInstance());  // 主要用于 Rpc 统计
        // The container-id listener is registered only when a container id is configured.
        if (ContainerIdIntercepter.isContainerIdConfiged()) {
            addListener(ContainerIdIntercepter.getInstance());  // 设置 ContainerId
        }
        addListener(SoftDumpIntercepter.getInstance());
        addListener(ResampleDumpInterceptor.getInstance());
    }

    public static boolean addListener(EagleEyeContextListener listener) {
        String name = listener.getClass().getSimpleName();
        // A listener without a source gets a label carrying its fully qualified class name, so
        // built-ins show up distinctly in listings.
        if (listener.getSource() == null) {
            listener.setSource("<Built-in: " + listener.getClass().getName() + ">");
        }
        // 同名 EagleEyeContextListener 则替换
        EagleEyeContextListener replacedListener = null;
        ArrayList<EagleEyeContextListener> olds;
        ArrayList<EagleEyeContextListener> news;
        boolean replaced;
        do {
            olds = listeners.get();
            // The copy is rebuilt on every attempt so a retry after a lost compareAndSet starts
            // from the list that won.
            news = new ArrayList<EagleEyeContextListener>(olds);
            replaced = false;
            replacedListener = null;
            for (int i = 0; i < olds.size(); i++) {
                EagleEyeContextListener l = olds.get(i);
                // Matching is by simple name only, so two classes with the same simple name in
                // different packages replace each other.
                if (l.getClass().getSimpleName().equals(name)) {
                    news.set(i, listener);
                    replacedListener = l;
                    replaced = true;
                    break;
                }
            }
            if (!replaced) {
                news.add(listener);
            }
            // The comparator orders by ascending priority field, so a listener with priority 1
            // sorts before one with priority 5.
            Collections.sort(news, ContextListenerPriorityComparator.instance);
        } while (!listeners.compareAndSet(olds, news));
        // Lifecycle callbacks run once, after the swap succeeds. A replaced listener gets
        // afterListenerRemoval unless the same instance was re-added, and the new one gets
        // afterListenerRegister unless it equals the replaced one.
        if (replacedListener != null && !listener.equals(replacedListener)) {
            replacedListener.afterListenerRemoval();
        }
        EagleEye.selfLog("[INFO] " + (replaced ? "Replaced" : "Added") + " listener successfully, name=" + name + ", source=" + listener.getSource());
        if (!listener.equals(replacedListener)) {
            listener.afterListenerRegister();
        }
        return replaced;
    }

    public static boolean removeListener(String name) {
        ArrayList<EagleEyeContextListener> olds;
        ArrayList<EagleEyeContextListener> news;
        EagleEyeContextListener removed;
        do {
            olds = listeners.get();
            news = new ArrayList<EagleEyeContextListener>(olds);
            removed = null;
            for (int i = 0; i < olds.size(); i++) {
                EagleEyeContextListener l = olds.get(i);
                if (l.getClass().getSimpleName().equals(name)) {
                    news.remove(i);
                    removed = l;
                    break;
                }
            }
            // When no listener has that simple name, the method returns false and leaves the list
            // as it was.
            if (removed == null) {
                return false;
            }
        } while (!listeners.compareAndSet(olds, news));
        removed.afterListenerRemoval();
        EagleEye.selfLog("[INFO] Removed listener successfully, name=" + name);
        return true;
    }

    public static boolean removeListener(EagleEyeContextListener listener) {
        return removeListener(listener.getClass().getSimpleName());
    }

    /**
     * Returns the installed list object itself; later changes install a different list, so a
     * caller iterating this one does not see them.
     */
    public static List<EagleEyeContextListener> getListeners() {
        return listeners.get();
    }

    static class Result {
        boolean success;
        String message;
    }

    public static Result addBuiltInListener(String className) {
        // For "com.example.FooListener" the name becomes "FooListener"; a class name without a dot
        // is used whole.
        int lastd = className.lastIndexOf('.');
        String name = lastd == -1 ? className : className.substring(lastd + 1);
        // The source is passed as null, so addListener assigns the built-in label.
        return addListener00(name, className, null, EagleEye.class.getClassLoader());
    }

    public static Result addListener(String name, String source) {
        // The name becomes the class name and must be a legal Java identifier. The extra ";" line
        // lets a snippet without a trailing semicolon still compile as a statement.
        String sourceCode = "package com.taobao.eagleeye;\n" +
                "public class " + name + " extends DynamicContextRule {\n" +
                "  protected void process(RpcContext_inner ctx, LocalContext_inner lctx, int callSite) throws Exception {\n" +
                "    " + source + "\n" +
                "    ;\n" +
                "  }\n" +
                "}\n";
        return addListener0(name, source, sourceCode);
    }

    private static Result addListener0(String name, String source, String sourceCode) {
        String className = "com.taobao.eagleeye." + name;
        try {
            long startTime = System.currentTimeMillis();
            ClassLoader classLoader = RuntimeJavaCompiler.compile(className, sourceCode, EagleEye.class.getClassLoader());  // 编译到 com.taobao.eagleeye 包内
            long costMills = System.currentTimeMillis() - startTime;
            EagleEye.selfLog("[INFO] Compiled listener " + name + " in " + costMills + " ms");

            return addListener00(name, className, source, classLoader);
        } catch (Throwable t) {
            Result result = new Result();
            result.success = false;
            result.message = t.getMessage();
            EagleEye.selfLog("[WARN] Fail to compile listener, name=" + name + ", source=" + source, t);
            return result;
        }
    }

    private static Result addListener00(String name, String className, String source, ClassLoader classLoader) {
        Result result = new Result();
        try {
            Class<?> clazz = classLoader.loadClass(className);
            // The type is checked before any instance is created, so a class of the wrong type is
            // never constructed.
            if (EagleEyeContextListener.class.isAssignableFrom(clazz)) {
                // A no-argument constructor is required; setAccessible lets a non-public one be
                // used.
                Constructor<?> ctor = clazz.getDeclaredConstructor();
                ctor.setAccessible(true);
                EagleEyeContextListener listener = (EagleEyeContextListener) ctor.newInstance();  // 根据类生成一个上下文监听器
                listener.setSource(source);
                // The loaded class's simple name must equal the requested name, because
                // replacement and removal key on that simple name.
                if (name.equals(listener.getClass().getSimpleName())) {
                    boolean replaced = EagleEyeContextListenerController.addListener(listener);  // 添加或替换一个上下文监听器
                    result.success = true;
                    result.message = (replaced ? "Replaced" : "Added") + " listener successfully, name=" + name + ", source=" + listener.getSource();
                } else {
                    result.success = false;
                    result.message = "Listener " + name + " self-check failed";
                    EagleEye.selfLog("[WARN] Fail to add listener (self-check failed), name=" + name + ", source=" + listener.getSource());
                }
            } else {
                result.success = false;
                result.message = "Cannot cast listener " + name + " to EagleEyeContextListener";
                EagleEye.selfLog("[WARN] Fail to add listener (not a EagleEyeContextListener), name=" + name + ", source=" + source);
            }
        } catch (Throwable t) {
            result.success = false;
            result.message = t.getMessage();
            EagleEye.selfLog("[WARN] Fail to add listener, name=" + name + ", source=" + source, t);
        }
        return result;
    }

    private static class ContextListenerPriorityComparator implements Comparator<EagleEyeContextListener> {
        static ContextListenerPriorityComparator instance = new ContextListenerPriorityComparator();

        public int compare(EagleEyeContextListener a, EagleEyeContextListener b) {
            return a == null ? (b == null ? 0 : Integer.MIN_VALUE) : (b == null ? Integer.MAX_VALUE : a.priority - b.priority);
        }
    }
}
