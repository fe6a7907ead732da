/*
 * Callback contract of two methods, each given the Smack XMPPTCPConnection and answering with a
 * boolean.
 */
package com.fentenex.core.interfaces;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;

public interface XMPPManagerInterface {
    boolean xmppStreamDidAuthenticate(XMPPTCPConnection engine);
    boolean xmppStreamDidConnect(XMPPTCPConnection engine);
}
