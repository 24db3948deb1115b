package com.dc.angry.api.gateway;

import com.dc.angry.api.service.external.IGatewayService;

/**
 * Another name for the gateway service and its beans. The beans are declared in IGatewayService,
 * where Kotlin callers look for them, and reach Java callers here by inheritance.
 */
public interface IBaseGatewayService extends IGatewayService {
}
