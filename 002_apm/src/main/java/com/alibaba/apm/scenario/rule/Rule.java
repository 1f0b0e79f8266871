package com.alibaba.apm.scenario.rule;

import java.util.List;

/**
 * A method an interceptor rule applies to, and at which points of its execution.
 */
public class Rule {

    private String className;

    private String methodName;

    private boolean beforeExec;

    private boolean afterExec;

    private boolean afterException;

    private List<String> paramTypes;

    public Rule() {
    }

    public Rule(String className, String methodName, boolean beforeExec, boolean afterExec, boolean afterException,
                List<String> paramTypes) {
        this.className = className;
        this.methodName = methodName;
        this.beforeExec = beforeExec;
        this.afterExec = afterExec;
        this.afterException = afterException;
        this.paramTypes = paramTypes;
    }

    /**
     * class#method(param types); a rule for every method of the class has method "*".
     */
    String key() {
        return className + "#" + (methodName == null ? "*" : methodName) + paramTypes;
    }
}
