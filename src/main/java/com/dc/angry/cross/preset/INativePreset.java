/*
 * Declares the two lookups the engine can make on its preset object, each returning a service by
 * export name.
 */
package com.dc.angry.cross.preset;

import com.dc.angry.cross.ano.ReturnReference;

/**
 * 引擎侧固定句柄 -1 的对象，按导出名取服务
 */
public interface INativePreset {

    @ReturnReference("{export=$1}")
    Object getService(String exportName);

    @ReturnReference("{export=$1}")
    Object getServiceWithExtra(String exportName, String extra);
}
