// Stand-in for the Qiyu SDK's consult source: where a service session comes from and whom it asks.
package com.qiyukf.unicorn.api;

public class ConsultSource {
    public final String uri;
    public final String title;
    public final String custom;
    public int vipLevel;
    public boolean robotFirst;
    public long robotId;
    public long groupId;

    public ConsultSource(String uri, String title, String custom) {
        this.uri = uri;
        this.title = title;
        this.custom = custom;
    }
}
