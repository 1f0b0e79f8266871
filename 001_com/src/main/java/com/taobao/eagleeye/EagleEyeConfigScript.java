/*
 * Reads a small command script named eagleeye_config from the EagleEye log directory and applies
 * each command to the running agent. The commands cover listener changes, logging and profiler
 * switches, the sampling interval, diagnostic dumps to the self log, and shutdown. processConfig
 * is the entry point: it skips the file when scripts are disabled or the file is empty or at least
 * 10 KB. It runs again only when the file's modification time differs from the one kept in a
 * static field. Commands and their arguments share one line iterator: readLine0 skips blank and
 * '#' lines, and processCommond pulls as many following lines as its command takes, so each
 * argument must sit on its own line after its command.
 */
package com.taobao.eagleeye;

import com.alibaba.apm.elog.config.ELogConfigHandler;
import com.alibaba.apm.jstackplus.config.JStackPlusConfigHandler;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 配置脚本
 *
 */
class EagleEyeConfigScript {
    // 是否关闭读取配置脚本，使用系统属性 EAGLEEYE.DISABLE.CONFIG.SCRIPT 设定，默认为false，即默认运行读取配置脚本
    private static boolean disabledConfigScript = "true".equalsIgnoreCase(EagleEyeCoreUtils.getSystemProperty("EAGLEEYE.DISABLE.CONFIG.SCRIPT"));
    // 配置脚本的文件修改时间，默认是 0
    private static long configFile_lastModified = 0;
    /**
     * 从配置脚本读取配置
     */
    static final void processConfig() {
        // The flag is read from the system property when the class loads and can be changed later
        // through setDisabledConfigScript; while it is true the file is never touched.
        if (disabledConfigScript) {
            return;
        }
        File configFile = new File(EagleEye.EAGLEEYE_LOG_DIR + "eagleeye_config");
        // File.length() returns 0 for a missing file, so a missing script is skipped by the same
        // check as an empty one.
        long len = configFile.length();
        // The upper bound is exclusive: a 10239-byte script is processed, while a 10240-byte one
        // is skipped on every call.
        if (len <= 0 || len >= 10 * 1024) {  // skip large or empty file
            return;
        }
        if (configFile.lastModified() != configFile_lastModified) {  // 首次拿到配置脚本，或者配置文件有更新
            EagleEye.selfLog("[DEBUG] Processing config script...");
            // The timestamp is stored before the lines are read, so a script whose read returns
            // null or whose commands throw is not retried until the file is modified again.
            configFile_lastModified = configFile.lastModified();  // 更新配置文件修改时间戳
            List<String> lines = EagleEyeCoreUtils.readLinesFromFile(configFile);  // 读取配置脚本的内容
            // A null read ends processing without the closing debug line, and the stored timestamp
            // still marks this version as handled.
            if (lines == null) {
                return;
            }
            Iterator<String> it = lines.iterator();
            try {
                String command;
                // Any exception stops the rest of the script and is self-logged. Commands that
                // already ran stay applied.
                while ((command = readLine0(it)) != null) {  // 从配置脚本中读取命令
                    // processCommond consumes its own argument lines from the same iterator, so
                    // the next readLine0 call lands on the following command.
                    processCommond(command, it);  // 处理命令
                }
            } catch (Exception e) {
                EagleEye.selfLog("[ERROR] Config script stopped at a failed command", e);
            }
            EagleEye.selfLog("[DEBUG] End config script");
        }
    }

