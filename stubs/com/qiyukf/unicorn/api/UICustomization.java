// Stand-in for the Qiyu SDK's UI settings.
package com.qiyukf.unicorn.api;

public class UICustomization {
    public int screenOrientation;
}
