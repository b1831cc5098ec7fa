/*
 * Holds the request settings for one splash ad placement, validated once at construction: a
 * non-positive position id is rejected, then unset limits are replaced by defaults.
 */
package com.cmcm.picks.ad;

public class SplashAdConfig {
    /**
     * 开屏广告请求配置
     * 
     * @param posId
     *            广告位ID
     * @param timeout
     *            总超时时间，单位是毫秒，默认3000。
     * @param retryCount
     *            重试次数，默认2次。
     * @param maxCount
     *            最大获取广告个数，默认3个。
     * @param errorCode
     * 			  定制广告组件错误码，默认60004
     */
    public SplashAdConfig(int posId, int retryCount, int maxCount, long timeout, int errorCode) {
        this.posId = posId;
        this.retryCount = retryCount;
        this.maxCount = maxCount;
        this.timeout = timeout;
        this.errorCode = errorCode;
        // The id check runs before applyDefaults, so a bad id fails even when every other argument
        // is usable.
        if (this.posId <= 0) {
            throw new RuntimeException("Splash Ad Config is Error !");
        }
        applyDefaults();
    }

    /**
     * Timeout, retry and max counts are replaced when zero or negative, but errorCode only when
     * negative, so passing 0 keeps 0 while -1 becomes 60004.
     */
    private void applyDefaults() {
        if (timeout <= 0) {
            timeout = 3000;
        }
        if (retryCount <= 0) {
            retryCount = 2;
        }
        if (maxCount <= 0) {
            maxCount = 3;
        }
        if(errorCode <0){
        	errorCode = 60004;
        }
    }

    private int posId;
    private int retryCount;
    /*
     * 支持获取最大广告个数 int
     */
    private int maxCount;
    /*
     * 支持自定义超时时间 单位ms long
     */
    private long timeout;

    private int errorCode;
    
    public int getMaxCount() {
        return maxCount;
    }

    public int getPosId() {
        return posId;
    }

    public long getTimeout() {
        return timeout;
    }
    
    public int getErrorCode() {
    	return errorCode;
    }
}
