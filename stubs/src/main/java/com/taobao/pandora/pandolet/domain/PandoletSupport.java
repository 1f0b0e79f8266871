package com.taobao.pandora.pandolet.domain;

import com.taobao.pandora.pandolet.annotation.Parameter;
import com.taobao.pandora.pandolet.annotation.Service;
import com.taobao.pandora.pandolet.builder.ResponseBuilder;
import com.taobao.pandora.pandolet.service.PandoletService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

/**
 * STAND-IN for the plug-in container that hosts the agent (only what the agent and the host example
 * use): runs the
 * @Service method a request names, its @Parameter arguments bound from the request's strings
 * (boolean, int, long or String). The answer is status 200 with the method's return value under
 * the entity "response", or the PandoletResponse the method returns; 404 for an unknown service,
 * 400 for an argument that does not parse, 500 when the method throws.
 */
public abstract class PandoletSupport implements Pandolet {

    protected PandoletService pandoletService;

    public void setPandoletService(PandoletService pandoletService) {
        this.pandoletService = pandoletService;
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public Map<String, String> getMetricMethods() {
        return Collections.emptyMap();
    }

    @Override
    public PandoletResponse execute(PandoletRequest request) {
        Method method = null;
        for (Method candidate : getClass().getMethods()) {
            if (candidate.isAnnotationPresent(Service.class) && candidate.getName().equals(request.getMethod())) {
                method = candidate;
            }
        }
        if (method == null) {
            return error(404, "no service " + request.getMethod());
        }
        Object[] args = new Object[method.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            Parameter parameter = method.getParameters()[i].getAnnotation(Parameter.class);
            String value = parameter == null ? null : request.getParameter(parameter.name());
            try {
                args[i] = convert(value, method.getParameterTypes()[i]);
            } catch (IllegalArgumentException e) {
                return error(400, "bad parameter " + (parameter == null ? i : parameter.name()) + ": " + value);
            }
        }
        try {
            Object result = method.invoke(this, args);
            if (result instanceof PandoletResponse) {
                return (PandoletResponse) result;
            }
            return new ResponseBuilder().status(200).status("success").name("response").value(result).build();
        } catch (InvocationTargetException e) {
            return error(500, String.valueOf(e.getCause()));
        } catch (Exception e) {
            return error(500, String.valueOf(e));
        }
    }

    private static Object convert(String value, Class<?> type) {
        if (type == String.class) {
            return value;
        }
        if (value == null) {
            throw new IllegalArgumentException("missing");
        }
        if (type == boolean.class || type == Boolean.class) {
            if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
                throw new IllegalArgumentException(value);
            }
            return Boolean.parseBoolean(value);
        }
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(value.trim());
        }
        if (type == long.class || type == Long.class) {
            return Long.valueOf(value.trim());
        }
        throw new IllegalArgumentException("unsupported type " + type);
    }

    private static PandoletResponse error(int statusCode, String message) {
        return new ResponseBuilder().status(statusCode).status("error").name("error").stringValue(message).build();
    }
}
