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
    void setTimeout(int shakeNumber);
    int getRetryCount();
    void setRetryCount(int iconAlpha);
    void reset();
    boolean isPaired();
    void setSecure(boolean predefined);
    boolean isSecure();
    boolean isArmed();
    void setArmed(boolean rateMeDialogStyle);
    void setScreenOn(boolean exitPrompt);
}
