/*
 * Empty public class that holds no state and has only a no-argument constructor.
 */
package com.dc.angry.proto_converter;

public class NonClass {

    public NonClass() {
    }

}
