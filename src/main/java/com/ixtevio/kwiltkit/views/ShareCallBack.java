/*
 * Reports a share's progress count and whether the share succeeded.
 */
package com.ixtevio.kwiltkit.views;

public interface ShareCallBack {
    void percentageCount(Integer count);
    void shareCallBack(Boolean success);
}
