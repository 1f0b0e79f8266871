package com.taobao.eagleeye;

import com.taobao.pandora.api.service.Context;
import com.taobao.pandora.api.service.loader.ClassLoaderService;

import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Online code: while enabled, the arguments pushed with the config (class names, comma
 * separated) are looked up in the class loaders known here, and where each class's code comes
 * from goes to the self log.
 */
final class OnlineCodeViewer {

    private static final OnlineCodeViewer SINGLETON = new OnlineCodeViewer();

    private final List<ClassLoader> classLoaders = new CopyOnWriteArrayList<ClassLoader>();

    private volatile boolean enabled;

    private OnlineCodeViewer() {
        classLoaders.add(EagleEye.class.getClassLoader());
    }

    static OnlineCodeViewer getSingleton() {
        return SINGLETON;
    }

    /**
     * Adds the business application's class loader the container gives.
     */
    void initClassLoaders(Context context) {
        ClassLoaderService service = context.getService(ClassLoaderService.class);
        if (service != null && service.getBizClassLoader() != null) {
            classLoaders.add(service.getBizClassLoader());
        }
    }

    void enableOnlineCode() {
        enabled = true;
        EagleEye.selfLog("[INFO] OnlineCode enabled");
    }

    void disableOnlineCode() {
        enabled = false;
        EagleEye.selfLog("[INFO] OnlineCode disabled");
    }

    void processArguments(String arguments) {
        if (!enabled || arguments == null) {
            return;
        }
        for (String className : arguments.split(",")) {
            className = className.trim();
            if (!className.isEmpty()) {
                EagleEye.selfLog("[INFO] OnlineCode " + className + ": " + locate(className));
            }
        }
    }

    private String locate(String className) {
        String resource = className.replace('.', '/') + ".class";
        for (ClassLoader loader : classLoaders) {
            URL url = loader == null ? ClassLoader.getSystemResource(resource) : loader.getResource(resource);
            if (url != null) {
                return url.toString();
            }
        }
        return "not found";
    }
}
