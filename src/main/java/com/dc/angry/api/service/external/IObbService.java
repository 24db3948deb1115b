package com.dc.angry.api.service.external;

import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.arch.action.Action2;

public interface IObbService {
    /**
     * type 0 is the main file, 1 the patch file, 2 both.
     */
    boolean isObbExist(int type);

    /**
     * result gets 0 when done, 1 when no download is needed, 2 on failure; progress gets (done, total).
     */
    void downloadObb(Action1<Integer> result, Action2<Long, Long> progress);
}
