package com.tallavik.smartlock;

// The settings that ActiveService serves to bound clients.
interface IRemoteService {
    boolean isLocked();
    boolean isScreenOn();
    boolean isAdminActive();
    String getPin();
    String getToken();
    String getDeviceName();
    String getStatus();
    void setLocked(boolean value);
    void setEnabled(boolean value);
    void setAdminActive(boolean value);
    void setPassword(String hideStatus);
    void setDeviceName(String position);
    void setToken(String size);
    void setStatus(String status);
    float getThreshold();
    int getTimeout();
    void setThreshold(float threshold);
    void setTimeout(int timeout);
    int getRetryCount();
    void setRetryCount(int retryCount);
    void reset();
    boolean isPaired();
    void setSecure(boolean secure);
    boolean isSecure();
    boolean isArmed();
    void setArmed(boolean exitPrompt);
    void setScreenOn(boolean showFakeScreen);
}
