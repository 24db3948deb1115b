package com.dc.angry.api.interfaces.platform;

/**
 * The engine side: calls fnName on the engine object refId with string arguments.
 */
public interface IEnginePlatform {
    void invoke(long refId, String fnName, String[] args);

    void release();
}
