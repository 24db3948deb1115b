/*
 * Single contract that turns a gateway request description into a task yielding its response.
 */
package com.dc.angry.gateway.api;

import com.dc.angry.api.service.external.IGatewayService;
import com.dc.angry.base.task.ITask;

public interface IRequestProcessor {

    ITask<IGatewayService.GatewayRespondInfo> request(IGatewayService.GatewayRequestInfo info);
}
