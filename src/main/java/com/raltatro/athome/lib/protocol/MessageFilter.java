package com.raltatro.athome.lib.protocol;

/**
 * Message filter
 */
public interface MessageFilter {

    /**
     * Callback that filter the message and can replace it.
     *
     * @param in    message to filter, cannot be null
     * @return      the message to use or null to drop the message
     */
    public AppProtocol.PbMessage filter(AppProtocol.PbMessage in);

    /**
     * Pass-through filter that returns every message unchanged and never drops one.
     */
    public static MessageFilter NONE = new MessageFilter() {
        @Override
        public AppProtocol.PbMessage filter(AppProtocol.PbMessage in) {
            return in;
        }
    };
}
