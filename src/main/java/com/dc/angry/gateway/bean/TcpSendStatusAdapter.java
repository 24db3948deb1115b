/*
 * Implements onSendSuccess and onSendCancel with empty bodies; subclasses override whichever they
 * need.
 */
package com.dc.angry.gateway.bean;

import com.vilyever.socketclient.DcTcpClient;

public class TcpSendStatusAdapter implements DcTcpClient.SendStatusListener {
    @Override
    public void onSendSuccess() {
    }

    @Override
    public void onSendCancel() {
    }
}
