/*
 * Resolves an export name to its interface through ExternalApiMapper, then asks the service finder
 * for the instance; the extra variant searches the empty path with that extra tag.
 */
package com.dc.angry.cross.preset;

import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.base.global.ExternalApiMapper;

public class PresetObject implements INativePreset {

    @Override
    public Object getService(String exportName) {
        return ServiceFinderProxy.findService(ExternalApiMapper.get(exportName));
    }

    @Override
    public Object getServiceWithExtra(String exportName, String extra) {
        return ServiceFinderProxy.getServiceDispatcher().findService("", ExternalApiMapper.get(exportName), extra);
    }
}
