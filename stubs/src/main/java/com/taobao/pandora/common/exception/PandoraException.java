package com.taobao.pandora.common.exception;

/**
 * STAND-IN for the plug-in container that hosts the agent (only what the agent and the host example
 * use): a failure of a
 * container service.
 */
public class PandoraException extends Exception {
    private static final long serialVersionUID = 1L;

    public PandoraException(String message, Throwable cause) {
        super(message, cause);
    }
}
