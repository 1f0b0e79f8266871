package com.taobao.pandora.api.service;

import com.taobao.pandora.common.exception.PandoraException;

/**
 * STAND-IN for the plug-in container that hosts the agent (only what the agent and the host example
 * use): a plug-in's
 * life cycle, driven by the container.
 */
public interface PandoraService {

    void init(Context context) throws PandoraException;

    void start(Context context) throws PandoraException;

    void stop(Context context) throws PandoraException;

    String getName();
}
