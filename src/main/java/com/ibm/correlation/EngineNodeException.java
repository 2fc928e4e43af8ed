package com.ibm.correlation;

/**
 * An error of the engine about one node of a rule set, which it names.
 */
public class EngineNodeException extends EngineException
{
    private final String mNodeName;

    /**
     * @param nodeName the path of the node
     * @param key the message key
     * @param args the message arguments
     */
    public
    EngineNodeException(String nodeName, String key, Object[] args) {
        this(nodeName, key, args, null);
    }

    /**
     * @param nodeName the path of the node
     * @param key the message key
     * @param args the message arguments
     * @param cause the error that led to this one
     */
    public
    EngineNodeException(String nodeName, String key, Object[] args, Throwable cause) {
        super(key, args, cause);
        mNodeName = nodeName;
    }

    /**
     * @return the path of the node this error is about
     */
    public String
    getNodeName() {
        return mNodeName;
    }
}