    /**
     * 处理单条指令
     *
     * @param command
     * @param it
     */
    private static void processCommond(String command, Iterator<String> it) {
        // addListener takes two argument lines, a name and then a one-line Java snippet; the
        // snippet becomes the body of a compiled listener whose class is named by the first line.
        if ("addListener".equals(command)) {
            String name = readLine0(it);
            String source = readLine0(it);
            EagleEye.selfLog("[DEBUG] Config addListener, name=" + name + ", source=" + source);
            // The returned Result is ignored here; compile or load failures are self-logged inside
            // the controller and do not stop the script.
            EagleEyeContextListenerController.addListener(name, source);
        } else if ("addBuiltInListener".equals(command)) {
            String className = readLine0(it);
            EagleEye.selfLog("[DEBUG] Config addBuiltInListener, className=" + className);
            EagleEyeContextListenerController.addBuiltInListener(className);
        } else if ("removeListener".equals(command)) {
            String name = readLine0(it);
            EagleEye.selfLog("[DEBUG] Config removeListener, name=" + name);
            EagleEyeContextListenerController.removeListener(name);
        } else if ("listListeners".equals(command)) {
            EagleEye.selfLog("[DEBUG] Config listListeners: ");
            List<EagleEyeContextListener> listeners = EagleEyeContextListenerController.getListeners();
            int i = 0;
            for (EagleEyeContextListener listener : listeners) {
                EagleEye.selfLog("[DEBUG] listener[" + (++i) + "] " + listener.getClass().getSimpleName() + ", priority=" + listener.getPriority() + ", source=" + listener.getSource());
            }
        } else if ("listStatLoggers".equals(command)) {
            EagleEye.selfLog("[DEBUG] Config listStatLoggers: ");
            Map<String, StatLogger> map = StatLogController.getAllStatLoggers();
            int i = 0;
            for (StatLogger statLogger : map.values()) {
                EagleEye.selfLog("[DEBUG] statLogger[" + (++i) + "] " + statLogger.getLoggerName()
                        + ", outputLocation=" + statLogger.getAppender().getOutputLocation()
                        + ", interval=" + statLogger.getIntervalMillis() + "ms"
                        + ", keyDelimiter=" + statLogger.getKeyDelimiter()
                        + ", entryDelimiter=" + statLogger.getEntryDelimiter()
                        + ", valueDelimiter=" + statLogger.getValueDelimiter());
            }
        } else if ("listTraceLoggers".equals(command)) {
            EagleEye.selfLog("[DEBUG] Config listTraceLoggers: ");
            Map<String, TraceLogger> map = TraceLogController.getAllTraceLoggers();
            int i = 0;
            for (TraceLogger traceLogger : map.values()) {
                EagleEye.selfLog("[DEBUG] traceLogger[" + (++i) + "] " + traceLogger.getLoggerName()
                        + ", outputLocation=" + traceLogger.getAppender().getOutputLocation());
            }
        } else if ("outputIndexes".equals(command)) {
            EagleEye.selfLog("[DEBUG] Config outputIndexes to eagleeye.log");
            // Re-emits every stored index entry through EagleEye.index, passing the value before
            // the key.
            for (Map.Entry<String, String> entry : EagleEye.indexes.entrySet()) {
                EagleEye.index(9, entry.getValue(), entry.getKey());
            }
        } else if ("setEnableRecordQps".equals(command)) {
            // When the parsed value is null the command is ignored without any log line, and the
            // argument line has still been consumed.
            Boolean enable = EagleEyeCoreUtils.parseBooleanQuietly(readLine0(it));
            if (enable != null) {
                EagleEye.selfLog("[DEBUG] Config setEnableRecordQps, enable=" + enable);
                EagleEyeConfig.enableRecordQps = enable;
            }
        } else if ("enableRpcLog".equals(command)) {  // 配置 enableRpcLog true,false
            Boolean enable = EagleEyeCoreUtils.parseBooleanQuietly(readLine0(it));
            if (enable != null) {
                EagleEye.selfLog("[DEBUG] Config enableRpcLog, enable=" + enable);
                // Unlike setEnableRecordQps, which writes a config field, this maps true and false
                // onto the separate turnRpcOn and turnRpcOff calls.
                if (enable) {
                    EagleEye.turnRpcOn();  // turn on rpc logging
                } else {
                    EagleEye.turnRpcOff(); // turn off rpc logging
                }
            }
        } else if ("enableBizLog".equals(command)) { // 配置 enableBizLog true,false
            Boolean enable = EagleEyeCoreUtils.parseBooleanQuietly(readLine0(it));
            if (enable != null) {
                EagleEye.selfLog("[DEBUG] Config enableBizLog, enable=" + enable);
                if (enable) {
                    EagleEye.turnBizOn(); // turn on bizlog
                } else {
                    EagleEye.turnBizOff();  // turn off bizlog
                }
            }
        } else if ("enableELog".equals(command)) {
            Boolean enable = EagleEyeCoreUtils.parseBooleanQuietly(readLine0(it));
            if (enable != null) {
                EagleEye.selfLog("[DEBUG] Config enableELog, enable=" + enable);
                ELogConfigHandler.getInstance().processELogSwitcher(enable);
            }
        } else if ("enableDumpLog".equals(command)) {
            Boolean enable = EagleEyeCoreUtils.parseBooleanQuietly(readLine0(it));
            if (enable != null) {
                EagleEye.selfLog("[DEBUG] Config enableDumpLog, enable=" + enable);
                EagleEye.setLogDumpEnabled(enable);
            }
        } else if ("enableThreadProfiler".equals(command)) {
            Boolean enable = EagleEyeCoreUtils.parseBooleanQuietly(readLine0(it));
            if (enable != null) {
                EagleEye.selfLog("[DEBUG] Config enableThreadProfiler, enable=" + enable);
                JStackPlusConfigHandler.getInstance().processJStackPlusCallSwitcher(enable);
            }
        } else if ("enableGlobalThreadProfiler".equals(command)) {
            Boolean enable = EagleEyeCoreUtils.parseBooleanQuietly(readLine0(it));
            if (enable != null) {
                EagleEye.selfLog("[DEBUG] Config enableGlobalThreadProfiler, enable=" + enable);
                JStackPlusConfigHandler.getInstance().processJStackPlusGlobalCallSwitcher(enable);
            }
        } else if ("threadProfilerSlowInteractionRt".equals(command)) {
            // Integer arguments follow the same rule as the boolean ones: a null parse result
            // leaves the profiler setting untouched.
            Integer rt = EagleEyeCoreUtils.parseIntegerQuietly(readLine0(it));
            if (rt != null) {
                EagleEye.selfLog("[DEBUG] Config threadProfilerSlowInteractionRt, rt=" + rt);
                JStackPlusConfigHandler.getInstance().processJStackPlusSlowInteractionRt(rt);
            }
        } else if ("threadProfilerInteractionSamplingInterval".equals(command)) {
            Integer interval = EagleEyeCoreUtils.parseIntegerQuietly(readLine0(it));
            if (interval != null) {
                EagleEye.selfLog("[DEBUG] Config threadProfilerInteractionSamplingInterval, interval=" + interval);
                JStackPlusConfigHandler.getInstance().processJStackPlusInteractionSamplingInterval(interval);
            }
        } else if ("enableThreadStackRecorder".equals(command)) {
            Boolean enable = EagleEyeCoreUtils.parseBooleanQuietly(readLine0(it));
            if (enable != null) {
                EagleEye.selfLog("[DEBUG] Config enableThreadStackRecorder, enable=" + enable);
                JStackPlusConfigHandler.getInstance().processJStackPlusThreadStackRecorder(enable);
            }
        } else if ("enableForceDumpLog".equals(command)) {
            Boolean enable = EagleEyeCoreUtils.parseBooleanQuietly(readLine0(it));
            if (enable != null) {
                EagleEye.selfLog("[DEBUG] Config enableForceDumpLog, enable=" + enable);
                AtpTraceClient.setEnableForceLogDump(enable);
            }
        } else if ("enableIndexFunc".equals(command)) {
            Boolean enable = EagleEyeCoreUtils.parseBooleanQuietly(readLine0(it));
            if (enable != null) {
                EagleEye.selfLog("[DEBUG] Config enableIndexFunc, enable=" + enable);
                EagleEye.setEnableIndexFunc(enable);
            }
        } else if ("getClassLocation".equals(command)) {
            EagleEye.selfLog("[DEBUG] Config getClassLocation, " + EagleEye.CLASS_LOCATION);
        } else if ("getSamplingInterval".equals(command)) {
            EagleEye.selfLog("[DEBUG] Config getSamplingInterval, " + EagleEye.getSamplingInterval());
        } else if ("getSwitchesInfo".equals(command)) {
            // The rpc and biz switches are stored as "off" flags, so they are negated here to
            // print as enable values.
            EagleEye.selfLog("[DEBUG] Config getSwitchesInfo, enableRpcLog=" + !EagleEye.isRpcOff() + ", enableBizLog=" + !EagleEye.isBizOff()
                    + ", enableDumpLog=" + EagleEye.isLogDumpEnabled() + ", enableForceLogDump=" + AtpTraceClient.getEnableForceLogDump()
                    + ", enableRecordQps=" + EagleEyeConfig.enableRecordQps);
        } else if ("setSamplingInterval".equals(command)) {
            // Unparseable input falls back to -1, which fails the range check below; for example
            // "100" is applied, while "0", "10000" or "abc" are ignored silently.
            int interval = EagleEyeCoreUtils.parseIntQuietly(readLine0(it), -1);
            if (interval >= 1 && interval <= 9999) {
                EagleEye.selfLog("[DEBUG] Config setSamplingInterval, interval=" + interval);
                EagleEye.setSamplingInterval(interval);
            }
        } else if ("stopScheduleTask".equals(command)) {
            // stopScheduleTask and shutdownEagleEye take no argument lines.
            EagleEye.stopScheduleTask();
        } else if ("shutdownEagleEye".equals(command)) {
            EagleEye.shutdown();
        } else if ("help".equals(command)) {
            // help takes no argument and only writes a fixed text block to the self log.
            EagleEye.selfLog("[DEBUG] Config help: \r\n" +
                    "\t                   _ooOoo_\r\n" +
                    "\t                  o8888888o\r\n" +
                    "\t                  88\" . \"88\r\n" +
                    "\t                  (| -_- |)\r\n" +
                    "\t                  O\\  =  /O\r\n" +
                    "\t               ____/`---'\\____\r\n" +
                    "\t             .'  \\\\|     |//  `.\r\n" +
                    "\t            /  \\\\|||  :  |||//  \\\r\n" +
                    "\t           /  _||||| -:- |||||-  \\\r\n" +
                    "\t           |   | \\\\\\  -  /// |   |\r\n" +
                    "\t           | \\_|  ''\\---/''  |   |\r\n" +
                    "\t           \\  .-\\__  `-`  ___/-. /\r\n" +
                    "\t         ___`. .'  /--.--\\  `. . __\r\n" +
                    "\t      .\"\" '<  `.___\\_<|>_/___.'  >'\"\".\r\n" +
                    "\t     | | :  `- \\`.;`\\ _ /`;.`/ - ` : | |\r\n" +
                    "\t     \\  \\ `-.   \\_ __\\ /__ _/   .-` /  /\r\n" +
                    "\t======`-.____`-.___\\_____/___.-`____.-'======\r\n" +
                    "\t                   `=---='\r\n" +
                    "\t^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^\r\n");
        } else {
            // An unknown command consumes no arguments, so any argument lines meant for it are
            // read next as commands themselves.
            EagleEye.selfLog("[DEBUG] Unknown config command: " + command);
        }
    }

    /**
     * Returns the next line that is non-blank after trimming and does not start with '#', or null
     * once the iterator is exhausted. Because trimming comes first, indented comment lines are
     * skipped too.
     */
    private static final String readLine0(Iterator<String> it) {
        while (it.hasNext()) {
            String line = EagleEyeCoreUtils.trim(it.next());
            if (EagleEyeCoreUtils.isBlank(line) || line.startsWith("#")) {
                continue;
            }
            return line;
        }
        return null;
    }

    /**
     * 设置是否关闭读取配置脚本
     *
     * @param disable
     */
    public static final void setDisabledConfigScript(boolean disable) {
        // Takes effect on the next processConfig call; re-enabling does not reset the stored
        // timestamp, so an unchanged file is not run again.
        disabledConfigScript = disable;
    }
}
