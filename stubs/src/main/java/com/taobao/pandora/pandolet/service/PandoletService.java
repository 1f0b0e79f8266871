package com.taobao.pandora.pandolet.service;

import com.taobao.pandora.pandolet.builder.RequestBuilder;
import com.taobao.pandora.pandolet.builder.ResponseBuilder;
import com.taobao.pandora.pandolet.domain.Pandolet;
import com.taobao.pandora.pandolet.domain.PandoletSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the plug-in container that hosts the agent (only what the agent and the host example
 * use): the
 * pandolets of each module, and the builders of their requests and answers.
 */
public class PandoletService {

    private final Map<String, List<Pandolet>> pandolets = new ConcurrentHashMap<String, List<Pandolet>>();

    /**
     * Adds the pandolet to the module and hands a PandoletSupport this service.
     */
    public PandoletService addPandolet(String module, Pandolet pandolet) {
        if (pandolet instanceof PandoletSupport) {
            ((PandoletSupport) pandolet).setPandoletService(this);
        }
        pandolets.computeIfAbsent(module, k -> new ArrayList<Pandolet>()).add(pandolet);
        return this;
    }

    public Iterable<Pandolet> findPandolets(String module) {
        List<Pandolet> found = pandolets.get(module);
        return found == null ? Collections.<Pandolet>emptyList() : found;
    }

    public RequestBuilder createRequestBuilder() {
        return new RequestBuilder();
    }

    public ResponseBuilder createResponseBuilder() {
        return new ResponseBuilder();
    }
}
