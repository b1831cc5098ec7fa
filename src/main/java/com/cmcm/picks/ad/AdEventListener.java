package com.cmcm.picks.ad;

import android.view.View;

/**
 * Callbacks for one ad request; a request ends with either onLoaded or onFailed, and clicks and
 * display end follow a load.
 */
public interface AdEventListener {
    
    /**
     * 广告加载填充成功Callback
     * @param adV
     *          广告View 
     */
    public void onLoaded(View adV);

    /**
     * 广告加载失败Callback
     * @param error
     *          失败原因
     */
    public void onFailed(String error);
    
    /**
     * 广告点击Callback
     */
    public void onClicked();
    /**
     * 广告展示结束Callback
     */
    public void onShowedFinish();
}
