/*
 * Wraps each HTTP request in a trace. A request for the configured health-check URI gets a direct
 * 200 "OK" reply. Otherwise the filter applies the request charsets and builds an
 * EagleEyeHttpRequest from the client IP, URL and query string. It then starts the trace, runs the
 * rest of the chain and ends the trace in a finally block with the response status code. init
 * reads the useLocalIp and requestCharset parameters, which later doFilter calls depend on.
 * Requests that are not HTTP pass through without tracing.
 */
package com.taobao.eagleeye;

import com.alibaba.apm.common.wrapper.EagleEyeHttpRequest;
import com.alibaba.apm.common.wrapper.EagleEyeHttpResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * EagleEye servlet filter
 * 
 * <p>This class can be configured:
 * <li>useLocalIp (default is false): If it set to true, it will use local ip address instead of
 * 	client's(the caller) in the logs.
 * <li>requestCharset: set the charset of request explicitly.
 */
public class EagleEyeFilter implements Filter {

	private static final String USE_LOCAL_IP = "useLocalIp";
	private static final String REQUEST_CHARSET = "requestCharset";
	
	private boolean useLocalIp = false;
	
	/**
	 * Static, so it is shared by every instance of this filter, and the last init with a non-blank
	 * value sets it for all of them.
	 */
	static String requestCharset = null;
	
	public EagleEyeFilter() {
	}

	public void destroy() {

	}
	
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		if (request instanceof HttpServletRequest
				&& response instanceof HttpServletResponse) {

			HttpServletRequest httpRequest = (HttpServletRequest) request;
			HttpServletResponse httpResponse = (HttpServletResponse) response;
			
			// edas health check
			if(EagleEyeConfig.isHealthCheckEnable){
				// A matching health-check request returns here before startTrace, so it is never
				// traced. If the check throws, the error is logged and the request goes on through
				// the normal traced path.
				try {
					if(EagleEyeConfig.edasHealthCheckURI.equals(httpRequest.getRequestURI())){
						httpResponse.setStatus(200);
						httpResponse.getWriter().write("OK");
						return;
					}
				}catch (Throwable e) {
					EagleEye.selfLog("[ERROR] parse EDAS health check URI error", e);
				}
			}

			if(httpRequest!=null){
				if(requestCharset!=null){
					try {
						httpRequest.setCharacterEncoding(requestCharset);
					} catch (UnsupportedEncodingException e) {
						EagleEye.selfLog("[WARN] Fail to set charset("+requestCharset+") in filter.", e);
					}
				}
				// When both charsets are configured, this one is applied after the init-parameter
				// charset.
				if(EagleEyeConfig.filterRequestCharset!=null){
					try {
						httpRequest.setCharacterEncoding(EagleEyeConfig.filterRequestCharset);
					} catch (UnsupportedEncodingException e) {
						EagleEye.selfLog("[WARN] Fail to set charset("+EagleEyeConfig.filterRequestCharset+") in filter.", e);
					}
				}
			}
			
			final EagleEyeHttpRequest eagleEyeHttpRequest = convertHttpRequest(httpRequest);
			// Passing false lets startTrace reuse a trace id already held in the thread's RPC
			// context, instead of reading or generating one.
			EagleEyeRequestTracer.startTrace(eagleEyeHttpRequest, false);

			// The finally block ends the trace even when a later filter or the servlet throws, so
			// a started trace is not left open on this thread.
			try {
				chain.doFilter(httpRequest, httpResponse);
			} finally {
				EagleEyeRequestTracer.endTrace(convertHttpResponse(httpResponse));
			}
		} else {
			chain.doFilter(request, response);
		}
	}

	public void init(FilterConfig filterConfig) throws ServletException {

		String u = filterConfig.getInitParameter(USE_LOCAL_IP);
		// Only the exact string "true" enables the option; "TRUE" or "yes" leave it false.
		if (u != null && "true".equals(u)) {
			useLocalIp = true;
		}
		String c = filterConfig.getInitParameter(REQUEST_CHARSET);
		if(!EagleEyeCoreUtils.isBlank(c)){
			requestCharset = c;
		}
		EagleEye.selfLog("[INFO] " + getClass().getSimpleName()
				+ " initialized successfully, useLocalIp=" + useLocalIp+", requestCharset="+requestCharset);
	}
	
	private EagleEyeHttpRequest convertHttpRequest(final HttpServletRequest httpRequest) {
		try {
			String ip = null;
			// With useLocalIp set, ip stays null and is passed to the wrapper as null rather than
			// the caller's address.
			if (!useLocalIp) {
				ip = EagleEyeRequestTracer.getRemoteAddress(httpRequest);
			}
			String url;
			final StringBuffer sb = httpRequest.getRequestURL();
			if (sb != null) {
				url = sb.toString();
			} else {
				url = httpRequest.getRequestURI();
			}
			EagleEyeHttpRequest eagleEyeHttpRequest = new EagleEyeHttpRequest(ip, url, httpRequest.getQueryString(), httpRequest);
			eagleEyeHttpRequest.setHttpServletRequest(httpRequest);
			return eagleEyeHttpRequest;
		} catch (Throwable e) {
			EagleEye.selfLog("[ERROR] fail to startTrace from EagleEyeFilter", e);
			return new  EagleEyeHttpRequest();
		}
	}

	private EagleEyeHttpResponse convertHttpResponse(HttpServletResponse httpResponse) {
		EagleEyeHttpResponse eagleEyeHttpResponse = new EagleEyeHttpResponse();
		// The exposer is cached by EagleEyeRequestTracer after the first response, so later calls
		// reuse it.
		HttpContextDataExposer exposer = EagleEyeRequestTracer.getDataExposer(httpResponse);
		eagleEyeHttpResponse.setStatusCode(exposer.getStatusCode(httpResponse));
		return eagleEyeHttpResponse;
	}
}
