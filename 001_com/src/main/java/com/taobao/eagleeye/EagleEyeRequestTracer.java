/*
 * Static helpers that turn an incoming HTTP request into an EagleEye trace. They resolve the
 * client IP from proxy headers, then choose a trace id from the thread context, the query string
 * or a header, generating one only as a last resort. startTraceInner starts the trace with the
 * RpcId header and URL and imports user data from a header and from prefixed query parameters. It
 * also tags the root classifier, runs scenario and interceptor hooks, and records the query string
 * as entry parameters. endTrace closes the trace with a result code. A response data exposer is
 * created once and shared through a static field.
 */
package com.taobao.eagleeye;

import com.alibaba.apm.common.wrapper.EagleEyeHttpRequest;
import com.alibaba.apm.common.wrapper.EagleEyeHttpResponse;
import com.alibaba.apm.common.wrapper.HttpRequestWrapper;
import com.alibaba.apm.jstackplus.config.JStackPlusConfig;
import com.alibaba.apm.scenario.EagleEyeInterceptorHandler;

import java.net.URLDecoder;
import java.util.List;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EagleEyeRequestTracer {
    
	/**
	 * some headers checked before falling back to servlet's getRemoteAddr
	 */
	private static final String[] IP_HEADERS = new String[] {
        "X-Forwarded-For",
        "Proxy-Client-IP",
        "WL-Proxy-Client-IP",
        "X-Real-IP",
        "NS-Client-IP"
	};
	
	public static final String EAGLEEYE_TRACEID_PARAM_KEY = "tb_eagleeye_traceid";
	public static final String EAGLEEYE_USERDATA_PARAM_KEY = "tb_eagleeyex_";
	public static final String EAGLEEYE_TRACEID_HEADER_KEY = "EagleEye-TraceId";
	public static final String EAGLEEYE_RPCID_HEADER_KEY = "EagleEye-RpcId";
	public static final String EAGLEEYE_USERDATA_HEADER_KEY = "EagleEye-UserData";
	
	public static final String EAGLEEYE_URL_CLASSIFIER_KEY = "i";
	
	public static final String EAGLEEYE_ROOT_CLASSIFIER_KEY = "r";
	
	public EagleEyeRequestTracer() {
		
	}
	
	/**
	 * Rejects null, empty and "unknown" in any letter case, the usual placeholder proxies send
	 * when they have no address.
	 */
	private static final boolean checkIP(String ip) {
		return ip != null && ip.length() != 0 && !"unknown".equalsIgnoreCase(ip);
	}

	public static final String getRemoteAddress(final HttpServletRequest request) {
		return getRemoteAddress(request::getHeader, request.getRemoteAddr());
	}

	/**
	 * The client address from the proxy headers read through headers, else remoteAddr.
	 */
	static final String getRemoteAddress(final Function<String, String> headers, final String remoteAddr) {
		String ip = null;
		boolean valid = false;
		// Headers are tried in IP_HEADERS order and the first valid one wins. If none is valid,
		// the servlet's remote address is used.
		for (final String header : IP_HEADERS) {
			ip = headers.apply(header);
			valid = checkIP(ip);
			if (valid) break;
		}
		if (!valid) { // fallback to servlet default
			ip = remoteAddr;
		}
		// 处理多层代理情况
		// X-Forwarded-For: client, proxy1, proxy2
		final int index = ip.indexOf(',');
		if (index != -1) {
			final String firstIp = ip.substring(0, index).trim();
			if(checkIP(firstIp)){
				ip = firstIp;
			}
		}
		return ip;
	}

	/**
	 * Returns null when no RPC context is bound to the current thread.
	 */
	public static final String getThreadLocalTraceId() {
		final RpcContext_inner ctx = RpcContext_inner.get();
		return ctx != null ? ctx.traceId : null;
	}
	
	public static final String getTraceId(final HttpServletRequest httpRequest) {
		return getTraceId(httpRequest, null);
	}

	/**
	 * Lookup order: a non-blank thread-local id, then the traceid query parameter, then the
	 * trace-id header. Ids from the query or header must pass isValidTraceId; otherwise a new id
	 * is generated from ip. Errors while reading the request are ignored and lead to generation.
	 */
	public static final String getTraceId(final HttpServletRequest httpRequest, final String ip) {
		String traceId = getThreadLocalTraceId();
		if (!EagleEyeCoreUtils.isBlank(traceId)) {
			return traceId;
		}
		try {
			final String queryString = httpRequest.getQueryString();
			traceId = getParamFromUrl(queryString, EAGLEEYE_TRACEID_PARAM_KEY);
			if (EagleEyeCoreUtils.isValidTraceId(traceId)) {
				return traceId;
			}
			traceId = EagleEyeCoreUtils.trim(httpRequest.getHeader(EAGLEEYE_TRACEID_HEADER_KEY));
			if (EagleEyeCoreUtils.isValidTraceId(traceId)) {
				return traceId;
			}
		} catch (Throwable e) {
		}
		return TraceIdGenerator.generate(ip);
	}

	public static final String getTraceId(final HttpRequestWrapper eagleEyeHttpRequest, final String ip) {
		return getTraceId(eagleEyeHttpRequest, ip, true);
	}
	/**
	 * Same order as the servlet overload, but the thread-local id is used only when
	 * ignoreCurrentThreadLocal is false. The two-argument overload passes true, so it always reads
	 * the request or generates.
	 */
	public static final String getTraceId(final HttpRequestWrapper eagleEyeHttpRequest, final String ip, final boolean ignoreCurrentThreadLocal) {
		String traceId = getThreadLocalTraceId();
		if (!EagleEyeCoreUtils.isBlank(traceId) && !ignoreCurrentThreadLocal) {
			return traceId;
		}
		try {
			final String queryString = eagleEyeHttpRequest.getQueryString();
			traceId = getParamFromUrl(queryString, EAGLEEYE_TRACEID_PARAM_KEY);
			if (EagleEyeCoreUtils.isValidTraceId(traceId)) {
				return traceId;
			}
			traceId = EagleEyeCoreUtils.trim(eagleEyeHttpRequest.getHeader(EAGLEEYE_TRACEID_HEADER_KEY));
			if (EagleEyeCoreUtils.isValidTraceId(traceId)) {
				return traceId;
			}
		} catch (Throwable e) {
		}
		return TraceIdGenerator.generate(ip);
	}
	
	/*
	 * based on assumption: String key -> String value(since we
	 * are considering UTF-8 URL Encoding, so assume String value
	 * can be correctly surrounded with ampersand &)
	 */
	static final String getParamFromUrl(final String queryString, final String paramKey) {
		if (queryString != null) {
			final int left = queryString.indexOf(paramKey);
			// keyEnd is the index just after the expected '=' that follows the key.
			final int keyEnd = left + paramKey.length() + 1;
			// For "a=1&tb_eagleeye_traceid=abc&b=2", left is 4 and keyEnd is 24, so charAt(23) is
			// '=' and the value runs to the '&' at 27, giving "abc". An empty value, as in
			// "key=&..." or "key=" at the end, returns null. Only the first occurrence of the key
			// text is examined, and it can match inside a longer parameter name.
			if (left != -1 && keyEnd < queryString.length()
					&& queryString.charAt(keyEnd - 1) == '=' && queryString.charAt(keyEnd) != '&') {
				final int right = queryString.indexOf('&', keyEnd);
				if (right != -1) {
					return queryString.substring(keyEnd, right);
				} else {
					return queryString.substring(keyEnd);
				}
			}
		}
		return null;
	}
	
	@Deprecated
	public static final void startTrace(final String traceId,
			final HttpServletRequest httpRequest,
			final HttpServletResponse httpResponse) {
		// The caller-supplied traceId is used as given; no lookup or generation happens on this
		// path.
		final String url = getRequestUrl(httpRequest);
		final String rpcId = EagleEyeCoreUtils.trim(httpRequest.getHeader(EAGLEEYE_RPCID_HEADER_KEY));
		final String queryString = httpRequest.getQueryString();
		startTraceInner(traceId, rpcId, url, queryString, httpRequest, httpResponse);
	}
	
	public static void startTrace(final HttpRequestWrapper eagleEyeHttpRequest) {
		startTrace(eagleEyeHttpRequest, true);
	}
	
	public static void startTrace(final HttpRequestWrapper eagleEyeHttpRequest, final boolean ignoreCurrentThreadLocal) {
		final String traceId = getTraceId( eagleEyeHttpRequest, eagleEyeHttpRequest.getRemoteIp(), ignoreCurrentThreadLocal);
		final String url = eagleEyeHttpRequest.getUrl();
		final String rpcId = EagleEyeCoreUtils.trim(eagleEyeHttpRequest.getHeader(EAGLEEYE_RPCID_HEADER_KEY));
		final String queryString = eagleEyeHttpRequest.getQueryString();
		startTraceInner(traceId, rpcId, url, queryString, eagleEyeHttpRequest);
	}

	private static final String getRequestUrl(
			final HttpServletRequest httpRequest) {
		final String url;
		final StringBuffer sb = httpRequest.getRequestURL();
		if (sb != null) {
			url = sb.toString();
		} else {
			url = httpRequest.getRequestURI();
		}
		return url;
	}
	
	@Deprecated
	public static final void startTraceInner(final String traceId, final String rpcId,
			final String url, final String queryString,
			final HttpServletRequest httpRequest,
			final HttpServletResponse httpResponse) {
		
		// The trace is started first so that RpcContext_inner.get() below sees the context it
		// creates.
		EagleEye.startTrace(traceId, rpcId, url, 0);

		RpcContext_inner ctx = RpcContext_inner.get();
		if (ctx != null && EagleEye.isUserDataEnabled()) {
			final String printableUserData = EagleEyeCoreUtils.trim(
				httpRequest.getHeader(EAGLEEYE_USERDATA_HEADER_KEY));
			ctx.importPrintableUserData(printableUserData);
		}

		processUserData(url, queryString);

		// The root classifier is set to this host's address only when the id does not start like a
		// locally generated id. An existing root value is kept.
		if (traceId != null && !traceId.startsWith(LOCAL_TRACE_ID_PREFIX)) {
			final RpcContext_inner rpcContext =  EagleEye.getRpcContext();
			if (rpcContext != null && rpcContext.getUserData(EAGLEEYE_ROOT_CLASSIFIER_KEY) == null) {
				rpcContext.putUserData(EAGLEEYE_ROOT_CLASSIFIER_KEY, EagleEyeCoreUtils.getLocalAddress());
			}
		}
		if (ctx != null) {
			ctx.handleScenario();
		}
		if (ctx != null && httpRequest != null) {
		    // 兼容 httpRequest 处理。
		    EagleEyeHttpRequest eagleEyeHttpRequest = new EagleEyeHttpRequest();
		    eagleEyeHttpRequest.setHttpServletRequest(httpRequest);
			EagleEyeInterceptorHandler.handleTraceEagleEyeInterceptorBeforeExec(url, ctx, eagleEyeHttpRequest);
			if(JStackPlusConfig.isEnableRecordParams()){
				// enterParams is filled only when parameter recording is enabled, while dumpParams
				// below is called either way.
				ctx.enterParams = new Object[]{httpRequest.getQueryString()};
			}
			AtpTraceClient.dumpParams(ctx, new Object[]{httpRequest.getQueryString()});
		}
	}
	
	public static final void startTraceInner(final String traceId, final String rpcId,
			final String url, final String queryString,
			final HttpRequestWrapper eagleEyeHttpRequest) {
		
		EagleEye.startTrace(traceId, rpcId, url, 0);

		RpcContext_inner ctx = RpcContext_inner.get();
		if (ctx != null && EagleEye.isUserDataEnabled()) {
			final String printableUserData = EagleEyeCoreUtils.trim(
					eagleEyeHttpRequest.getHeader(EAGLEEYE_USERDATA_HEADER_KEY));
			ctx.importPrintableUserData(printableUserData);
		}

		processUserData(url, queryString);

		if (traceId != null && !traceId.startsWith(LOCAL_TRACE_ID_PREFIX)) {
			final RpcContext_inner rpcContext =  EagleEye.getRpcContext();
			if (rpcContext != null && rpcContext.getUserData(EAGLEEYE_ROOT_CLASSIFIER_KEY) == null) {
				rpcContext.putUserData(EAGLEEYE_ROOT_CLASSIFIER_KEY, EagleEyeCoreUtils.getLocalAddress());
			}
		}
		if (ctx != null) {
			ctx.handleScenario();
		}
		if (ctx != null && eagleEyeHttpRequest != null) {
			try {
				EagleEyeInterceptorHandler.handleTraceEagleEyeInterceptorBeforeExec(url, ctx, eagleEyeHttpRequest);
				// Scenarios registered for the exact URL are applied first, then those under the
				// "*" key; a request can collect both sets. A failure is logged and parameter
				// recording still runs.
				List<String> snNameList = EagleEyeInterceptorHandler.getTraceToAddScenario().get(url);
				if (null != snNameList && !snNameList.isEmpty()) {
					for (String oneScenario : snNameList) {
						EagleEye.scenario(oneScenario);
					}
				}
				snNameList = EagleEyeInterceptorHandler.getTraceToAddScenario().get("*");
				if (null != snNameList && !snNameList.isEmpty()) {
					for (String oneScenario : snNameList) {
						EagleEye.scenario(oneScenario);
					}
				}
			} catch (Exception e) {
				EagleEye.selfLog("Fail handling trace interceptor.", e);
			}
			if(JStackPlusConfig.isEnableRecordParams()){
				ctx.enterParams = new Object[]{eagleEyeHttpRequest.getQueryString()};
			}
			AtpTraceClient.dumpParams(ctx, new Object[]{eagleEyeHttpRequest.getQueryString()});
		}
	}

	/**
	 * Does nothing when user data is disabled. Otherwise it names the trace after the URL and
	 * copies prefixed query parameters into user data.
	 */
	private static final void processUserData(final String url, final String queryString) {
		if (!EagleEye.isUserDataEnabled()) {
			return;
		}

		if (url != null) {
			EagleEye.traceName(url, null);
		}
		parseQueryString(queryString);
	}

	static void parseQueryString(final String queryString) {
		// 15 is the 13-character prefix plus a one-character key and '=', the shortest string that
		// can hold an entry.
		if (queryString != null && queryString.length() >= 15) {
			int left = queryString.indexOf(EAGLEEYE_USERDATA_PARAM_KEY);
			int mapSize = 0;
			// At most 64 entries are stored. Parsing stops at the first prefix with no key text
			// before its '='. For "tb_eagleeyex_uid=42&tb_eagleeyex_t=1", uid is stored as "42".
			// The key t is stored, and counted, only when cluster testing is enabled.
			while (left != -1 && mapSize < 64) {
				left += EAGLEEYE_USERDATA_PARAM_KEY.length();
				final int eq = queryString.indexOf('=', left);
				if (eq > left) {
					final String key = queryString.substring(left, eq), value;
					final int right = queryString.indexOf('&', eq + 1);
					if (right != -1) {
						value = queryString.substring(eq + 1, right);
						// The search for the next prefix resumes after this '&', so text inside
						// the current value is never read as a new key.
						left = queryString.indexOf(EAGLEEYE_USERDATA_PARAM_KEY, right + 1);
					} else {
						value = queryString.substring(eq + 1);
						left = -1;
					}
					String t = value;
					try {
						// If decoding fails, the raw undecoded value is stored instead.
						t = URLDecoder.decode(value, "UTF-8");
					} catch (Exception e) {
					}
					if (key.length() == 1 && key.charAt(0) == 't') {
						if (EagleEye.isClusterTestEnabled()) {
							EagleEye.putUserData(key, t);
							mapSize++;
						}
					} else {
						EagleEye.putUserData(key, t);
						mapSize++;
					}
				} else {
					return;
				}
			}
		}
	}

	/**
	 * The first 8 characters of an id generated at class load; startTraceInner compares incoming
	 * ids against this prefix.
	 */
	private static final String LOCAL_TRACE_ID_PREFIX =
				EagleEye.generateTraceId(null).substring(0, 8);

	@Deprecated
	public static final void endTrace(final HttpServletRequest httpRequest,
			final HttpServletResponse httpResponse) {
		final HttpContextDataExposer exposer = getDataExposer(httpResponse);
		// The request is unused; the status code read through the shared exposer becomes the
		// result code.
		endTrace(httpRequest, httpResponse, exposer.getStatusCode(httpResponse));
	}

	public static void endTrace(final EagleEyeHttpResponse eagleEyeHttpResponse) {
		endTrace(eagleEyeHttpResponse, eagleEyeHttpResponse.getStatusCode());
	}
	
	@Deprecated
	public static final void endTrace(final HttpServletRequest httpRequest,
			final HttpServletResponse httpResponse,
			final String resultCode) {
		// Only resultCode reaches EagleEye; the request and response arguments are ignored.
		EagleEye.endTrace(resultCode);
	}
	
	public static final void endTrace(final EagleEyeHttpResponse eagleEyeHttpResponse,
			final String resultCode) {
		EagleEye.endTrace(resultCode);
	}
	/**
	 * Built from the first response passed to getDataExposer, then reused for every later
	 * response.
	 */
	private static HttpContextDataExposer exposer = null;

	public static final HttpContextDataExposer getDataExposer(HttpServletResponse httpResponse) {
		HttpContextDataExposer exposer = EagleEyeRequestTracer.exposer;
		if(exposer==null){
			exposer = HttpContextDataExposerFactory.createDataExposer(httpResponse);
			EagleEyeRequestTracer.exposer = exposer;
		}
		return exposer;
	}
}
