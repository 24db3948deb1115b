// Stand-in for the Qiyu SDK's image loader hook; the stand-in shows no images, so it asks nothing of it.
package com.qiyukf.unicorn.api;

public interface UnicornImageLoader {
}
