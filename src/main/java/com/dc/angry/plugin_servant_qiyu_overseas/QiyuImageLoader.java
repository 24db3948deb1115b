/*
 * Supplies a UnicornImageLoader type; its body declares nothing of its own.
 */
package com.dc.angry.plugin_servant_qiyu_overseas;

import com.qiyukf.unicorn.api.UnicornImageLoader;

public class QiyuImageLoader implements UnicornImageLoader {
}
