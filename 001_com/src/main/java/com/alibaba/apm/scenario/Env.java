package com.alibaba.apm.scenario;

/**
 * The environment the scenario module runs in; it decides the form of generated scenario code.
 */
public enum Env {
    EAGLEEYE,
    ARMS
}
