package com.dc.angry.proto_converter;

/**
 * Empty class with only a public no-argument constructor and no state.
 */
public class NonClass {

    public NonClass() {
    }

}
