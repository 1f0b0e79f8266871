package jvm;

/**
 * STAND-IN for the hook of a patched JDK: what JDK code calls to carry the current trace context
 * across threads it starts.
 */
public interface IEagleEye {

    Object exportRpcContext();

    void importRpcContext(Object ctx);

    void clearRpcContext();
}
