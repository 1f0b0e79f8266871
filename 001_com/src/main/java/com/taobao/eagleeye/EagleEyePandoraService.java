/*
 * Implements the Pandora service lifecycle. init sets up logging and EagleEye, then registers
 * metrics from the properties file named by a system property. Next it registers a gauge for each
 * metric method declared by pandolets and prepares OnlineCodeViewer class loaders; failures in
 * these last two steps are only logged. start launches a background thread that polls the business
 * class loader for an extra bootstrap class and calls its static onStartup. stop shuts EagleEye
 * down.
 */
package com.taobao.eagleeye;

import com.alibaba.metrics.MetricManager;
import com.alibaba.metrics.MetricName;
import com.alibaba.metrics.integrate.ConfigFields;
import com.alibaba.metrics.integrate.LoggerProvider;
import com.alibaba.metrics.integrate.MetricsIntegrateUtils;
import com.alibaba.metrics.pandolet.PandoletGauge;
import com.taobao.pandora.api.domain.Module;
import com.taobao.pandora.api.service.Context;
import com.taobao.pandora.api.service.PandoraService;
import com.taobao.pandora.api.service.loader.ClassLoaderService;
import com.taobao.pandora.api.service.registry.RegistryService;
import com.taobao.pandora.api.service.registry.ServiceReference;
import com.taobao.pandora.common.exception.PandoraException;
import com.taobao.pandora.pandolet.domain.Pandolet;
import com.taobao.pandora.pandolet.service.PandoletService;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;

public class EagleEyePandoraService implements PandoraService {

    @Override
    public void init(Context context) throws PandoraException {
        LoggerProvider.initLogger();
        EagleEye.init();

        // register metrics
        String confFile = System.getProperty(ConfigFields.CONFIG_FILE_NAME);
        Properties config = MetricsIntegrateUtils.parsePropertiesFromFile(confFile);
        MetricsIntegrateUtils.registerAllMetrics(config);
        StatMetrics.init(config);
        try {
            registerMetricsFromPandolets(context);
        } catch (Exception e) {
            // Only the fixed message is logged; the caught exception is dropped.
            EagleEye.selfLog("[ERROR Register metrics from pandolets failed!]");
        }
        try {
            OnlineCodeViewer.getSingleton().initClassLoaders(context);
        } catch (Exception e) {
            EagleEye.selfLog("[ERROR] Init OnlineCode classloader failed.");
        }
        EagleEye.selfLog("[INFO] EagleEyePandoraService is initialized successfully");
    }

    @Override
    public void start(Context context) throws PandoraException {
        ClassLoader bizClassLoader = context.getService(ClassLoaderService.class).getBizClassLoader();
        EagleEye.selfLog("ClassLoader bizClassLoader:" + bizClassLoader);
        // The polling runs on its own thread so that start returns at once; it waits minutes
        // before it tries anything.
        new Thread(new LoadAgentHandler(bizClassLoader)).start();
    }

    @Override
    public void stop(Context context) throws PandoraException {
        EagleEye.shutdown();
    }

    @Override
    public String getName() {
        return "EagleEyePandoraService";
    }

    /**
     * Returns silently if any link in the chain is missing: the context, the registry, the
     * reference or the service itself. Each metric entry becomes a gauge, registered under the
     * module's name with the entry key as the metric name and the entry value handed to
     * PandoletGauge.
     */
    private void registerMetricsFromPandolets(Context context) {
        if (context == null) {
            return;
        }
        RegistryService service = context.getService(RegistryService.class);
        if (service == null) {
            return;
        }
        ServiceReference<PandoletService> reference = service.findServiceReference(PandoletService.class);
        if (reference == null) {
            return;
        }
        PandoletService pandoletService = reference.getService();
        if (pandoletService == null) {
            return;
        }

        for (Module module : context.getModules()) {
            for (Pandolet pandolet : pandoletService.findPandolets(module.getName())) {
                Map<String, String> metrics = pandolet.getMetricMethods();
                if (!metrics.isEmpty()) {
                    for (Map.Entry<String, String> entry : metrics.entrySet()) {
                        PandoletGauge gauge = new PandoletGauge(pandoletService, pandolet, entry.getValue());
                        MetricManager.register(module.getName(), MetricName.build(entry.getKey()), gauge);
                        EagleEye.selfLog("Register PandoletGauge success: " + entry.getKey());
                    }
                }
            }
        }
    }

    /**
     * Non-static inner class, so each handler keeps a reference to the enclosing service.
     */
    class LoadAgentHandler implements Runnable{

        private ClassLoader bizClassLoader;

        public LoadAgentHandler(ClassLoader bizClassLoader) {
            this.bizClassLoader = bizClassLoader;
        }

        @Override
        public void run() {
            // 等待 2分钟后再尝试加载。
            try {
                // An interrupt during this wait is swallowed and polling simply starts early.
                Thread.sleep(120000L);
            } catch (InterruptedException e) {
            }
            long startTime = System.currentTimeMillis();

            while(true){
                try {
                    long currentTime = System.currentTimeMillis();

                    // The 60 s window starts after the initial wait. With a 5 s pause between
                    // attempts, this allows roughly a dozen tries before giving up.
                    if(currentTime - startTime > 60000L){
                        EagleEye.selfLog("Application or pandora hasn't finished starting....ignore agent attach...");
                        return ;
                    }

                    EagleEye.selfLog("LoadAgentHandler running");

                    try {

                        // Passing true runs the class's static initializers on load. A missing
                        // class throws, is ignored by the catch below, and leads to another
                        // attempt after the pause.
                        Class extStartClass = Class.forName("com.taobao.eagleeye.EagleEyeExtraBootStrap", true, bizClassLoader);
                        EagleEye.selfLog("Class extStartClass:"+extStartClass);

                        if (extStartClass != null) {

                            // A null parameter-type array selects the no-argument onStartup, and
                            // invoke with a null target calls it statically. If onStartup throws,
                            // the exception is swallowed and onStartup is called again on the next
                            // attempt; the thread ends after the first call that completes.
                            Method method = extStartClass.getMethod("onStartup", null);
                            method.invoke(null, null);
                            return ;
                        } else {
                            EagleEye.selfLog("Class extStartClass :" + extStartClass);
                        }
                    } catch (Throwable e1) {
                    }

                    try {
                        Thread.sleep(5000L);
                    } catch (InterruptedException e) {

                        // An interrupted pause only prints the stack trace; the loop keeps going
                        // until the window closes.
                        e.printStackTrace();
                    }

                } catch (Throwable e) {
                    EagleEye.selfLog("bizClassLoader:", e);
                }
            }
        }

    }
}
